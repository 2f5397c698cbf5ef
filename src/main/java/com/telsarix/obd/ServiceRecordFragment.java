/*
 * Lets the user fill in one service record (date, time, service type, station, location,
 * description and a list of expense rows) and writes it through ServiceLogDao when save is
 * pressed. Date and time start at the current clock in onViewCreated. Picker dialogs change them,
 * and their listeners update both the shown text and the year/month/day/hour/minute fields, which
 * in turn seed the next picker. The location field is filled asynchronously: each location fix
 * goes to AddressLookup with a new LocationHandler, which writes the resulting address into
 * locationEdit. onViewCreated registers a provider-change receiver and onDestroyView unregisters
 * it and stops location updates, so the two must stay paired.
 */
package com.telsarix.obd;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telsarix.obd.db.ServiceLogDao;
import com.telsarix.obd.listener.ButtonListener;
import com.telsarix.obd.location.AddressLookup;
import com.telsarix.obd.location.LocationHelper;
import com.telsarix.obd.model.ServiceLog;
import com.telsarix.obd.ui.DatePickerFragment;
import com.telsarix.obd.ui.TimePickerFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, checked-change and location listener. Buttons, picker fields and
 * expense-row delete icons all route through onClick, and location fixes come back through
 * onLocationChanged.
 */
