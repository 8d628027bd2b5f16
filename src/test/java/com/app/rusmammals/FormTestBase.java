/*
 * Base for the Robolectric tests of AddEditEntryActivity, giving each test the test application
 * and shared helpers. Tests put rows straight into the app's database through sql or storeSpecies
 * and then launch the form with start. They drive it by tapping views found by their text, which
 * also runs the main looper. Afterwards they read what the form returned through result. The image
 * helpers write small PNG files into the app's own files folder, and closeDatabase runs after
 * every test.
 */
package com.app.rusmammals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.app.rusmammals.database.AppDatabase;
import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/** Fills the app's database and starts the form as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class FormTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * Closes the database that getInstance gives for this application, so a test does not end with
     * it open.
     */
    @After
    public void closeDatabase() {
        AppDatabase.getInstance(app).close();
    }

    /**
     * Runs raw SQL on the writable database with args bound to the ? marks in order, bypassing the
     * app's own data access. This lets a test change rows under a running form.
     */
    protected void sql(String sql, Object... args) {
        SupportSQLiteDatabase db = AppDatabase.getInstance(app).getOpenHelper().getWritableDatabase();
        db.execSQL(sql, args);
    }

    protected void storeSpecies() {
        // One multi-row insert of species ids 1 to 3; the args pair up as (id, name) in that
        // order.
        sql("INSERT INTO species (id, name) VALUES (?, ?), (?, ?), (?, ?)",
                1, "Волк", 2, "Лось", 3, "Кто это?");
    }

    /** A stored entry of species 1, as the list of entries hands it to the form. */
    protected static SpecieEntry stored() {
        SpecieEntry entry = new SpecieEntry();
        entry.setSpecieId(1L);
        entry.setAccuracy(50);
        entry.setDataSource(DataSource.PHOTO);
        entry.setDeterminationMethod(DeterminationMethod.MORPHOLOGY);
        return entry;
    }

    /**
     * A null entry starts the activity with no "entry" extra. setup() takes the activity through
     * create, start and resume, so its views can be used at once.
     */
    protected AddEditEntryActivity start(Entry entry) {
        Intent intent = new Intent(app, AddEditEntryActivity.class);
        if (entry != null) {
            intent.putExtra("entry", entry);
        }
        return Robolectric.buildActivity(AddEditEntryActivity.class, intent).setup().get();
    }

    /** Taps the view that shows the text, as a user does. */
    protected static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // TextView matches when its text contains the searched text, ignoring case, so the first
        // match wins. If nothing matches, get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        // Runs what the click posted to the main looper, so follow-up dialogs, toasts and results
        // exist before the test checks them.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The entry that the finished form returned. */
    protected static Entry result(Activity activity) {
        // Throws NullPointerException if the activity never set a result intent, because
        // getResultIntent then gives null.
        return shadowOf(activity).getResultIntent().getParcelableExtra("entry");
    }

    protected static void writeImage(OutputStream out) throws IOException {
        // The stream is closed even if compress fails. The quality argument is ignored for PNG,
        // which is lossless, and the file holds a blank 40×30 bitmap.
        try (out) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    protected File image(String name) throws IOException {
        // The file goes in the app's internal files folder, so its path is what the tests compare
        // with getPhotos and what PhotosTest's Media provider maps names to.
        File file = new File(app.getFilesDir(), name);
        writeImage(new FileOutputStream(file));
        return file;
    }
}
