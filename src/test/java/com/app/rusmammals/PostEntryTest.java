/*
 * Tests sending an entry from the form to a StubServer on localhost port 8095. Before each test a
 * non-blank token is stored under "auth" and the three species are inserted. Uploads run off the
 * main thread behind a ProgressDialog, so waitFor alternates sleeping with running the main looper
 * until the form finishes or the dialog goes away. The cases cover a failed and then successful
 * upload of photos and entry, entries the form rejects by toast, saving without a network, and a
 * 400 answer shown in a dialog.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.StubServer;

public class PostEntryTest extends FormTestBase {
    private StubServer server;

    @Before
    public void signInAndStartServer() throws Exception {
        server = new StubServer(8095);
        // commit writes synchronously, so the token exists before any form starts. The stub
        // accepts any non-blank Authorization value.
        app.getSharedPreferences("auth", Activity.MODE_PRIVATE).edit().putString("token", "t1").commit();
        storeSpecies();
    }

    @After
    public void stopServer() {
        // Frees the port for the next test's server, including a server a test created to replace
        // the first one.
        server.stop();
    }

    /**
     * Null arguments leave coordinates or date unset for the incomplete cases.
     */
    private SpecieEntry entry(Double lon, Double lat, LocalDate date) {
        SpecieEntry entry = stored();
        entry.setLongitude(lon);
        entry.setLatitude(lat);
        entry.setDateOfObservation(date);
        return entry;
    }

    /** Lets the uploads and their answers run, as the device's main thread would. */
    private static void waitFor(Activity activity) throws InterruptedException {
        // Stops when the activity finishes, when the latest dialog is not a showing
        // ProgressDialog, or after 100 rounds of 100 ms, about 10 seconds. If no dialog was ever
        // shown it returns at once.
        for (int i = 0; i < 100 && !activity.isFinishing()
                && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void sendsPhotosThenTheEntry() throws Exception {
        SpecieEntry specieEntry = entry(37.62, 55.75, new LocalDate(2026, 5, 1));
        specieEntry.setPhotos(image("a.png") + ";" + image("b.png"));
        AddEditEntryActivity activity = start(specieEntry);
        // With the server out of reach the uploads fail and the form stays to be sent again.
        server.stop();
        click(activity, "Отправить");
        waitFor(activity);
        assertFalse(activity.isFinishing());
        // A fresh server on the same port with empty maps, so the checks below see only the second
        // send.
        server = new StubServer(8095);
        click(activity, "Отправить");
        waitFor(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Both photos share one uuid key, which the entry's JSON repeats, linking them to the
        // entry.
        assertEquals(1, server.photos.size());
        String uuid = server.photos.keySet().iterator().next();
        assertEquals(2, server.photos.get(uuid).size());
        // The stub numbers entries as entries.size() + 1, so the first stored entry has id 1.
        Map<String, String> sent = server.entries.get(1L);
        assertEquals(uuid, sent.get("uuid"));
        // The stub's field pattern only captures quoted string values, so these checks also
        // require the form to send id, date and coordinates as JSON strings.
        assertEquals("1", sent.get("speciesId"));
        assertEquals("2026-05-01", sent.get("dateOfObservation"));
        assertEquals("37.62", sent.get("longitude"));
        assertEquals("55.75", sent.get("latitude"));
        Entry entry = result(activity);
        assertEquals(Long.valueOf(1), entry.getId());
        assertTrue(entry.isLoaded());
    }

    @Test
    public void incompleteEntryIsNotSent() {
        // Missing coordinates and a missing date are each caught by a toast before anything is
        // sent, as the empty entries map confirms for both taps.
        AddEditEntryActivity activity = start(entry(null, null, new LocalDate(2026, 5, 1)));
        click(activity, "Отправить");
        assertEquals("Укажите координаты", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity = start(entry(37.62, 55.75, null));
        click(activity, "Отправить");
        assertEquals("Укажите дату наблюдения", ShadowToast.getTextOfLatestToast());
        assertTrue(server.entries.isEmpty());
    }

    @Test
    public void offlineEntryIsSavedUnsent() {
        AddEditEntryActivity activity = start(entry(37.62, 55.75, new LocalDate(2026, 5, 1)));
        // No active network: the form still finishes with RESULT_OK, returning the entry as not
        // loaded, and makes no request. That is why no waitFor is needed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(activity, "Отправить");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(result(activity).isLoaded());
        assertTrue(server.entries.isEmpty());
    }

    @Test
    public void refusedEntryShowsTheServerError() throws Exception {
        AddEditEntryActivity activity = start(entry(37.62, 55.75, new LocalDate(2026, 5, 1)));
        // Empties the species name and deletes the species stored as "Кто это?". The stub answers
        // 400 "Не указан вид" only when speciesId is missing or not a number.
        setText(activity, R.id.add_entry_specie_name, "");
        sql("DELETE FROM species WHERE name = ?", "Кто это?");
        click(activity, "Отправить");
        waitFor(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title carries the HTTP code, while the message is the plain-text body the
        // stub sent.
        assertEquals("Ошибка сервера 400", shadowOf(dialog).getTitle());
        assertEquals("Не указан вид", shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
    }
}
