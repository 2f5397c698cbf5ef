/*
 * Lists the vehicle's trouble codes once the first successful PID 0x01 response arrives. onResult
 * tests the high bit of that response's first byte. If it is set, a LoadDtcTask reads the current,
 * pending and permanent codes off the main thread, looks each up in DtcDatabase for a description,
 * and hands the list to showDtcs, which builds a DtcAdapter. The clear button asks for
 * confirmation, then clears the codes through DiagnosticReader and empties the shown list. The
 * requested flag limits loading to once per view; onDestroyView resets it and cancels a running
 * load.
 */
package com.telsarix.obd;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telsarix.obd.connection.ObdConnection;
import com.telsarix.obd.db.DtcDatabase;
import com.telsarix.obd.model.Dtc;
import com.telsarix.obd.protocol.DiagnosticReader;

import java.util.ArrayList;

/**
 * A fragment listing the current, pending and permanent trouble codes.
 */
public class DtcFragment extends BaseObdFragment implements View.OnClickListener {
    /**
     * Read from the column-count argument in onCreate; 1 or less gives a linear list, more gives a
     * grid with that many columns.
     */
    private int columnCount = 1;
    private RecyclerView dtcList;
    private TextView noDtcMsg;
    /**
     * Set on the first handled PID 0x01 result so later results for that PID don't start the load
     * again.
     */
    private boolean requested = false;
    private LoadDtcTask loadTask;

    public DtcFragment() {
    }


    private void showDtcs(ArrayList<Dtc> dtcs) {
        if (columnCount <= 1) {
            dtcList.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            dtcList.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
        }
        dtcList.setAdapter(new DtcAdapter(dtcs));
        // The no-codes message is only made visible here, never hidden; a null list comes from a
        // load without a connection.
        if (dtcs == null || dtcs.isEmpty()) {
            noDtcMsg.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResult(int mode, int pid, int[] data, int status) {
        // Only status 0 results are handled, so a failed read leaves requested false and a later
        // response can still start the load.
        if (status == 0 && pid == 0x01 && ! requested) {
            requested = true;
            stopTask();
            // Tests the top bit of the first data byte: 0x83 >> 7 is 1 and starts the load, 0x03
            // >> 7 is 0 and shows the no-codes message.
            if (data[0] >> 7 == 1) {
                Log.i(this.getClass().getSimpleName(),"Dtc available");
                // An earlier task is cancelled before a new one replaces it, so its result never
                // reaches showDtcs; onCancelled dismisses its dialog.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadDtcTask(getContext());
                loadTask.execute();
            } else {
                Log.i(this.getClass().getSimpleName(),"Dtc not available");
                noDtcMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int[] getPids() {
        return new int[]{0x01};
    }

    @Override
    public String[] getExtraCommands() {
        return null;
    }

    @Override
    public int getStatus() {
        return 3;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clearBtn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog can't be dismissed with back or an outside tap, so the user must choose
            // Yes or No.
            final AlertDialog b = builder.create();
            b.setCancelable(false);
            b.setTitle(R.string.app_name);
            b.setMessage(getResources().getString(R.string.dtc_warning));
            b.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    // The clear is issued to the vehicle first; the shown list is then emptied
                    // without reading the codes again.
                    DiagnosticReader.clearDtcs();
                    DtcAdapter adapter = (DtcAdapter) dtcList.getAdapter();
                    if (adapter != null) {
                        // This empties the same list the adapter was built with, and
                        // notifyDataSetChanged makes the RecyclerView drop the rows.
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        dtcList.invalidate();
                    }
                    noDtcMsg.setVisibility(View.VISIBLE);
                }
            });
            b.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {

                }
            });
            b.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is missing, which still selects the linear
            // layout.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dtc_list, container, false);

        dtcList = (RecyclerView) view.findViewById(R.id.list);
        Button btn = (Button) view.findViewById(R.id.clearBtn);
        btn.setOnClickListener(this);
        noDtcMsg = (TextView) view.findViewById(R.id.no_dtc_msg);
        return view;
    }


    @Override
    public void onDestroyView() {
        // Reset so a recreated view loads the codes again on the next PID 0x01 result.
        requested = false;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();


    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Shows a progress dialog in onPreExecute and reads and resolves the codes in doInBackground.
     * On the main thread, onPostExecute then dismisses the dialog and calls showDtcs.
     */
    private class LoadDtcTask extends AsyncTask<Void, Void, ArrayList<Dtc>> {
        private Context context;
        ProgressDialog progress = null;

        LoadDtcTask(Context context) {
            this.context = context;
            progress = new ProgressDialog(context);
        }

        protected ArrayList<Dtc> loadDtcs(Void... params) {
            ArrayList<Dtc> dtcs = null;
            // Without a connection instance no reads happen and null is returned, which showDtcs
            // treats like an empty list.
            if (ObdConnection.getInstance() != null) {
                // Codes read with argument 3 are colored as current, 7 as pending and 10 as
                // permanent below, and the list is built in that order: current, pending,
                // permanent.
                String[] originalDtcs = DiagnosticReader.readDtcs(3);
                String[] permanentDtc = DiagnosticReader.readDtcs(10);
                String[] pendingDtc = DiagnosticReader.readDtcs(7);
                DtcDatabase db = new DtcDatabase(context);
                db.open();
                dtcs = new ArrayList();
                if (originalDtcs != null) {
                    for (String dtcStr : originalDtcs) {
                        Dtc dtc = db.findOne("code = ?", new String[]{dtcStr});
                        if (dtc == null) {
                            dtc = new Dtc();
                            dtc.setCode(dtcStr);
                            // A code missing from the database is still listed, with "NA" as its
                            // description.
                            dtc.setDescription("NA");
                        }
                        // The status field stores a color resource id, which DtcAdapter turns into
                        // the row's background.
                        dtc.setStatus(R.color.current_dtc);
                        dtcs.add(dtc);
                    }
                }
                if (pendingDtc != null) {
                    for (String dtcStr : pendingDtc) {
                        Dtc dtc = db.findOne("code = ?", new String[]{dtcStr});
                        if (dtc == null) {
                            dtc = new Dtc();
                            dtc.setCode(dtcStr);
                            dtc.setDescription("NA");
                        }
                        dtc.setStatus(R.color.pending_dtc);
                        dtcs.add(dtc);
                    }
                }
                if (permanentDtc != null) {
                    for (String dtcStr : permanentDtc) {
                        Dtc dtc = db.findOne("code = ?", new String[]{dtcStr});
                        if (dtc == null) {
                            dtc = new Dtc();
                            dtc.setCode(dtcStr);
                            dtc.setDescription("NA");
                        }
                        dtc.setStatus(R.color.permanent_dtc);
                        dtcs.add(dtc);
                    }
                }
                db.close();
            }
            return dtcs;
        }

        protected void showResult(ArrayList<Dtc> dtcs) {

            progress.dismiss();
            showDtcs(dtcs);

        }


        @Override
        protected ArrayList<Dtc> doInBackground(Void... params) {
            return loadDtcs(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Dtc> result) {
            showResult(result);

        }

        /**
         * A cancelled task skips onPostExecute, so its progress dialog is dismissed here.
         */
        @Override
        protected void onCancelled(ArrayList<Dtc> result) {
            progress.dismiss();
        }


        @Override
        protected void onPreExecute() {
            progress.setMessage(getString(R.string.dtc_loading));
            progress.show();
            super.onPreExecute();
        }
    }


}
