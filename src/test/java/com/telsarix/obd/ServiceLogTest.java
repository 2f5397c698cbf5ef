/*
 * Exercises the service-record pages on a home activity: the new-record form with its location
 * lookup, date and time pickers, expense table and save; the history list and the record view; and
 * the glossary. Location is faked in two places that must agree. The LocationManager shadow
 * supplies GPS state and fixes, and ShadowAddressBook supplies the addresses the app's Geocoder
 * returns. That address list is static and read from another thread, so it is reset before each
 * test and set before the page opens. Saved records are checked by reading them back through
 * ServiceLogDao.
 */
package com.telsarix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.telsarix.obd.db.ServiceLogDao;
import com.telsarix.obd.model.ServiceLog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A new service record (location, pickers, expenses, save), the service history with one record
 * opened, and the tech glossary.
 */
@Config(shadows = ServiceLogTest.ShadowAddressBook.class)
public class ServiceLogTest extends AppTest {

    /**
     * The geocoder with the test's addresses: the app makes its Geocoder on the lookup thread, out
     * of reach of Robolectric's per-instance ShadowGeocoder.
     */
    @Implements(Geocoder.class)
    public static class ShadowAddressBook {
        /**
         * Volatile because the app reads it on its lookup thread while the test thread replaces
         * it. The tests assign a new list each time instead of editing this one.
         */
        static volatile List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }

    /**
     * The application's location manager, whose shadow the tests switch on or off and feed with
     * fixes.
     */
    private LocationManager locations;

    @Before
    public void freshDatabase() {
        // The list is static, so without this reset an address from an earlier test would carry
        // into the next one.
        ShadowAddressBook.addresses = Collections.emptyList();
        locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void newRecordFillsLocationAndSavesDateTimeAndExpenses() throws Exception {
        // the date field's month names are English whatever the device's language
        Locale language = Locale.getDefault();
        // German would give German month names if the date field followed the default locale. The
        // finally restores the default so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            newRecord();
        } finally {
            Locale.setDefault(language);
        }
    }

