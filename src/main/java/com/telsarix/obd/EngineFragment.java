/*
 * Shows live engine values from OBD PID responses in text views and progress bars. onCreateView
 * sizes three row layouts from the screen width and binds their child views through bindRow,
 * filling valueViews and progressBars by a running index shared across the rows. Each successful
 * result goes to updateValue, which decodes the bytes with PidDecoder and mostly updates a view
 * only when the value differs from the last one shown. onViewCreated resets those last values so a
 * new view is filled on the first response.
 */
package com.telsarix.obd;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsarix.obd.ui.GaugeView;

public class EngineFragment extends BaseObdFragment {


    /**
     * Indexed by the order in which bindRow meets value views across the rows; updateValue writes
     * text to slots 0 to 4 and 6.
     */
    private TextView[] valueViews = new TextView[8];
    private ProgressBar[] progressBars = new ProgressBar[3];
    private double lastMaf;
    private double lastMap;
    private int lastThrottle;
    private int lastCoolantTemp;
    private int lastCount;
    private int lastRuntime;

    public EngineFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResult(int mode, int pid, int[] data, int status) {
        if (status == 0) updateValue(pid, data);
    }

    @Override
    public int[] getPids() {
        int[] pids = new int[8];
        storeIfAllowed(pids, 0, 0x04);
        storeIfAllowed(pids, 1, 0x05);
        storeIfAllowed(pids, 2, 0x10);
        storeIfAllowed(pids, 3, 0x0B);
        storeIfAllowed(pids, 4, 0x1F);
        storeIfAllowed(pids, 5, 0x11);
        storeIfAllowed(pids, 6, 0x5C);
        storeIfAllowed(pids, 6, 0x5C);
        return pids;
    }

    /**
     * Walks the children of one row layout, labelling each with names[i] and ms[i] and storing its
     * value view and progress bar at slot i. It returns the next free index so the following row
     * continues the numbering. Slots from 3 on get smaller label and value text.
     */
    private int bindRow(LinearLayout fuelLayout, String[] names, String[] ms, int i) {
        int j = 0;
        for (int n = fuelLayout.getChildCount(); j < n; j++) {
            View v = fuelLayout.getChildAt(j);
            if (v == null) continue;
            TextView txtView;
            ProgressBar p;
            txtView = (TextView) v.findViewById(R.id.paramTv);
            if (txtView != null) {
                txtView.setText(names[i]);
            }
            txtView = (TextView) v.findViewById(R.id.lblTxt);
            if (txtView != null) {
                txtView.setText(ms[i]);
                if (i > 2) {
                    txtView.setTextSize(14);
                }
            }
            txtView = (TextView) v.findViewById(R.id.valTxt);
            if (txtView != null) {
                valueViews[i] = txtView;
                if (i > 2) {
                    txtView.setTextSize(18);
                }
            }
            p = (ProgressBar) v.findViewById(R.id.progressBar);
            if (p != null) {
                progressBars[i] = p;
                // Slot 0 is coolant temperature; its bar gets a maximum of 280 because updateValue
                // passes the raw byte, which is the temperature plus 40.
                if (i == 0) {
                    GaugeView gaugeView = (GaugeView) v.findViewById(R.id.gauge);
                    gaugeView.setStartingVal(-1);
                    gaugeView.setNoOfDivision(7);
                    gaugeView.invalidate();
                    p.setMax(280);
                    txtView = (TextView) v.findViewById(R.id.factor);
                    txtView.setText("x40");
                }

            }

            i++;
        }
        return i;
    }

    @Override
    public String[] getExtraCommands() {
        return null;
    }

    @Override
    public int getStatus() {
        return 2;
    }