public class ServiceRecordFragment extends Fragment implements LocationListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView dateText, timeText;
    /**
     * Selected date and time. month is zero-based (0 = January), so it indexes monthNames
     * directly, and hour is on the 24-hour clock. They are set from the clock in onViewCreated and
     * overwritten by the picker listeners.
     */
    private int year;
    private int minute;
    private int hour;
    private int day;
    private int month;
    /**
     * Rows added by addExpenseRow are appended here, and collectExpensesJson reads them back
     * starting at child 2.
     */
    private TableLayout expensesTable;
    private ButtonListener serviceListener;
    private String[] monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Created in onViewCreated. onCheckedChanged, requestLocation and onDestroyView all call into
     * it, so none of them may run before the view is created.
     */
    LocationHelper locationProvider = null;
    ProvidersReceiver providerReceiver;
    EditText locationEdit;
    EditText stationEdit;
    EditText serviceEdit;
    EditText priceEdit;
    Spinner serviceSpinner;
    EditText descEdit;

    /**
     * Stores the picked date and shows it as day-shortMonth-year%2000 with a leading space. For
     * example, day 5, month index 2 and year 2017 give " 5-Mar-17"; saveRecord trims and parses
     * this text back.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            ServiceRecordFragment.this.dateText.setText(" " + String.valueOf(selectedDay) + "-" + monthNames[selectedMonth] + "-" + String.valueOf(selectedYear % 2000));
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
        }
    };

    /**
     * Shows the picked time on a 12-hour clock with AM/PM while storing the 24-hour hour. A
     * Calendar does the conversion: 13:05 gives HOUR 1 and PM, shown as " 01:05PM", while 0:30
     * gives HOUR 0, which is shown as "12", so " 12:30AM".
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

            String am_pm = "";

            Calendar datetime = Calendar.getInstance();
            datetime.set(Calendar.HOUR_OF_DAY, selectedHour);
            datetime.set(Calendar.MINUTE, selectedMinute);

            if (datetime.get(Calendar.AM_PM) == Calendar.AM)
                am_pm = "AM";
            else if (datetime.get(Calendar.AM_PM) == Calendar.PM)
                am_pm = "PM";
            int hr = datetime.get(Calendar.HOUR);
            String strHour = (hr == 0) ? "12" : hr < 10 ? "0" + hr : String.valueOf(hr);
            strHour += ":";
            strHour += selectedMinute < 10 ? "0" + selectedMinute : String.valueOf(selectedMinute);
            ServiceRecordFragment.this.timeText.setText(" " + strHour + am_pm);
            minute = selectedMinute;
            hour = selectedHour;
        }
    };

    /**
     * The receiver of onReset when close is pressed. It may stay null, and then close only hides
     * the keyboard.
     */
    public void setServiceListener(ButtonListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    /**
     * Offers to open the system location-source settings, and Cancel just dismisses. No location
     * is requested here; ProvidersReceiver does that when the provider state changes.
     */
    public void showLocationSettingsDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle("SETTINGS");

        alertDialogBuilder.setMessage("Enable Location Provider! Go to settings menu?");

        alertDialogBuilder.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(callGPSSettingIntent);
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.show();
    }

    /**
     * Only a change to checked does anything; unchecking does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (locationProvider.isGpsEnabled()) {
                requestLocation();
            } else {
                showLocationSettingsDialog();
            }
        }
    }

    /**
     * Appends a row of two disabled dark cells (name, price) plus a delete icon. Sizes in dip are
     * converted to pixels and truncated to int: at density 2.0 the 5dp margin is 10px, the 35dp
     * cell height 70px, the 2dp padding 4px and the 28dp icon 56px.
     */
    private void addExpenseRow(String serviceName, int servicePrice) {
        TableRow tableRow = new TableRow(getContext());
        Resources r = getResources();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, 0);
        tableRow.setLayoutParams(layoutParams);
        // Both cells share this one cellParams object, so they get the same height and right
        // margin.
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());
        cellParams.height = rowHeight;
        cellParams.setMargins(0, 0, margin, 0);

        // add service name
        EditText tv1f = new EditText(getContext());
        int pad3dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        tv1f.setText(serviceName);
        tv1f.setBackgroundColor(Color.parseColor("#272727"));
        tv1f.setLayoutParams(cellParams);
        tv1f.setTextColor(Color.WHITE);
        tv1f.setPadding(pad3dp, pad3dp, pad3dp, pad3dp);
        // Disabled, so the entry can't be edited in place; collectExpensesJson still reads its
        // text.
        tv1f.setEnabled(false);

        // add service price
        EditText tv2f = new EditText(getContext());
        tv2f.setText(String.valueOf(servicePrice));
        tv2f.setBackgroundColor(Color.parseColor("#272727"));
        tv2f.setTextColor(Color.WHITE);
        tv2f.setPadding(pad3dp, pad3dp, pad3dp, pad3dp);
        tv2f.setLayoutParams(cellParams);
        tv2f.setEnabled(false);

        tableRow.addView(tv1f);
        tableRow.addView(tv2f);

        // create remove expense row button
        TableRow.LayoutParams viewParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int rem_btn_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, r.getDisplayMetrics());
        viewParams.height = rem_btn_height;
        viewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // The icon has no id, so its click falls through onClick's switch to the default branch,
        // which removes this row.
        ImageView btnDel = new ImageView(getContext());
        btnDel.setImageResource(R.drawable.subtract);
        btnDel.setMaxHeight(rem_btn_height);
        btnDel.setAdjustViewBounds(true);
        btnDel.setLayoutParams(viewParams);
        btnDel.setOnClickListener(this);

        tableRow.addView(btnDel);

        // Passing layoutParams here applies the top margin that spaces the rows apart.
        expensesTable.addView(tableRow, layoutParams);

    }

    /**
     * Seeds the picker with the stored year/month/day; the picked value comes back through
     * dateSetListener.
     */
    private void showDatePicker() {
        // on dialog box open, it must show selected date.
        // hence 3 variable for that.
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        fragment.setArguments(args);
        fragment.setOnDateSetListener(dateSetListener);
        fragment.show(getFragmentManager(), "Date Picker");
    }

    /**
     * Works like showDatePicker for hour and minute, with timeSetListener receiving the result.
     */
    private void showTimePicker() {
        // on dialog box open, it must show selected time.
        TimePickerFragment fragment = new TimePickerFragment();
        Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        fragment.setArguments(args);
        fragment.setOnTimeSetListener(timeSetListener);
        fragment.show(getFragmentManager(), "Time Picker");
    }

    /**
     * Dispatches by view id. Any ImageView that matches none of the ids is treated as an
     * expense-row delete icon.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dateTxt: {
                showDatePicker();
                break;
            }
            case R.id.timeTxt: {
                showTimePicker();
                break;
            }
            case R.id.saveBtn: {
                // Hides the soft keyboard before saving; getView() must be non-null at this point.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                saveRecord();
                break;
            }
            case R.id.addImg: {
                // The checks run in order (empty name, empty price, non-digit price), and the
                // first failure sets an error on its field and adds no row. For example, "12.50"
                // fails the digit check, while "Oil" with "1200" adds a row and clears both
                // inputs.
                String name = serviceEdit.getText().toString();
                String price = priceEdit.getText().toString();
                if (name.isEmpty()) {
                    serviceEdit.setError("Please enter service item");
                    break;
                } else if (price.isEmpty()) {
                    priceEdit.setError("Please enter price");
                    break;
                } else if (!price.matches("[0-9]{1,9}")) {
                    // parseInt below takes only a whole number; nine digits always fit an int.
                    priceEdit.setError("Please enter a whole price");
                    break;
                }
                addExpenseRow(name, Integer.parseInt(price));
                serviceEdit.setText("");
                priceEdit.setText("");
                break;
            }
            case R.id.closeBtn: {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                // With no listener set, close only hides the keyboard.
                if (serviceListener != null)
                    serviceListener.onReset();
                break;
            }
            default: {
                if (view instanceof ImageView) {
                    // The icon's parent is the TableRow built in addExpenseRow, so removing it
                    // drops both cells and the icon together.
                    TableRow row = (TableRow) ((ImageView) view).getParent();
                    expensesTable.removeView(row);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_record, container, false);
    }

    /**
     * Wires up and seeds the form. locationProvider and expensesTable are set here before any
     * location or row code can use them, and the stored date/time fields are filled before either
     * picker can open.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        locationProvider = new LocationHelper(getContext());
        providerReceiver = new ProvidersReceiver();
        getActivity().registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // getting widget objects
        dateText = (TextView) view.findViewById(R.id.dateTxt);
        timeText = (TextView) view.findViewById(R.id.timeTxt);
        // A null key listener blocks typing in these fields; a click or gaining focus opens the
        // matching picker instead.
        dateText.setKeyListener(null);
        timeText.setKeyListener(null);
        ((ImageView) view.findViewById(R.id.addImg)).setOnClickListener(this);
        dateText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        dateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    showDatePicker();
                }
            }
        });
        timeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    showTimePicker();
                }
            }
        });
        expensesTable = (TableLayout) view.findViewById(R.id.expenses_table);

        // get the current date
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        // set current date into textView
        dateText.setText(" " + String.valueOf(day) + "-" + monthNames[month] + "-" + String.valueOf(year % 2000));

        // get the current time
        String am_pm = "";
        if (calendar.get(Calendar.AM_PM) == Calendar.AM)
            am_pm = "AM";
        else if (calendar.get(Calendar.AM_PM) == Calendar.PM)
            am_pm = "PM";

        // Uses the same 12-hour formatting as timeSetListener: HOUR 0 shows as 12 and single
        // digits get a leading zero.
        int hr = calendar.get(Calendar.HOUR);
        String strHour = (hr == 0) ? "12" : hr < 10 ? "0" + hr : String.valueOf(hr);
        strHour += ":";
        strHour += minute < 10 ? "0" + minute : String.valueOf(minute);
        // Display Selected time in textbox
        timeText.setText(" " + strHour + am_pm);

        Spinner spinner = (Spinner) view.findViewById(R.id.service_type);
        String[] s = getActivity().getResources().getStringArray(R.array.service_val);
        // saveRecord stores the selected item's position in this array as the service type, and
        // ServiceViewFragment maps positions 0 and 1 back to labels.
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, s));

        descEdit = (EditText) view.findViewById(R.id.descTxt);
        stationEdit = (EditText) view.findViewById(R.id.stationTxt);
        serviceEdit = (EditText) view.findViewById(R.id.serviceTxt);
        priceEdit = (EditText) view.findViewById(R.id.priceTxt);
        // This is the same view as spinner above, kept in a field for saveRecord.
        serviceSpinner = (Spinner) view.findViewById(R.id.service_type);
        locationEdit = (EditText) view.findViewById(R.id.locationTxt);
        ((Button) view.findViewById(R.id.closeBtn)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.saveBtn)).setOnClickListener(this);

        // At start, either requests a location right away or, if GPS is off, shows the settings
        // prompt.
        if (locationProvider.isGpsEnabled()) {
            requestLocation();
        } else {
            showLocationSettingsDialog();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds a JSON array of {service, price} objects with both values as strings; one row "Oil",
     * 1200 gives [{"service":"Oil","price":"1200"}]. Children 0 and 1 of the table are skipped.
     * Each child from index 2 on must be a TableRow whose first two children are EditTexts, as
     * addExpenseRow builds them. With no added rows the result is "[]".
     */
    private String collectExpensesJson() {
        int rowCount = expensesTable.getChildCount();
        JSONArray jsonArray = new JSONArray();
        for (int i = 2; i < rowCount; i++) {
            TableRow row = (TableRow) expensesTable.getChildAt(i);
            JSONObject jsonObj = new JSONObject();
            EditText txtSerice = (EditText) row.getChildAt(0);
            EditText txtPrice = (EditText) row.getChildAt(1);
            // A failed put only logs the error; the object is still appended, possibly without
            // that key.
            try {
                jsonObj.put("service", txtSerice.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObj.put("price", txtPrice.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Opens a DAO, fills a ServiceLog from the form and inserts it. The success toast appears only
     * when insert returns an id above 0, and close runs after either outcome as long as no earlier
     * call throws.
     */
    private void saveRecord() {
        ServiceLogDao logDao = new ServiceLogDao(getContext());
        logDao.open();
        ServiceLog log = new ServiceLog();
        log.setServiceType(serviceSpinner.getSelectedItemPosition());
        log.setStationName(stationEdit.getText().toString());
        log.setLocation(locationEdit.getText().toString());
        // "MMMM" also accepts the short names, such as "Mar", when parsing. If parsing fails, the
        // date is left unset and the record is still saved. The names are English, as monthNames
        // writes them, whatever the device's language.
        SimpleDateFormat f = new SimpleDateFormat("dd-MMMM-yy", Locale.ENGLISH);
        try {
            // trim removes the leading space that the displayed date carries.
            Date d = f.parse(dateText.getText().toString().trim());
            log.setDate(d.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The time is saved as its shown 12-hour text, such as "01:05PM", not as numbers.
        log.setTime(timeText.getText().toString().trim());
        log.setDescription(descEdit.getText().toString());
        log.setServices(collectExpensesJson());
        long id = logDao.insert(log);
        if (id > 0)
            Toast.makeText(getContext(), "Data Saved successfully", Toast.LENGTH_LONG).show();
        logDao.close();
    }

    /**
     * Undoes the location setup from onViewCreated: stops updates to this listener and unregisters
     * the receiver registered there.
     */
    @Override
    public void onDestroyView() {
        locationProvider.stopUpdates(this);
        getActivity().unregisterReceiver(providerReceiver);
        super.onDestroyView();
    }

    /**
     * Each new fix starts a fresh address lookup, whose result reaches locationEdit through a new
     * LocationHandler.
     */
    @Override
    public void onLocationChanged(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        new AddressLookup().getAddressFromLocation(latitude, longitude, getContext(), new LocationHandler());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * If coarse location is not yet granted, asks for coarse and fine location under request code
     * 1, then asks LocationHelper for a GPS location either way. When a Location comes back at
     * once, its address is looked up here. This fragment is also passed in as the
     * LocationListener, so fixes delivered to it go through onLocationChanged.
     */
    void requestLocation() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }

        Location loc = locationProvider.requestLocation(LocationManager.GPS_PROVIDER, getActivity(), this);
        if (loc != null) {
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();
            new AddressLookup().getAddressFromLocation(lat, lon, getContext(), new LocationHandler());
        }

    }

    /**
     * Acts only when the first result, the coarse-location entry from requestLocation, is granted,
     * and then repeats the location request and lookup. Any request code is handled the same way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Location loc = locationProvider.requestLocation(LocationManager.GPS_PROVIDER, getActivity(), this);
            if (loc != null) {
                double lat = loc.getLatitude();
                double lon = loc.getLongitude();
                new AddressLookup().getAddressFromLocation(lat, lon, getContext(), new LocationHandler());
            }
        }
    }

    /**
     * A Handler created with no Looper runs on the thread that built it, here the one calling
     * requestLocation or onLocationChanged. what == 1 carries the address under the "address" key.
     * Any other code writes null, which clears the location field.
     */
    private class LocationHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            String locationAddress = null;
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    locationAddress = bundle.getString("address");
                    break;
                default:
                    locationAddress = null;
            }
            // Update location in location text box
            locationEdit.setText(locationAddress);
        }
    }

    /**
     * Registered in onViewCreated for PROVIDERS_CHANGED_ACTION. Every provider change, whether
     * enabling or disabling, calls requestLocation again.
     */
    public class ProvidersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                requestLocation();
            }
        }

    }

}
