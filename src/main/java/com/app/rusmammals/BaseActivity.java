/*
 * Gives each screen a view model store, toasts and OK dialogs, a lazily built Retrofit client, the
 * stored auth token and photo helpers. createImageFile makes an empty JPEG file, and uriFromFile
 * wraps it as a content uri that can be handed to other apps. Photos to show pass through
 * readPictureDegree and rotateBitmap into addPhotoToLayout, which adds a tappable thumbnail.
 * insertPhotos does this for each path of a ';'-separated list, as Entry stores them.
 */
package com.app.rusmammals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import com.app.rusmammals.services.InternetClient;

import org.joda.time.LocalDateTime;

import java.io.File;
import java.io.IOException;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * What the app's screens share: view models, messages, the server client and photos.
 */
public abstract class BaseActivity extends Activity
        implements ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    /** The screen shown last. */
    private static Activity currentActivity;
    /**
     * Holds the view models that ViewModelProvider(this) makes for this instance; onDestroy clears
     * it unless a configuration change is recreating the activity.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private InternetClient internetClient;

    public abstract boolean isNoInternetConnection();

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    /**
     * Lets ViewModelProvider build AndroidViewModel subclasses such as EntryViewModel, whose
     * constructors take the Application.
     */
    @NonNull
    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isChangingConfigurations()) {
            viewModelStore.clear();
        }
    }

    /**
     * This is a static field, so the value is shared by every screen until the next call replaces
     * it.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showDialogOk(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * The dialog title ends with the HTTP status, e.g. 404. The error body can be read only once;
     * if it is absent or reading fails, the message stays empty.
     */
    public void showErrorFromServer(Response<?> response) {
        String message = "";
        try {
            if (response.errorBody() != null) {
                message = response.errorBody().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        showDialogOk("Ошибка сервера " + response.code(), message);
    }

    /** Answers on the main thread, as the screens expect. */
    public InternetClient getInternetClientInstance() {
        if (internetClient == null) {
            // Gson writes request bodies such as EntryDTO and parses replies; the base URL comes
            // from the server_url string resource.
            internetClient = new Retrofit.Builder()
                    .baseUrl(getString(R.string.server_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(ContextCompat.getMainExecutor(this))
                    .build()
                    .create(InternetClient.class);
        }
        return internetClient;
    }

    /** The token that sign-in stores in the "auth" preferences. */
    public String getTokenOrThrowNotAuth() {
        // Only a missing key throws; an empty stored string still passes.
        String token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", null);
        if (token == null) {
            throw new IllegalStateException("Not authorized");
        }
        return token;
    }

    public Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        // The same bitmap comes back, not a copy, and a null from a failed decode passes through
        // unchanged.
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // At 90 or 270 degrees the width and height swap, e.g. 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The rotation that the photo's EXIF orientation asks for, in degrees. */
    public int readPictureDegree(String path) {
        try {
            // A missing tag counts as normal, and mirrored orientations and unreadable files also
            // give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** A new file in the app's pictures folder, or null when it can't be made. */
    public File createImageFile() {
        try {
            // The name holds the time to the second, and createTempFile adds a random part, so two
            // files made in the same second still differ.
            return File.createTempFile("JPEG_" + LocalDateTime.now().toString("yyyyMMdd_HHmmss") + "_",
                    ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Uri uriFromFile(File file) {
        // getUriForFile throws IllegalArgumentException when no FileProvider has this authority or
        // when the file lies outside its paths.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }

    public void galleryAddPic(File file) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /** Shows the photo in the layout; a tap opens it in PhotoViewActivity, which may remove it. */
    public void addPhotoToLayout(Bitmap bitmap, String path, int layoutId) {
        ImageView imageView = new ImageView(this);
        // This is 100 dp in pixels, truncated, e.g. 300 px at density 3.0.
        int size = (int) (100 * getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        // Request code 6 identifies this reply in onActivityResult; on delete, PhotoViewActivity
        // answers with code 55 and this path.
        imageView.setOnClickListener(view -> startActivityForResult(
                new Intent(this, PhotoViewActivity.class).putExtra("image", path), 6));
        ((ViewGroup) findViewById(layoutId)).addView(imageView);
    }

    /** The file path of a media content uri, or null when the media store doesn't know it. */
    public String uriToPath(Uri uri) {
        // Only the first row is read; try-with-resources closes the cursor and also accepts a null
        // one.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Without this, calling insertPhotos twice on one layout shows each photo twice.
     */
    public void removeImages(int layoutId) {
        ((ViewGroup) findViewById(layoutId)).removeAllViews();
    }

    /** Shows each of the ';'-separated photos in the layout. */
    public void insertPhotos(String photos, int layoutId) {
        // A null string throws. Empty pieces, such as the middle of "a.jpg;;b.jpg", are skipped,
        // but the pieces that are kept are used untrimmed.
        for (String path : photos.split(";")) {
            if (!path.trim().isEmpty()) {
                addPhotoToLayout(rotateBitmap(readPictureDegree(path),
                        BitmapFactory.decodeFile(path)), path, layoutId);
            }
        }
    }
}
