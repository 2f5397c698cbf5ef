/*
 * Loads every saved service record from the database, newest first, and lists each one as its date
 * and service type over its station name. The records list is kept in the same order as the rows,
 * so a tap's position picks the matching record. Its id is stored in clickedId, and the listener,
 * if one is set, is told to show the record view.
 */
package com.telsarix.obd;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telsarix.obd.db.ServiceLogDao;
import com.telsarix.obd.listener.ButtonListener;
import com.telsarix.obd.model.ServiceLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The saved service records, newest first; a tap opens the record in ServiceViewFragment.
 */
public class ServiceHistoryFragment extends ListFragment {

    /**
     * The id of the record last tapped; NavHomeActivity passes it to ServiceViewFragment.
     */
    public static int clickedId;
    private ButtonListener listener;
    private ArrayList<ServiceLog> records;

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ServiceLogDao dao = new ServiceLogDao(getContext());
        dao.open();
        // Newest date first; records on the same date are ordered by id, highest first.
        records = dao.findAll(null, "date DESC, id DESC");
        dao.close();
        ArrayList<String> rows = new ArrayList<>();
        // findAll gives null rather than an empty list when there are no records.
        if (records != null) {
            // Each record's service type is used as an index into this array, so it must lie
            // within the array's bounds.
            String[] types = getResources().getStringArray(R.array.service_val);
            // Formats as a two-digit day, abbreviated month and four-digit year.
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
            for (ServiceLog log : records) {
                rows.add(formatter.format(new Date(log.getDate())) + "  " + types[log.getServiceType()]
                        + "\n" + log.getStationName());
            }
        }
        // Shown by ListFragment when the adapter has no rows.
        setEmptyText(getString(R.string.no_service_records));
        setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // Rows were built one per record in order, so position indexes records directly.
        clickedId = records.get(position).getId();
        if (listener != null) {
            listener.onValueChanged(R.layout.fragment_service_view);
        }
    }
}
