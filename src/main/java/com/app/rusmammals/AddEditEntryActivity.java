/*
 * Lets the user create or edit one mammal observation and either keep it on the device or send it
 * to a server. onCreate builds a fresh Entry and fills the form, optionally from a SpecieEntry
 * passed as the "entry" extra. The form is copied into that Entry only by initEntry, which the
 * save, post and delete actions each call first; spinner listeners and the photo handlers write
 * into the same Entry directly. Saving returns the entry through update with loaded set to false.
 * Posting uploads each photo under one shared UUID, waits on a background task until every upload
 * has succeeded, then posts an EntryDTO and returns the entry with the server id and loaded set to
 * true.
 */
package com.app.rusmammals;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.app.rusmammals.dtos.EntryDTO;
import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;
import com.app.rusmammals.services.GPSTracker;
import com.app.rusmammals.services.InternetClient;
import com.app.rusmammals.viewmodels.EntryViewModel;
import com.app.rusmammals.viewmodels.SpecieViewModel;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddEditEntryActivity extends BaseActivity {
    /**
     * Date format sent in the DTO; the form itself shows and parses dates as "dd.MM.yyyy".
     */
    private static final String DATE_PATTERN_DTO = "yyyy-MM-dd";
    /**
     * Placeholder put into the species field; initEntry treats this text, or an empty field, as a
     * request for the id stored under this same name.
     */
    private final static String WHO_IS_IT = "Кто это?";
    /**
     * Labels for the accuracy spinner; positions 0 to 4 match the metre values set by
     * BindingAccuracyOnItemSelectedListenerImpl and chosen in setLocation and initSpinners.
     */
    private static final String[] ACCURACY_ARRAY = {"50 м", "100 м", "500 м", "1000 м", "1500 м"};
    private static final Gson gson = new Gson();
    private SpecieViewModel specieViewModel;
    private EntryViewModel entryViewModel;
    /**
     * The record being edited. Form input, spinner listeners and the camera and gallery handlers
     * all write into this one object, and update hands it back to the caller.
     */
    private Entry entry;
    //GPS TRACKER
    private GPSTracker gpsTracker;
    private LocationManager locationManager;

    /**
     * Only logs each fix; setLocation reads the manager's last known location instead. It is
     * registered in onResume and removed in onPause.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.d("GPS", location.getLatitude() + " " + location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_entry);
        setTitle("");
        setCurrentActivity(this);
        // Both view models serve the name and id lookups, place descriptions and authors that
        // initFields and initEntry need, so they must exist before initFields runs.
        specieViewModel = new SpecieViewModel(getApplication());
        entryViewModel = new EntryViewModel(getApplication());

        // The entry has to exist before initFields, because initMediaContent and the spinner
        // listeners write into it.
        entry = new Entry();

        initFields();

        // When no species names are stored, the activity ends at once through update with result
        // code 13 and returns the still empty entry.
        SpecieViewModel specieViewModel2 = new ViewModelProvider(this).get(SpecieViewModel.class);
        List<String> species = specieViewModel2.getAllNames();
        if (species.size() == 0) {
            update(13);
        }

        // Asks for fine location with request code 3; onRequestPermissionsResult has no branch for
        // 3, so the answer only matters through the permission checks in onResume and setLocation.
        ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);

        // Kept in a field because onResume, onPause and setLocation all use it.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without either location permission no updates are requested; setLocation makes the same
        // check.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Both providers report at most every 10000 ms and only after 10 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the listener again.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.entry_menu_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete reads the form first, so an unknown species or text that cannot be parsed shows a
        // dialog and no confirmation is asked. On "yes" update returns the current entry with
        // result code 7 and finishes.
        if (item.getItemId() == R.id.action_delete) {
            if (!initEntry()) {
                return super.onOptionsItemSelected(item);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true).setTitle("Удаление").setMessage("Удалить запись?").setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    update(7);
                }
            }).setNegativeButton("Нет", null).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the entry on the device: it is marked as not loaded and returned with RESULT_OK.
     * isNoInternetConnection also calls it, with a null view, when there is no network.
     */
    public void saveEntry(View view) {
        if (!initEntry()) {
            return;
        }
        entry.setLoaded(false);
        update(Activity.RESULT_OK);
    }

    /**
     * Reads the form, asks for coarse location with request code 3, then lets the entry check its
     * own fields. verifiedFields returns null when they pass, and only then does the upload start;
     * otherwise its message is shown as a toast.
     */
    public void verifyFieldsAndPostEntry(View view) {
        if (!initEntry()) {
            return;
        }
        ActivityCompat.requestPermissions(this,  new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
        String errorMessage = entry.verifiedFields();
        if (errorMessage != null) {
            showToast(errorMessage);
        } else {
            postPhotos();
        }
    }

    @Override
    public boolean isNoInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() == null) {
            Toast.makeText(this, "Нет интернет соединения", Toast.LENGTH_LONG).show();
            saveEntry(null);
            return true;
        }
        return false;
    }

    /**
     * The progress dialog is shared with the upload callbacks and with postEntry, and whichever
     * path ends the work dismisses it. When offline the entry has already been saved locally by
     * isNoInternetConnection, so only the dialog is closed.
     */
    private void postPhotos() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Загрузка записи...");
        progressDialog.show();
        InternetClient client = getInternetClientInstance();
        if (isNoInternetConnection()) {
            progressDialog.dismiss();
            return;
        }
        if (entry.getPhotos() != null) {
            // One UUID covers all photos of this entry: each upload sends it as the "uuid" form
            // field, and postEntry puts it into the DTO.
            final String uuidPhoto = UUID.randomUUID().toString();
            // Single-element arrays let the anonymous callbacks change these values. counter
            // numbers the toasts in the order in which successful responses arrive, starting at 1.
            int[] counter = new int[]{1};
            // Set when an upload fails, which ends the wait below without posting the entry.
            boolean[] failed = new boolean[]{false};
            // Photo paths are stored as one ";"-separated string; empty or single-space items are
            // skipped, so "a.jpg;;b.jpg" gives two uploads.
            String[] photos = entry.getPhotos().split(";");
            List<CustomCallback> customCallbacks = new ArrayList<>();
            for (final String photo : photos) {
                if (photo.equals("") || photo.equals(" ")) {
                    continue;
                }
                Uri uri = Uri.parse(photo);
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    Bitmap bitmap;
                    try {
                        // A file that cannot be read is skipped before any callback is made for
                        // it, so it does not hold up the wait below.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }
                    Bitmap picture = rotateBitmap(readPictureDegree(path),
                            bitmap);
                    // The longer side is capped at 3000 px and the aspect ratio kept: 4000x3000
                    // becomes 3000x2250 (3000 * 3000 / 4000), and 2000x6000 becomes 1000x3000.
                    int MAX_DIMEN = 3000;
                    if (picture.getWidth() > MAX_DIMEN || picture.getHeight() > MAX_DIMEN) {
                        int width, height;
                        if (picture.getWidth() >= picture.getHeight()) {
                            width = MAX_DIMEN;
                            height = (int) (picture.getHeight() * (float) MAX_DIMEN / picture.getWidth());

                        } else {
                            height = MAX_DIMEN;
                            width = (int) (picture.getWidth() * (float) MAX_DIMEN / picture.getHeight());
                        }
                        picture = Bitmap.
                                createScaledBitmap(picture, width,
                                        height, true);
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The upload sends these JPEG bytes at quality 70, built in memory; the file
                    // on disk is only read here.
                    picture.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    byte[] byteArray = stream.toByteArray();
                    RequestBody requestFile =
                            RequestBody.
                                    create(MediaType.get("image/jpeg"), byteArray);
                    MultipartBody.Part uuid = MultipartBody.Part.createFormData("uuid", uuidPhoto);
                    // The multipart "photo" part carries the original file name with the
                    // recompressed bytes.
                    MultipartBody.Part body =
                            MultipartBody.Part
                                    .createFormData("photo", file.getName(), requestFile);
                    Call<Object> call = client.postPhoto(getTokenOrThrowNotAuth(), uuid, body);
                    // The callback marks itself ready only on a successful response, and the wait
                    // loop reads that flag. An unsuccessful response or a network failure sets
                    // failed and dismisses the dialog instead, so the loop ends without posting
                    // the entry.
                    CustomCallback<Object> customCallback = new CustomCallback<Object>() {
                        private boolean isReady = false;

                        @Override
                        public boolean isReady() {
                            return this.isReady;
                        }

                        @Override
                        public void onResponse(Call<Object> call, Response<Object> response) {
                            if (response.isSuccessful()) {
                                showToast("Фото " + counter[0] + " отправлено");
                                counter[0]++;
                                this.isReady = true;
                            } else {
                                failed[0] = true;
                                progressDialog.dismiss();
                                showErrorFromServer(response);
                            }
                        }

                        @Override
                        public void onFailure(Call<Object> call, Throwable t) {
                            failed[0] = true;
                            progressDialog.dismiss();
                            t.printStackTrace();
                        }
                    };
                    customCallbacks.add(customCallback);
                    call.enqueue(customCallback);
                } else {
                    // A photo string that yields no path is reported in a dialog and skipped
                    // without an upload.
                    showDialogOk("Внимание", "Файл: " + photo + " не найден");
                }
            }
            // When nothing was uploaded, for example because every path was blank or unreadable,
            // the entry is posted without a UUID.
            if (customCallbacks.isEmpty()) {
                postEntry(null, progressDialog);
                return;
            }
            // Waits for every photo upload to finish before posting the entry
            new AsyncTask<CustomCallback<Object>, Void, Void>() {
                @Override
                protected Void doInBackground(CustomCallback<Object>[] objects) {
                    // The loop checks once a second and polls every callback passed to execute. It
                    // posts the entry only after each of them reports a successful response, and
                    // stops without posting once an upload has failed.
                    while (!failed[0]) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // ready starts as true and is combined with each callback's flag, so a
                        // single callback that is not ready keeps the loop going.
                        boolean ready = true;
                        for (CustomCallback<Object> customCallback : objects) {
                            ready = ready && customCallback.isReady();
                        }
                        if (ready) {
                            // The shared UUID is passed on so the posted entry carries the same
                            // value as the uploaded photos.
                            AddEditEntryActivity.this.postEntry(uuidPhoto, progressDialog);
                            break;
                        }
                    }
                    return null;
                }
            }.execute(customCallbacks.toArray(new CustomCallback[0]));
        } else {
            // With no photo string at all the entry is posted straight away.
            postEntry(null, progressDialog);
        }
    }



    /**
     * Copies the entry into an EntryDTO as strings. The data source and determination method go as
     * their ids, and the date uses DATE_PATTERN_DTO, so 5 March 2021 becomes "2021-03-05". A
     * missing animal count stays null rather than becoming text.
     */
    private void postEntry(String uuidPhoto, final ProgressDialog progressDialog) {
        EntryDTO dto = new EntryDTO();
        dto.setAuthor(entry.getAuthor());
        dto.setBindingAccuracy(String.valueOf(entry.getAccuracy()));
        dto.setDataSourceId(String.valueOf(entry.getDataSource().getId()));
        dto.setDateOfObservation(entry.getDateOfObservation().toString(DATE_PATTERN_DTO));
        dto.setPlaceDescription(entry.getPlaceDescription());
        dto.setSpeciesId(String.valueOf(entry.getSpecieId()));
        dto.setDeterminationMethodId(String.valueOf(entry.getDeterminationMethod().getId()));
        dto.setLatitude(String.valueOf(entry.getLatitude()));
        dto.setLongitude(String.valueOf(entry.getLongitude()));
        dto.setComment(entry.getComment());
        dto.setAnimalsNumber(entry.getAnimalCount() != null ? String.valueOf(entry.getAnimalCount()) : null);
        // The UUID is set only after photo uploads; otherwise the DTO keeps whatever default it
        // has.
        if (uuidPhoto != null) {
            dto.setUuid(uuidPhoto);
        }
        InternetClient client = getInternetClientInstance();
        Call<Object> call = client.postEntry(getTokenOrThrowNotAuth(), dto);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    showToast("Успешно отправлено");
                    // Gson reads an untyped JSON body into a LinkedTreeMap in which numbers are
                    // doubles, so an id of 42 arrives as 42.0 and is turned back into the long 42
                    // through Double.
                    long id = Double.valueOf(((LinkedTreeMap) response.body()).get("id").toString()).longValue();
                    Log.e("RESPONSE", response.body().toString());
                    // The server id and loaded=true are stored before update returns the entry
                    // with RESULT_OK.
                    entry.setId(id);
                    entry.setLoaded(true);
                    update(Activity.RESULT_OK);
                } else {
                    // On an error response the activity stays open, so the user can try again.
                    showErrorFromServer(response);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
            }
        });
    }

    /**
     * Puts the entry into the result intent under "entry", sets the given result code and
     * finishes. When an existing SpecieEntry was passed in, its local id is copied first, so the
     * returned entry carries the same local id.
     */
    private void update(int resultCode) {
        Intent intent = new Intent();
        if (getIntent().getExtras() != null) {
            SpecieEntry specieEntry = getIntent().getExtras().getParcelable("entry");
            if (specieEntry != null && specieEntry.getLocalId() != null) {
                entry.setLocalId(specieEntry.getLocalId());
            }
        }
        intent.putExtra("entry", entry);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Fills the coordinates from the last known fix, preferring GPS and falling back to the
     * network provider; with no fix the fields stay as they are.
     */
    public void setLocation(View view) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            EditText lon = findViewById(R.id.add_entry_longitude);
            EditText lat = findViewById(R.id.add_entry_latitude);
            Spinner accuracy = findViewById(R.id.add_entry_accuracy);
            // Four decimals in the default locale may use a comma, for example "37,6173";
            // initEntry turns commas back into dots before parsing.
            lon.setText(String.format(Locale.getDefault(), "%.4f", location.getLongitude()));
            lat.setText(String.format(Locale.getDefault(), "%.4f", location.getLatitude()));
            float accuracyInMeters = location.getAccuracy();
            // The fix accuracy picks the smallest bucket that is at least as large: 73 m selects
            // 100 m at position 1, and anything over 1000 m selects 1500 m. Changing the selection
            // fires the accuracy listener, which writes the value into the entry.
            if (accuracyInMeters <= 50) {
                accuracy.setSelection(0);
            } else if (accuracyInMeters <= 100) {
                accuracy.setSelection(1);
            } else if (accuracyInMeters <= 500) {
                accuracy.setSelection(2);
            } else if (accuracyInMeters <= 1000) {
                accuracy.setSelection(3);
            } else {
                accuracy.setSelection(4);
            }
        }

    }

    public void openAudio(View view) {

    }

    public void takeMicro(View view) {

    }

    /**
     * On API levels above 22 the camera permission is checked at runtime; when it is missing,
     * request code 11 is used, and onRequestPermissionsResult opens the camera once it is granted.
     */
    public void takePhoto(View view) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                openCamera();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11);
            }
        } else {
            openCamera();
        }

    }

    /**
     * Below Q this asks for write access with code 12 but starts the capture without waiting for
     * the answer. The new file's path is added to the entry before the camera runs, so
     * onActivityResult finds it as the last path: it is shown on success and removed when the
     * camera leaves it empty.
     */
    private void openCamera() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
        }
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no file can be created, no output URI is set and no path is added, which is why
            // onActivityResult checks for null photos.
            File image = createImageFile();
            if (image != null) {
                Uri uri = uriFromFile(image);
                if (entry.getPhotos() == null) {
                    entry.setPhotos(image.getAbsolutePath());
                } else {
                    entry.setPhotos(entry.getPhotos() + ";" + image.getAbsolutePath());
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // Request code 4 marks the camera result in onActivityResult.
            startActivityForResult(takePictureIntent, 4);
        } else {
            showToast("У вас нет камеры");
        }
    }

    /**
     * Both branches build the same pick intent and differ only in the read permission:
     * READ_MEDIA_IMAGES from API 33 on, READ_EXTERNAL_STORAGE before. Picks return with code 5,
     * and a missing permission is requested with code 10.
     */
    public void openGallery(View view) {
        Intent pickPhoto;
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int hasReadPermission = ContextCompat.checkSelfPermission(this, permission);
            if (hasReadPermission == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(pickPhoto, 5);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 10);
            }
        } else {
            startActivityForResult(pickPhoto, 5);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, 5);

            }
        } else if (requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else if (requestCode == 12) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showToast("Нужно разрешение на запись");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Code 4 is the camera started by openCamera and code 5 the gallery pick started by
            // openGallery or after permission code 10.
            if (requestCode == 4 || requestCode == 5) {
                if (requestCode == 4) {
                    // No path was added when openCamera could not create the image file.
                    if (entry.getPhotos() == null) {
                        return;
                    }
                    try {
                        // The last stored path is the file that openCamera added; it is decoded,
                        // rotated, added to the media gallery and shown among the pictures.
                        Uri uri = Uri.fromFile(new File(getLastPhoto()));
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        Bitmap picture = rotateBitmap(readPictureDegree(getLastPhoto()),
                                bitmap);
                        galleryAddPic(new File(getLastPhoto()));
                        addPhotoToLayout(picture, getLastPhoto(), R.id.add_entry_pictures);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (data != null) {
                    // Several picked images come back as ClipData and a single one as getData;
                    // each is turned into a file path and added through updatePhoto, which ignores
                    // a null path.
                    if (data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            String path = uriToPath(data.getClipData().getItemAt(i).getUri());
                            updatePhoto(path);
                        }
                    } else if (data.getData() != null) {
                        String path = uriToPath(data.getData());
                        updatePhoto(path);
                    }
                }
            }
        } else if (resultCode == 55) {
            removeImages(R.id.add_entry_pictures);
            String[] photos = entry.getPhotos().split(";");
            StringBuilder stringBuilder = new StringBuilder();
            boolean first = true;
            for (int i = 0; i < photos.length; i++) {
                if (!photos[i].equals(data.getStringExtra("image"))) {
                    if (!first) {
                        stringBuilder.append(";");
                    }
                    stringBuilder.append(photos[i]);
                    first = false;
                    updatePhoto(photos[i]);
                }
            }
            entry.setPhotos(stringBuilder.toString());
        } else if (requestCode == 4 && entry.getPhotos() != null && new File(getLastPhoto()).length() == 0) {
            // The camera was cancelled: the empty file that openCamera added is dropped.
            String photos = entry.getPhotos();
            // With several paths only the last is dropped, so "a;b" becomes "a"; a single path
            // leaves photos as null.
            entry.setPhotos(photos.contains(";") ? photos.substring(0, photos.lastIndexOf(";")) : null);
        }
    }

    /**
     * Appends the path to the photo string and draws it. The rotation degree comes from
     * getLastPhoto, which, right after the append, is this same path.
     */
    private void updatePhoto(String path) {
        if (path != null) {
            if (entry.getPhotos() == null) {
                entry.setPhotos(path);
            } else {
                entry.setPhotos(entry.getPhotos() + ";" + path);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            bitmap = rotateBitmap(readPictureDegree(getLastPhoto()), bitmap);
            addPhotoToLayout(bitmap, path, R.id.add_entry_pictures);
        }
    }

    /**
     * Returns the text after the last ";". Callers check for a null photo string first, and split
     * drops trailing empty items, so "a;b;" gives "b".
     */
    private String getLastPhoto() {
        String[] photos = entry.getPhotos().split(";");
        return photos[photos.length - 1];
    }

    /**
     * Copies the trimmed form text into the entry and returns false when the user must correct
     * something. The species is resolved first, so an unknown name stops before any number is
     * parsed. Data source and determination method fall back to PHOTO and MORPHOLOGY when no
     * listener has set them.
     */
    private boolean initEntry() {
        String lon = ((EditText) findViewById(R.id.add_entry_longitude)).getText().toString().trim();
        String lat = ((EditText) findViewById(R.id.add_entry_latitude)).getText().toString().trim();
        String specieName = ((EditText) findViewById(R.id.add_entry_specie_name)).getText().toString().trim();
        String placeDescription = ((AutoCompleteTextView) findViewById(R.id.add_entry_place_desc)).getText().toString().trim();
        String date = ((EditText) findViewById(R.id.add_entry_date)).getText().toString().trim();
        String comment = ((EditText) findViewById(R.id.add_entry_comment)).getText().toString().trim();
        String animalCount = ((EditText) findViewById(R.id.add_entry_animal_count)).getText().toString().trim();
        String author = ((EditText) findViewById(R.id.add_entry_author)).getText().toString().trim();
        if (specieName.equals("") || specieName.equals(WHO_IS_IT)) {
            entry.setSpecieId(specieViewModel.findIdByName(WHO_IS_IT));
        } else {
            Long specieId = specieViewModel.findIdByName(specieName);
            if (specieId != null) {
                entry.setSpecieId(specieId);
            } else {
                showDialogOk(getString(R.string.attention), "Выбранный вид не найден в базе данных!");
                return false;
            }
        }
        if (entry.getDataSource() == null) {
            entry.setDataSource(DataSource.PHOTO);
        }
        if (entry.getDeterminationMethod() == null) {
            entry.setDeterminationMethod(DeterminationMethod.MORPHOLOGY);
        }
        try {
            // Commas are accepted as decimal separators, so "55,75" becomes 55.75. Number parse
            // errors and Joda date errors are both IllegalArgumentException, so a single catch
            // covers coordinates, date and count.
            entry.setLongitude(lon.equals("") ? null : Double.valueOf(lon.replace(",", ".")));
            entry.setLatitude(lat.equals("") ? null : Double.valueOf(lat.replace(",", ".")));
            entry.setPlaceDescription(placeDescription.equals("") ? null : placeDescription);
            entry.setDateOfObservation(date.equals("") ? null : DateTimeFormat.forPattern("dd.MM.yyyy").parseLocalDate(date));
            entry.setComment(comment.equals("") ? null : comment);
            // An empty count defaults to 1.
            entry.setAnimalCount(animalCount.equals("") ? 1 : Integer.valueOf(animalCount));
        } catch (IllegalArgumentException e) {
            // Text that does not parse, such as "-" as a coordinate or "1.5" as a date, shows a
            // dialog and returns false, and every caller then stops.
            showDialogOk(getString(R.string.attention), "Проверьте координаты, дату и число особей");
            return false;
        }
        entry.setAuthor(author.equals("") ? null : author);
        return true;
    }

    /**
     * initAutoCompletes first puts the placeholder into the species field, and initValues may then
     * replace it with stored values; a new entry instead gets an animal count of 1. Spinners, date
     * and photos are set up afterwards.
     */
    private void initFields() {
        initAutoCompletes();
        if (getIntent().hasExtra("entry")) {
            initValues();
        } else {
            ((EditText) findViewById(R.id.add_entry_animal_count)).setText(String.valueOf(1));
        }
        initSpinners();
        initDate();
        initMediaContent();
    }

    /**
     * Each field suggests values already stored: earlier place descriptions, all species names and
     * earlier authors. The species field starts with the placeholder, and its dropdown is moved 50
     * px down.
     */
    private void initAutoCompletes() {
        AutoCompleteTextView autoCompleteTextView = findViewById(R.id.add_entry_place_desc);
        List<String> placeDescriptions = entryViewModel.getPlaceDescriptions();
        ArrayAdapter<String> placesAdapter = new ArrayAdapter<>(this, R.layout.autocomplete_list_item,
                R.id.autocomplete_text_view, placeDescriptions);
        autoCompleteTextView.setAdapter(placesAdapter);
        List<String> species = specieViewModel.getAllNames();
        ArrayAdapter<String> speciesAdapter = new ArrayAdapter<>(this, R.layout.autocomplete_list_item,
                R.id.autocomplete_text_view, species);
        AutoCompleteTextView speciesView = findViewById(R.id.add_entry_specie_name);
        speciesView.setDropDownVerticalOffset(50);
        speciesView.setAdapter(speciesAdapter);
        speciesView.setText(WHO_IS_IT);
        List<String> authors = entryViewModel.getAuthors();
        ArrayAdapter<String> authorsAdapter = new ArrayAdapter<>(this, R.layout.autocomplete_list_item,
                R.id.autocomplete_text_view, authors);
        AutoCompleteTextView authorsView = findViewById(R.id.add_entry_author);
        authorsView.setAdapter(authorsAdapter);


    }

    /**
     * Copies an existing photo string into the entry and draws its pictures. A null or empty
     * string leaves the entry's photos null, so the first new photo starts a fresh list.
     */
    private void initMediaContent() {
        if (getIntent().getExtras() == null) {
            return;
        }
        SpecieEntry specieEntry = getIntent().getExtras().getParcelable("entry");

        if (specieEntry != null) {
            String photos = specieEntry.getPhotos();
            if (photos == null || photos.equals("")) {
                return;
            }
            entry.setPhotos(photos);
            insertPhotos(photos, R.id.add_entry_pictures);
        }
    }

    /**
     * Coordinates are written only when at least one is present, and a missing one shows as empty
     * text. A species id of null or 0 shows the placeholder, otherwise the stored name; a null
     * count shows 1, and the creator fills the author field.
     */
    private void initValues() {
        if (getIntent().getExtras() == null) {
            return;
        }
        SpecieEntry specieEntry = getIntent().getExtras().getParcelable("entry");
        if (specieEntry != null) {
            Double longitude = specieEntry.getLongitude();
            Double latitude = specieEntry.getLatitude();
            if (longitude != null || latitude != null) {
                ((EditText) findViewById(R.id.add_entry_longitude)).setText(longitude == null ? "" : String.valueOf(longitude));
                ((EditText) findViewById(R.id.add_entry_latitude)).setText(latitude == null ? "" : String.valueOf(latitude));
            }

            Long speciesId = specieEntry.getSpecieId();
            if (speciesId == null || speciesId == 0L) {
                ((AutoCompleteTextView) findViewById(R.id.add_entry_specie_name)).setText(WHO_IS_IT);
            } else {
                ((AutoCompleteTextView) findViewById(R.id.add_entry_specie_name)).setText(specieViewModel.findNameById(speciesId));
            }
            ((AutoCompleteTextView) findViewById(R.id.add_entry_place_desc)).setText(specieEntry.getPlaceDescription());
            ((EditText) findViewById(R.id.add_entry_comment)).setText(specieEntry.getComment());
            Integer animalCount = specieEntry.getAnimalCount();
            if (animalCount == null) {
                ((EditText) findViewById(R.id.add_entry_animal_count)).setText(String.valueOf(1));
            } else {
                ((EditText) findViewById(R.id.add_entry_animal_count)).setText(String.valueOf(animalCount));
            }
            ((EditText) findViewById(R.id.add_entry_author)).setText(specieEntry.getCreator());
        }
    }

    /**
     * An existing entry shows its date as dd.MM.yyyy, or stays empty without one; a new entry gets
     * today's date. initEntry parses the same pattern.
     */
    private void initDate() {
        String date = null;
        EditText editText = findViewById(R.id.add_entry_date);
        if (getIntent().getExtras() != null && getIntent().hasExtra("entry")) {
            SpecieEntry specieEntry = getIntent().getExtras().getParcelable("entry");

            if (specieEntry != null && specieEntry.getDateOfObservation() != null) {
                date = specieEntry.getDateOfObservation().toString("dd.MM.yyyy");
            }
        } else {
            date = LocalDate.now().toString("dd.MM.yyyy");
        }
        editText.setText(date);
    }

    /**
     * Each spinner's listener maps positions to fixed enum constants, while an existing entry is
     * restored by enum ordinal. The order of getDescriptions, the ordinals and the listener cases
     * therefore have to agree.
     */
    private void initSpinners() {
        Spinner dataSource = findViewById(R.id.add_entry_ds_in);
        Spinner determinationMethod = findViewById(R.id.add_entry_def_meth_in);
        Spinner accuracy = findViewById(R.id.add_entry_accuracy);
        ArrayAdapter<String> dataSourceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item,
                R.id.spinner_text_view, DataSource.getDescriptions());
        ArrayAdapter<String> methodAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item,
                R.id.spinner_text_view, DeterminationMethod.getDescriptions());
        ArrayAdapter<String> accuracyAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item,
                R.id.spinner_text_view, ACCURACY_ARRAY);
        determinationMethod.setAdapter(methodAdapter);
        dataSource.setAdapter(dataSourceAdapter);
        accuracy.setAdapter(accuracyAdapter);
        determinationMethod.setOnItemSelectedListener(new DeterminationMethodOnItemSelectedListenerImpl());
        dataSource.setOnItemSelectedListener(new DataSourceOnItemSelectedListenerImpl());
        accuracy.setOnItemSelectedListener(new BindingAccuracyOnItemSelectedListenerImpl());
        if (getIntent().hasExtra("entry") && getIntent().getExtras() != null) {
            SpecieEntry specieEntry = getIntent().getExtras().getParcelable("entry");
            if (specieEntry != null) {
                DeterminationMethod method = specieEntry.getDeterminationMethod();
                DataSource dS = specieEntry.getDataSource();
                Integer bA = specieEntry.getAccuracy();
                // The stored metres are mapped back to a spinner position; 50, or any value not
                // listed, gives position 0, and 500 gives position 2.
                int selectedAccuracyPosition = 0;
                if (bA == 100) {
                    selectedAccuracyPosition = 1;
                } else if (bA == 500) {
                    selectedAccuracyPosition = 2;
                } else if (bA == 1000) {
                    selectedAccuracyPosition = 3;
                } else if (bA == 1500) {
                    selectedAccuracyPosition = 4;
                }
                determinationMethod.setSelection(method.ordinal());
                dataSource.setSelection(dS.ordinal());
                accuracy.setSelection(selectedAccuracyPosition);
            }
        }
    }

    /**
     * An empty species field is read by initEntry as the placeholder species.
     */
    public void clearSpecieName(View view) {
        ((AutoCompleteTextView) findViewById(R.id.add_entry_specie_name)).setText("");
    }

    /**
     * A Retrofit callback that also exposes isReady, which the wait loop in postPhotos polls for
     * each photo upload.
     */
    interface CustomCallback<T> extends Callback<T> {
        boolean isReady();
    }

    /**
     * Positions 0 to 3 set the determination method; any other position leaves the entry's value
     * unchanged.
     */
    private class DeterminationMethodOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            switch (pos) {
                case 0:
                    entry.setDeterminationMethod(DeterminationMethod.MORPHOLOGY);
                    break;
                case 1:
                    entry.setDeterminationMethod(DeterminationMethod.BIOACOUSTIC);
                    break;
                case 2:
                    entry.setDeterminationMethod(DeterminationMethod.LIFE_TRACE);
                    break;
                case 3:
                    entry.setDeterminationMethod(DeterminationMethod.PAW_TRACK);
                    break;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Positions 0 to 3 set the data source; any other position leaves the entry's value unchanged.
     */
    private class DataSourceOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            switch (pos) {
                case 0:
                    entry.setDataSource(DataSource.PHOTO);
                    break;
                case 1:
                    entry.setDataSource(DataSource.VIDEO);
                    break;
                case 2:
                    entry.setDataSource(DataSource.DISTANCE);
                    break;
                case 3:
                    entry.setDataSource(DataSource.HANDLE);
                    break;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Positions 0 to 4 set 50, 100, 500, 1000 or 1500 metres, in the same order as ACCURACY_ARRAY.
     */
    private class BindingAccuracyOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            switch (pos) {
                case 0:
                    entry.setAccuracy(50);
                    break;
                case 1:
                    entry.setAccuracy(100);
                    break;
                case 2:
                    entry.setAccuracy(500);
                    break;
                case 3:
                    entry.setAccuracy(1000);
                    break;
                case 4:
                    entry.setAccuracy(1500);
                    break;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
