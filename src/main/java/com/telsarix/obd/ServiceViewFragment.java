/*
 * Shows one saved service record read-only. onViewCreated loads the ServiceLog whose id comes from
 * the "serviceId" argument, fills four labelled rows and the time and date, then rebuilds the
 * expense table from the JSON that ServiceRecordFragment saved. The DAO is opened and closed
 * around that single lookup, and everything after it works on the loaded object.
 */
package com.telsarix.obd;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telsarix.obd.db.ServiceLogDao;
import com.telsarix.obd.model.ServiceLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceViewFragment extends Fragment {

    /**
     * Parallel arrays: the row at rowResIds[i] gets the label labelResIds[i]. The same index picks
     * which record field fills its detail, so both arrays must keep the same order and length.
     */
    static int[] rowResIds = new int[]{R.id.layout_service_type, R.id.layout_station_name, R.id.layout_loc, R.id.layout_desc};
    static int[] labelResIds = new int[]{R.string.service_type, R.string.station_name, R.string.location, R.string.description};

    /**
     * Uses the same cell layout as ServiceRecordFragment's expense rows, but with no delete icon
     * and 5dp padding. The price arrives as the saved string.
     */
    private void addRow(String serviceName, String servicePrice, TableLayout expensesTable) {
        TableRow tableRow = new TableRow(getContext());
        Resources r = getResources();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, 0);
        tableRow.setLayoutParams(layoutParams);
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());
        cellParams.height = rowHeight;
        cellParams.setMargins(0, 0, margin, 0);

        // add service name
        EditText tv1f = new EditText(getContext());
        int pad3dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        tv1f.setText(serviceName);
        tv1f.setBackgroundColor(Color.parseColor("#272727"));
        tv1f.setLayoutParams(cellParams);
        tv1f.setTextColor(Color.WHITE);
        tv1f.setPadding(pad3dp, pad3dp, pad3dp, pad3dp);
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

        expensesTable.addView(tableRow, layoutParams);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getArguments() must be non-null; a missing "serviceId" falls back to 0.
        Bundle bundle = getArguments();
        int id = bundle.getInt("serviceId", 0);
        ServiceLogDao dao = new ServiceLogDao(getActivity());
        dao.open();
        ServiceLog recordLog = dao.findOne("id = " + id, null);
        dao.close();
        int index = 0;
        for (int rowId : rowResIds) {
            View view1 = view.findViewById(rowId);
            TextView header = (TextView) view1.findViewById(R.id.txtHeader);
            TextView detail = (TextView) view1.findViewById(R.id.txtDetail);
            // index follows rowResIds: 0 is service type, 1 station, 2 location and 3 description.
            switch (index) {
                case 0: {
                    // Types 0 and 1 map to the general-service and refuel labels; any other value
                    // leaves the detail text as the layout set it.
                    switch (recordLog.getServiceType()) {
                        case 0: {
                            detail.setText(getText(R.string.gen_serv));
                            break;
                        }
                        case 1: {
                            detail.setText(getText(R.string.re_fuel));
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    detail.setText(recordLog.getStationName());
                    break;
                }
                case 2: {
                    detail.setText(recordLog.getLocation());
                    break;
                }
                case 3: {
                    detail.setText(recordLog.getDescription());
                    break;
                }
            }
            header.setText(getResources().getText(labelResIds[index]));
            index++;
        }

        TextView timeText = (TextView) view.findViewById(R.id.txtTime);
        timeText.setText(recordLog.getTime());
        // The month name follows the device's default locale. getDate() is read as epoch
        // milliseconds, since saveRecord stores Date.getTime().
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        TextView dateText = (TextView) view.findViewById(R.id.txtDate);
        String dateString = formatter.format(new Date(recordLog.getDate()));
        dateText.setText(dateString);
        // Any JSON error ends the loop but keeps the rows already added. If the third object lacks
        // "price", for example, two rows stay and the rest are skipped.
        try {
            TableLayout expensesTable = (TableLayout) view.findViewById(R.id.expenses_table);
            JSONArray jsonArray = new JSONArray(recordLog.getServices());
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                addRow(jsonObject.getString("service"), jsonObject.getString("price"), expensesTable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewCreated(view, savedInstanceState);
    }
}
