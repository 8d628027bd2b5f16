/*
 * Tests how the form adds, shows and drops photos. The camera test first needs the CAMERA
 * permission, then reads the output uri from the capture intent and writes a file there before
 * delivering the result. The gallery test registers Media under the media store authority, so
 * picked content uris turn into file paths through a one-column cursor. The stored-photo test runs
 * PhotoViewActivity from the form's own intent and passes its result back. Each test counts the
 * children of the pictures container, then saves and checks that getPhotos lists the paths in
 * order, joined by ";".
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.app.rusmammals.entities.SpecieEntry;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class PhotosTest extends FormTestBase {

    /** The media store of the gallery app: a media uri's last segment names a file of the app. */
    public static class Media extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        /**
         * Every uri reports image/png, whatever file it names.
         */
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are not supported: insert gives null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static ViewGroup pictures(Activity activity) {
        return activity.findViewById(R.id.add_entry_pictures);
    }

    private Uri media(String name) throws Exception {
        image(name);
        return Uri.parse("content://media/external/images/media/" + name);
    }

    @Test
    public void takePhotoAsksForTheCameraThenShowsThePhoto() throws Exception {
        storeSpecies();
        // Marks the device as having a camera before the activity is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AddEditEntryActivity activity = start(null);
        click(activity, "Снять фото");
        // The first tap only asks for the permission, with request code 11. The test must echo
        // that code when it delivers the permission result.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting alone does not call the activity back, so the test invokes
        // onRequestPermissionsResult itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Without a pictures folder the camera gets no file, and its answer adds no photo.
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Leaves an ordinary file where the Pictures directory was, so no photo file can be
        // created inside it.
        pictures.delete();
        pictures.createNewFile();
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With EXTRA_OUTPUT set, a capture app writes to that uri and may return no data intent,
        // hence null here.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(0, pictures(activity).getChildCount());
        // Removing the blocking file clears the path again. The test then expects the second tap
        // to start the camera with no new permission request.
        pictures.delete();
        click(activity, "Снять фото");

        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.app.rusmammals.fileprovider", output.getAuthority());
        // Maps the file provider uri back to a file by its last segment inside the external
        // Pictures folder. It writes a PNG there before the result arrives, as the camera app
        // would.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writeImage(new FileOutputStream(photo));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals(1, pictures(activity).getChildCount());
        click(activity, "Сохранить");
        // A single photo is saved as its bare absolute path, with no ";" separator.
        assertEquals(photo.getAbsolutePath(), result(activity).getPhotos());
    }

    @Test
    public void galleryAddsSeveralOrOnePhoto() throws Exception {
        storeSpecies();
        // Granted before the tap, so the test expects the pick intent at once, without a
        // permission round trip.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        AddEditEntryActivity activity = start(null);
        click(activity, "Из галереи");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A multi-select answer carries its uris in ClipData, while a single pick uses getData.
        // The two results that follow exercise both paths.
        ClipData two = ClipData.newRawUri(null, media("a.png"));
        two.addItem(new ClipData.Item(media("b.png")));
        Intent answer = new Intent();
        answer.setClipData(two);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, answer);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media("c.png")));

        // Three pictures after two results shows that the second result adds to the first instead
        // of replacing it.
        assertEquals(3, pictures(activity).getChildCount());
        click(activity, "Сохранить");
        String dir = app.getFilesDir() + "/";
        // The Media provider builds paths as the files folder plus the name, so the expected
        // string is, for example, <files>/a.png;<files>/b.png;<files>/c.png, in the order
        // received.
        assertEquals(dir + "a.png;" + dir + "b.png;" + dir + "c.png", result(activity).getPhotos());
    }

    @Test
    public void storedPhotosShowAndARemovedOneIsDropped() throws Exception {
        storeSpecies();
        String first = image("a.png").getPath();
        String second = image("b.png").getPath();
        SpecieEntry entry = stored();
        // Stored photos are paths joined by ";", the same form the save produces.
        entry.setPhotos(first + ";" + second);
        AddEditEntryActivity activity = start(entry);
        assertEquals(2, pictures(activity).getChildCount());

        pictures(activity).getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric records started activities without running them, so the viewer is built here
        // from the exact intent the form sent.
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get();
        click(photo, "Удалить фото");
        assertEquals(55, shadowOf(photo).getResultCode());
        assertEquals(first, shadowOf(photo).getResultIntent().getStringExtra("image"));
        // Hands the viewer's code and intent back to the form as that request's result, which
        // removes the first picture.
        shadowOf(activity).receiveResult(view, 55, shadowOf(photo).getResultIntent());

        assertEquals(1, pictures(activity).getChildCount());
        click(activity, "Сохранить");
        assertEquals(second, result(activity).getPhotos());
    }
}