    private void newRecord() throws Exception {
        // Two address lines, which the form shows joined with a comma as 1 Main St, Springfield.
        placeAt("1 Main St", "Springfield");
        NavHomeActivity home = home(3);
        View form = open(home, R.id.nav_service, "ServiceRecordFragment");
        // The lookup runs off the main thread, so the test polls for the text instead of reading
        // it once.
        waitForText(form, R.id.locationTxt, "1 Main St, Springfield");
        // Focusing the date field opens the date picker. The idle lets its dialog fragment be
        // added before it is looked up by tag.
        form.findViewById(R.id.dateTxt).requestFocus();
        idle();
        DatePickerDialog date = (DatePickerDialog) dialog(home, "Date Picker");
        // Months count from zero here, so 2 is March, and the saved date must equal midnight of
        // 2024-03-05.
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.timeTxt).requestFocus();
        idle();
        TimePickerDialog time = (TimePickerDialog) dialog(home, "Time Picker");
        // 14:05 in 24-hour form is saved as the 12-hour text 02:05PM.
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) form.findViewById(R.id.service_type)).setSelection(1);
        ((EditText) form.findViewById(R.id.stationTxt)).setText("Shell");
        addExpense(form, "Oil", "40");
        addExpense(form, "Filter", "15");
        // The empty table has two rows, so Oil and Filter land at rows 2 and 3. Clicking the third
        // cell of row 3 removes Filter, which is why only Oil is saved.
        TableLayout expenses = (TableLayout) form.findViewById(R.id.expenses_table);
        ((ViewGroup) expenses.getChildAt(3)).getChildAt(2).performClick();
        form.findViewById(R.id.saveBtn).performClick();
        // The idle lets the save and its toast complete before the checks.
        idle();

        assertEquals("Data Saved successfully", ShadowToast.getTextOfLatestToast());
        // The first row read back is the record just saved.
        ServiceLog saved = savedLogs().get(0);
        assertEquals(1, saved.getServiceType());
        assertEquals("Shell", saved.getStationName());
        assertEquals("1 Main St, Springfield", saved.getLocation());
        assertEquals(day("2024-03-05"), saved.getDate());
        assertEquals("02:05PM", saved.getTime());
        assertEquals("[{\"service\":\"Oil\",\"price\":\"40\"}]", saved.getServices());
    }

    @Test
    public void expenseWithoutItemOrWholePriceGetsItsFieldErrorAndAddsNoRow() {
        // Each bad entry must set an error on the field at fault and leave the table as it was.
        View form = open(home(3), R.id.nav_service, "ServiceRecordFragment");
        EditText item = (EditText) form.findViewById(R.id.serviceTxt);
        EditText price = (EditText) form.findViewById(R.id.priceTxt);
        addExpense(form, "", "40");
        assertEquals("Please enter service item", item.getError().toString());
        addExpense(form, "Oil", "");
        assertEquals("Please enter price", price.getError().toString());
        addExpense(form, "Oil", "12.50");
        // A price with a decimal part is refused, not rounded.
        assertEquals("Please enter a whole price", price.getError().toString());
        // Two children are the table's fixed rows, so none of the three attempts added an expense
        // row.
        assertEquals(2, ((TableLayout) form.findViewById(R.id.expenses_table)).getChildCount());
    }

    @Test
    public void locationOffOffersTheLocationSettings() {
        // With GPS off, opening the form shows a dialog whose positive button leads to the system
        // location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NavHomeActivity home = home(3);
        open(home, R.id.nav_service, "ServiceRecordFragment");
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void placeWithoutAddressLeavesLocationEmpty() throws Exception {
        // A one-line address shows without any comma.
        placeAt("1 Main St");
        View form = open(home(3), R.id.nav_service, "ServiceRecordFragment");
        waitForText(form, R.id.locationTxt, "1 Main St");
        // An empty geocoder result for the next fix must clear the field rather than keep the old
        // address.
        ShadowAddressBook.addresses = Collections.emptyList();
        shadowOf(locations).simulateLocation(fix(52.0, 1.0));
        waitForText(form, R.id.locationTxt, "");
    }

    @Test
    public void historyListsRecordsNewestFirstAndOpensOne() throws Exception {
        NavHomeActivity home = home(3);
        ListView list = historyList(home);
        // Before any save, the list shows its empty view with the no-records text.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("No service records yet", ((TextView) list.getEmptyView()).getText().toString());

        // Saves two records with types 1 and 0. The save helper fixes time, location and
        // description, which the record view checks below.
        save(1, "2024-03-05", "Shell", "[{\"service\":\"Fuel\",\"price\":\"60\"}]");
        save(0, "2024-01-10", "Garage", "[]");
        // Leaving for home and reopening rebuilds the history list, so it reads the new rows.
        open(home, R.id.nav_home, "HomeFragment");
        list = historyList(home);
        // Each item is the date, two spaces, the type's name, a new line and then the station.
        // Type 1 reads Refuel and type 0 reads General service.
        assertEquals("05 Mar 2024  Refuel\nShell", list.getAdapter().getItem(0));
        assertEquals("10 Jan 2024  General service\nGarage", list.getAdapter().getItem(1));
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();

        // Tapping a row adds the record view under its tag. Each field sits in its own layout with
        // a txtDetail view.
        View record = home.getSupportFragmentManager().findFragmentByTag("ServiceViewFragment").getView();
        assertEquals("05 Mar 2024", text(record, R.id.txtDate));
        assertEquals("Refuel", text(record.findViewById(R.id.layout_service_type), R.id.txtDetail));
        assertEquals("Shell", text(record.findViewById(R.id.layout_station_name), R.id.txtDetail));
        assertEquals("1 Main St", text(record.findViewById(R.id.layout_loc), R.id.txtDetail));
        assertEquals("Full tank", text(record.findViewById(R.id.layout_desc), R.id.txtDetail));
        // Row 1 of this table is the first expense, Fuel for 60, from the saved JSON.
        ViewGroup fuel = (ViewGroup) ((TableLayout) record.findViewById(R.id.expenses_table)).getChildAt(1);
        assertEquals("Fuel 60",
                ((EditText) fuel.getChildAt(0)).getText() + " " + ((EditText) fuel.getChildAt(1)).getText());

        final List<Cursor> cursors = new ArrayList<>();
        // Subclassed only to capture each cursor that query returns, so the test can see whether
        // findOne closes it.
        ServiceLogDao dao = new ServiceLogDao(RuntimeEnvironment.getApplication()) {
            @Override
            public Cursor query(String table, String[] columns, String where, String orderBy) {
                Cursor cursor = super.query(table, columns, where, orderBy);
                cursors.add(cursor);
                return cursor;
            }
        };
        dao.open();
        // Ordered by date descending, findOne returns the March record from Shell.
        assertEquals("Shell", dao.findOne(null, "date DESC").getStationName());
        dao.close();
        // The cursor behind findOne must be closed by the time the DAO is closed.
        assertTrue(cursors.get(0).isClosed());
    }

    @Test
    public void glossaryListsTheTerms() {
        NavHomeActivity home = home(3);
        open(home, R.id.nav_tech_grossary, "TechGlossaryFragment");
        ListFragment glossary = (ListFragment) home.getSupportFragmentManager().findFragmentByTag("TechGlossaryFragment");
        String[] terms = home.getResources().getStringArray(R.array.tech_glossary);
        // The list shows one row per string in the glossary array, and its first row matches the
        // array's first term.
        assertEquals(terms.length, glossary.getListAdapter().getCount());
        assertEquals(terms[0], text(glossary.getListView().getChildAt(0), android.R.id.text1));
    }

    /** GPS on, location allowed, a last fix, and the geocoder's address for it. */
    private void placeAt(String... lines) {
        // Both location permissions are granted before the form asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.5, -0.1));
        Address address = new Address(Locale.US);
        // Address line i takes the i-th argument, so the argument order is the order shown on the
        // form.
        for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
        List<Address> found = new ArrayList<>();
        found.add(address);
        ShadowAddressBook.addresses = found;
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time so the fix is recent.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static ListView historyList(NavHomeActivity home) {
        // Opens the page through its drawer item, then finds the list fragment by its tag.
        open(home, R.id.service_history, "ServiceHistoryFragment");
        return ((ListFragment) home.getSupportFragmentManager().findFragmentByTag("ServiceHistoryFragment")).getListView();
    }

    private static Dialog dialog(NavHomeActivity home, String tag) {
        // Pickers are dialog fragments, so their dialog is reached through the fragment's tag.
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void addExpense(View form, String item, String price) {
        ((EditText) form.findViewById(R.id.serviceTxt)).setText(item);
        ((EditText) form.findViewById(R.id.priceTxt)).setText(price);
        // Tapping the add image checks both fields, and the tests show a row is added only when
        // both pass.
        form.findViewById(R.id.addImg).performClick();
    }

    private static long day(String date) throws Exception {
        // Parsed in the default time zone to local midnight, the same day value the form saves for
        // a picked date.
        return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
    }

    private static List<ServiceLog> savedLogs() {
        ServiceLogDao dao = new ServiceLogDao(RuntimeEnvironment.getApplication());
        dao.open();
        // Each helper opens and closes its own DAO around a single call.
        List<ServiceLog> logs = dao.findAll(null, null);
        dao.close();
        return logs;
    }

    private static void save(int type, String date, String station, String expenses) throws Exception {
        ServiceLog log = new ServiceLog();
        log.setServiceType(type);
        // The date is a local-midnight day value built by day(), as the form would save it.
        log.setDate(day(date));
        log.setTime("02:05PM");
        log.setStationName(station);
        log.setLocation("1 Main St");
        log.setDescription("Full tank");
        log.setServices(expenses);
        ServiceLogDao dao = new ServiceLogDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insert(log);
        dao.close();
    }
}
