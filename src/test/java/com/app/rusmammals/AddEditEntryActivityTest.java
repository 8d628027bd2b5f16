/*
 * Robolectric tests of the entry form. Each starts AddEditEntryActivity through FormTestBase
 * helpers, acts on its views, and checks field texts, spinner positions, dialogs, the result code
 * and the returned Entry. Most tests first store the species catalogue, because with none the form
 * finishes at once with code 13.
 */
package com.app.rusmammals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddEditEntryActivityTest extends FormTestBase {

    /**
     * Serves spinners and autocomplete fields alike, since both expose an adapter; position
     * indexes the adapter's current, possibly filtered, items.
     */
    private static String item(Activity activity, int id, int position) {
        Adapter adapter = activity.findViewById(id) instanceof Spinner
                ? ((Spinner) activity.findViewById(id)).getAdapter()
                : ((AutoCompleteTextView) activity.findViewById(id)).getAdapter();
        return (String) adapter.getItem(position);
    }

    /**
     * findViewById is generic, so the Spinner type comes from the return type.
     */
    private static Spinner spinner(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void newFormIsFilledFromTheDatabase() {
        storeSpecies();
        // One stored entry makes its place and its author the single item of each suggestion list.
        sql("INSERT INTO entries (placeDescription, author, loaded) VALUES (?, ?, 0)", "Опушка", "Иванов");
        AddEditEntryActivity activity = start(null);

        assertFalse(activity.isFinishing());
        assertEquals("Кто это?", text(activity, R.id.add_entry_specie_name));
        // The species list filters as the user types.
        setText(activity, R.id.add_entry_specie_name, "Вол");
        // idle runs pending tasks so that the filter publishes its results before the adapter is
        // read.
        idle();
        assertEquals("Волк", item(activity, R.id.add_entry_specie_name, 0));
        assertEquals("Опушка", item(activity, R.id.add_entry_place_desc, 0));
        assertEquals("Иванов", item(activity, R.id.add_entry_author, 0));
        // A new form starts with one animal and today's date in dd.MM.yyyy.
        assertEquals("1", text(activity, R.id.add_entry_animal_count));
        assertEquals(LocalDate.now().toString("dd.MM.yyyy"), text(activity, R.id.add_entry_date));
        // Spinners list the enum descriptions in constant order, so position 3 is the fourth
        // constant.
        assertEquals(DataSource.getDescriptions()[3], item(activity, R.id.add_entry_ds_in, 3));
        assertEquals(DeterminationMethod.getDescriptions()[3], item(activity, R.id.add_entry_def_meth_in, 3));
        // Position 4 holds 1500 m; the other tests put 500 m at position 2 and 1000 m at position
        // 3.
        assertEquals("1500 м", item(activity, R.id.add_entry_accuracy, 4));
    }

    @Test
    public void withNoSpeciesTheFormFinishesWithCode13() {
        // Without a catalogue, the form finishes while starting and reports result code 13.
        AddEditEntryActivity activity = start(null);
        assertTrue(activity.isFinishing());
        assertEquals(13, shadowOf(activity).getResultCode());
    }

    @Test
    public void editedEntryFillsTheFormAndKeepsItsLocalId() {
        storeSpecies();
        // An entry with every form field set; species id 2 must show as Лось, the name the
        // catalogue gives it.
        SpecieEntry specieEntry = new SpecieEntry();
        specieEntry.setLocalId(5L);
        specieEntry.setSpecieId(2L);
        specieEntry.setLongitude(37.6173);
        specieEntry.setLatitude(55.7512);
        specieEntry.setPlaceDescription("Опушка");
        specieEntry.setComment("След у ручья");
        specieEntry.setAnimalCount(3);
        specieEntry.setAuthor("Иванов");
        specieEntry.setDateOfObservation(new LocalDate(2026, 5, 1));
        specieEntry.setDataSource(DataSource.DISTANCE);
        specieEntry.setDeterminationMethod(DeterminationMethod.PAW_TRACK);
        specieEntry.setAccuracy(500);
        AddEditEntryActivity activity = start(specieEntry);

        assertEquals("Лось", text(activity, R.id.add_entry_specie_name));
        // Stored coordinates show as given, not padded to four decimals the way a location fix is.
        assertEquals("37.6173", text(activity, R.id.add_entry_longitude));
        assertEquals("55.7512", text(activity, R.id.add_entry_latitude));
        assertEquals("Опушка", text(activity, R.id.add_entry_place_desc));
        assertEquals("След у ручья", text(activity, R.id.add_entry_comment));
        assertEquals("3", text(activity, R.id.add_entry_animal_count));
        assertEquals("Иванов", text(activity, R.id.add_entry_author));
        assertEquals("01.05.2026", text(activity, R.id.add_entry_date));
        // Positions follow the enum order: DISTANCE is third and PAW_TRACK fourth, while 500 m is
        // accuracy position 2.
        assertEquals(2, spinner(activity, R.id.add_entry_ds_in).getSelectedItemPosition());
        assertEquals(3, spinner(activity, R.id.add_entry_def_meth_in).getSelectedItemPosition());
        assertEquals(2, spinner(activity, R.id.add_entry_accuracy).getSelectedItemPosition());

        // Saving an edited entry returns it with its local id and chosen values unchanged.
        click(activity, "Сохранить");
        Entry entry = result(activity);
        assertEquals(Long.valueOf(5), entry.getLocalId());
        assertEquals(DataSource.DISTANCE, entry.getDataSource());
        assertEquals(Integer.valueOf(500), entry.getAccuracy());
        // A null latitude leaves the field empty rather than showing text for null.
        specieEntry.setLatitude(null);
        assertEquals("", text(start(specieEntry), R.id.add_entry_latitude));
    }

    @Test
    public void clearSpecieNameEmptiesTheField() {
        storeSpecies();
        AddEditEntryActivity activity = start(null);
        click(activity, "Очистить");
        assertEquals("", text(activity, R.id.add_entry_specie_name));
    }

    @Test
    public void saveReturnsTheParsedEntry() {
        storeSpecies();
        AddEditEntryActivity activity = start(null);
        setText(activity, R.id.add_entry_specie_name, "Волк");
        // Comma decimals are accepted, and the saved entry has 37.6173 and 55.7512.
        setText(activity, R.id.add_entry_longitude, "37,6173");
        setText(activity, R.id.add_entry_latitude, "55,7512");
        setText(activity, R.id.add_entry_place_desc, "Опушка");
        setText(activity, R.id.add_entry_date, "01.05.2026");
        setText(activity, R.id.add_entry_comment, "След");
        setText(activity, R.id.add_entry_animal_count, "2");
        setText(activity, R.id.add_entry_author, "Иванов");
        // A bare "-" is not a number, so this save must leave the form open; the valid latitude is
        // typed again afterwards.
        setText(activity, R.id.add_entry_latitude, "-");
        click(activity, "Сохранить");
        assertFalse(activity.isFinishing());
        setText(activity, R.id.add_entry_latitude, "55,7512");
        // Positions 1, 2 and 3 pick VIDEO, LIFE_TRACE and 1000 m; idle runs the spinners' posted
        // selection callbacks before saving.
        spinner(activity, R.id.add_entry_ds_in).setSelection(1);
        spinner(activity, R.id.add_entry_def_meth_in).setSelection(2);
        spinner(activity, R.id.add_entry_accuracy).setSelection(3);
        idle();
        click(activity, "Сохранить");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Entry entry = result(activity);
        // Волк is species id 1 in the stored catalogue.
        assertEquals(Long.valueOf(1), entry.getSpecieId());
        assertEquals(37.6173, entry.getLongitude(), 0);
        assertEquals(55.7512, entry.getLatitude(), 0);
        assertEquals("Опушка", entry.getPlaceDescription());
        assertEquals(new LocalDate(2026, 5, 1), entry.getDateOfObservation());
        assertEquals("След", entry.getComment());
        assertEquals(Integer.valueOf(2), entry.getAnimalCount());
        assertEquals("Иванов", entry.getAuthor());
        assertEquals(DataSource.VIDEO, entry.getDataSource());
        assertEquals(DeterminationMethod.LIFE_TRACE, entry.getDeterminationMethod());
        assertEquals(Integer.valueOf(1000), entry.getAccuracy());
        // A new entry has no local id and is not marked loaded.
        assertNull(entry.getLocalId());
        assertFalse(entry.isLoaded());
    }

    @Test
    public void unknownSpeciesShowsTheAttentionDialog() {
        storeSpecies();
        AddEditEntryActivity activity = start(null);
        // A name outside the catalogue has no id, so saving opens a warning dialog and keeps the
        // form open.
        setText(activity, R.id.add_entry_specie_name, "Единорог");
        click(activity, "Сохранить");

        assertEquals("Внимание", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteReturnsCode7AfterConfirmation() {
        storeSpecies();
        AddEditEntryActivity activity = start(null);
        // Delete first asks for confirmation; only the positive button ends the form, with code 7
        // and an entry.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить запись?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(7, shadowOf(activity).getResultCode());
        // Even a new form returns an entry, here with species id 3.
        assertEquals(Long.valueOf(3), result(activity).getSpecieId());
    }

    /**
     * A fix from the given provider, whose accuracy is the radius in metres.
     */
    private static Location fix(String provider, double lon, double lat, float accuracy) {
        Location location = new Location(provider);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void setLocationUsesGpsElseNetwork() {
        storeSpecies();
        // Grants fine location so that the form may read the location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup drives create, start, resume and visible, and the controller is kept so the form
        // can be paused later.
        ActivityController<AddEditEntryActivity> form = Robolectric.buildActivity(AddEditEntryActivity.class).setup();
        AddEditEntryActivity activity = form.get();
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Only a network fix exists: 30.1 shows as 30.1000, with four decimals, and its 1200 m
        // accuracy selects position 4, the 1500 m item.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 30.1, 60.2, 1200));
        click(activity, "Определить местоположение");
        assertEquals("30.1000", text(activity, R.id.add_entry_longitude));
        assertEquals("60.2000", text(activity, R.id.add_entry_latitude));
        assertEquals(4, spinner(activity, R.id.add_entry_accuracy).getSelectedItemPosition());

        // A GPS fix now wins over the network one: 37.617345 shows as 37.6173, and 73 m accuracy
        // selects the 100 m item.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 37.617345, 55.751234, 73));
        click(activity, "Определить местоположение");
        assertEquals("37.6173", text(activity, R.id.add_entry_longitude));
        assertEquals("55.7512", text(activity, R.id.add_entry_latitude));
        assertEquals("100 м", spinner(activity, R.id.add_entry_accuracy).getSelectedItem());
        // Reading the location also registers for updates, and pausing the form removes the
        // listener.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        form.pause();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