    private void updateValue(int pid, int[] values) {


        // Any exception, such as from a data array shorter than the PID needs or a slot with no
        // bound view, is printed and dropped so later updates still run.
        try {
            switch (pid) {
                case 0x05: // coolant temperature
                    // The byte carries a 40 degree offset, so 0x7B (123) shows 83 °C.
                    int c = values[0] - 40;
                    if (lastCoolantTemp != c) {
                        valueViews[0].setText(String.valueOf(c));
                        progressBars[0].setProgress(values[0]);
                        lastCoolantTemp = c;
                    }
                    break;
                case 0x11: // throttle position
                    // readPercentByte scales 0-255 to 0-100, so 128 gives 50.2, which is shown and
                    // stored as 50.
                    double t = PidDecoder.readPercentByte(values);
                    if (lastThrottle != t) {
                        valueViews[6].setText(String.valueOf(Math.round(t)));
                        lastThrottle = (int) Math.round(t);
                    }
                    break;
                case 0x1F: // engine runtime
                    // Two bytes form one count: 0x01 and 0x2C give 256 + 44 = 300.
                    int d = PidDecoder.readWord(values);
                    if (lastRuntime != d) {
                        valueViews[3].setText(HexUtils.formatDuration(d));
                        lastRuntime = d;
                    }
                    break;
                case 0x0B: // intake manifold pressure
                    // The raw byte is shown as the kPa value and is used directly as the progress.
                    if (lastMap != values[0]) {
                        lastMap = values[0];
                        valueViews[2].setText(String.valueOf(values[0]));
                        progressBars[2].setProgress(values[0]);
                    }
                    break;
                case 0x04: // engine load
                    // Engine load has no cached value, so it is redrawn on every response with one
                    // decimal: 204 shows 80.0.
                    double v = PidDecoder.readPercentByte(values);
                    valueViews[4].setText(String.format("%.1f", v));
                    break;
                case 0x10: // mass air flow
                    // For example, 0x04 and 0xD2 combine to 1234, which decodeMaf turns into
                    // 12.34.
                    double maf = PidDecoder.decodeMaf(values);
                    if (lastMaf != maf) {
                        valueViews[1].setText(String.valueOf(Math.round(maf)));
                        lastMaf = maf;
                        // The progress bar takes the truncated value, so 12.34 becomes 12.
                        progressBars[1].setProgress((int) maf);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_engine, container, false);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        Resources r = getResources();
        // 20 dp in pixels, used as the outer margin and inside the row sizes.
        int px20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        width = width - px20; // margin
        int columnWidth = ((width - px20) / 3);
        // On a 1080 px wide screen at density 3, px20 is 60, width is 1020, columnWidth is (1020 -
        // 60) / 3 = 320 and vh is 240 + 210 + 30 + 15 = 495.
        int vh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, r.getDisplayMetrics()) + 210 + px20 / 2 + px20 / 4;
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.engine_val_layout);
        ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
        params.height = vh;
        relativeLayout.setLayoutParams(params);
        LinearLayout firstLayout = (LinearLayout) view.findViewById(R.id.first_row);
        params = firstLayout.getLayoutParams();
        params.width = width;
        // Half the panel height, 247 in that example.
        params.height = vh / 2;

        LinearLayout secondLayout = (LinearLayout) view.findViewById(R.id.second_row);
        ViewGroup.LayoutParams pm2 = secondLayout.getLayoutParams();
        // Two columns plus margins: 60 + 640 + 20 = 720 in the example, with height 495 / 2 - 10 =
        // 237.
        pm2.width = px20 + columnWidth * 2 + 20; // margin
        pm2.height = vh / 2 - 10;
        firstLayout.setLayoutParams(params);
        secondLayout.setLayoutParams(pm2);

        String[] names = new String[]{"Coolant Temp", "MAF", "MAP"};
        String[] ms = new String[]{"\u00b0C", "G/H", "KPa", "Runtime", "Load", "Oil Temp", "Throttle Position", "O2 Sensor Volt"};
        // The fuel block binds first from slot 0, then the first and second rows continue from the
        // index each call returns.
        int i = bindRow((LinearLayout) view.findViewById(R.id.included_fuel_val_layout), names, ms, 0);
        i = bindRow(firstLayout, names, ms, i);
        bindRow(secondLayout, names, ms, i);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Zeroed so the change checks in updateValue don't skip values that match those shown in
        // an earlier view.
        lastCoolantTemp = 0;
        lastMaf = 0;
        lastMap = 0;
        lastCount = 0;
        lastThrottle = 0;
        lastRuntime = 0;
        super.onViewCreated(view, savedInstanceState);
    }

}
