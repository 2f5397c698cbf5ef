/*
 * Shows live fuel readings from OBD responses. onCreateView numbers the label rows across three
 * layouts with bindRows and keeps their value TextViews and progress bars in valueViews and
 * barViews. getPids picks which PIDs to request from the supported list. onResult decodes each
 * response into fields and writes changed values into those views by fixed index. Economy samples
 * come from the MAF branch or, without MAF, from speed, rpm, intake temperature, lambda and
 * manifold pressure combined in PidDecoder, and updateAverageMpg keeps their running mean. getPids
 * also sets usesFlowSensor, which decides whether the MAF branch writes the flow row.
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

import java.util.ArrayList;

public class FuelFragment extends BaseObdFragment {

    /**
     * Filled by bindRows in row order: index 0 level, 1 flow, 2 pressure, 3 average MPG, 4 instant
     * MPG, 5 FRP, matching the writes in onResult.
     */
    private TextView[] valueViews = new TextView[8];
    /**
     * Only rows at running indexes 0 to 2 can hold a progress bar, since bindRows stores each bar
     * it finds at the row's index.
     */
    private ProgressBar[] barViews = new ProgressBar[3];
    private int speed;
    /**
     * lambda starts at -1, a value the 0x44 decoding never produces, so the 0x0B branch can tell
     * it hasn't arrived yet.
     */
    private double rpm, lambda = -1;
    private double level;
    // to store the flow value in litr/hour
    private double flow, totalMpg;
    /**
     * -50 lies below the lowest decoded intake temperature (0 - 40 = -40), so it marks that no
     * 0x0F response has been stored.
     */
    private int intakeTemp = -50;
    private int counter, manifoldPressure;
    /**
     * Number of samples summed in totalMpg; updateAverageMpg divides by it.
     */
    private int sampleCount;

    /**
     * Set by getPids when the vehicle lists PID 0x5E and never set back to false here; while true
     * the 0x10 branch leaves the flow row to the 0x5E branch.
     */
    private boolean usesFlowSensor = false;

    /**
     * Binds one layout's child rows to consecutive label indexes starting at i, storing each row's
     * value view and progress bar at that index.
     */
    private int bindRows(LinearLayout layout, String[] gaugeNames, String[] gaugeUnits, int i) {
        int childCount = layout.getChildCount();
        for (int j = 0; j < childCount; j++) {
            View rowView = layout.getChildAt(j);
            // Null children are skipped without using up an index.
            if (rowView != null) {
                TextView paramTxt = (TextView) rowView.findViewById(R.id.paramTv);
                if (paramTxt != null)
                    paramTxt.setText(gaugeNames[i]);
                TextView lblTxt = (TextView) rowView.findViewById(R.id.lblTxt);
                if (lblTxt != null) {
                    lblTxt.setText(gaugeUnits[i]);
                    // Rows after the first three, average MPG onward, get smaller text.
                    if (i > 2)
                        lblTxt.setTextSize(14);
                }
                TextView valTxt = (TextView) rowView.findViewById(R.id.valTxt);
                if (valTxt != null) {
                    valueViews[i] = valTxt;
                    if (i > 2)
                        valTxt.setTextSize(18);
                }
                ProgressBar progress = (ProgressBar) rowView.findViewById(R.id.progressBar);
                if (progress != null) {
                    barViews[i] = progress;
                    // Only the level row's gauge is set up: four divisions, a 0 to 100 bar
                    // matching the percent written by the 0x2F branch, and an x25 scale label.
                    if (i == 0) {
                        GaugeView gauge = (GaugeView) rowView.findViewById(R.id.gauge);
                        gauge.setNoOfDivision(4);
                        gauge.invalidate();
                        progress.setMax(100);
                        TextView factor = (TextView) rowView.findViewById(R.id.factor);
                        factor.setText("x25");
                    }
                }
                // The index advances once per non-null child even if the row has none of the
                // expected views, so the label order follows child order.
                i++;
            }
        }
        // Returned so the next layout continues numbering where this one stopped.
        return i;
    }
    @Override
    public void onResult(int mode, int pid, int[] data, int status) {
        // Responses with a non-zero status are ignored entirely.
        if (status == 0) {
            switch (pid) {
                case 0x0D:
                    try {
                        if (speed != data[0])
                            speed = data[0];
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                case 0x0B:
                    try {
                        manifoldPressure = data[0];
                        // Economy is computed only once both lambda and intake temperature have
                        // arrived; rpm and speed stay 0 until their own PIDs respond.
                        if (lambda != -1 && intakeTemp != -50) {
                            double cmpg = PidDecoder.fuelEconomy(rpm, intakeTemp, speed, lambda, manifoldPressure);
                            updateAverageMpg(cmpg);
                        }
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                case 0x0F:
                    try {
                        intakeTemp = data[0] - 40;
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                case 0x2F:
                    try {
                        // One byte scaled to percent, e.g. 128 * 100 / 255 = 50.2, shown as 50.2
                        // with the bar at 50.
                        float value = data[0] * 100 / 255f;
                        if (level != value) {
                            level = value;
                            valueViews[0].setText(String.format("%.1f", value));
                            barViews[0].setProgress((int) value);
                        }
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                case 0x5E: {
                    try {
                        // Two bytes as a 16-bit value times 0.05, e.g. 0x01, 0x2C gives 300 * 0.05
                        // = 15.00.
                        float value = ((data[0] * 256) + data[1]) * 0.05f;
                        if (flow != value) {
                            flow = value;
                            valueViews[1].setText(String.format("%.2f", value));
                            barViews[1].setProgress((int) value);
                        }
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                }
                case 0x10:
                    try {
                        float fFlow;
                        double decodedData = PidDecoder.decodeMaf(data);
                        // Computed before the flow check, e.g. speed 50 and a decoded MAF of 10
                        // give 38.59; a MAF of 0 gives infinity or NaN, which updateAverageMpg
                        // drops.
                        double _net = (speed * 7.718) / decodedData;
                        // Without 0x5E, flow is estimated from MAF: the decoded value times
                        // 0.0805, then times 3.78541 into litersPerHour.
                        if (!usesFlowSensor) {
                            fFlow = (float) decodedData * 0.0805f;
                            float litersPerHour = fFlow * 3.78541f;
                            if (flow != litersPerHour) {
                                flow = litersPerHour;
                                valueViews[1].setText(String.format("%.1f", litersPerHour));
                                barViews[1].setProgress((int) litersPerHour);
                            } else
                                return;
                        }
                        updateAverageMpg(_net);

                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                case 0x22:
                    try {
                        // e.g. bytes 0x03, 0xE8 give 1000, shown as 79.00 in the FRP row.
                        double interMedValue = ((data[0] * 256) + data[1]);
                        double value = 0.079 * interMedValue;
                        valueViews[5].setText(String.format("%.2f", value));
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                case 0x0A:
                    try {
                        // One byte times 3, e.g. 100 shows 300 in the pressure row.
                        double value = (data[0] * 3);
                        if (level != value) {
                            level = value;
                            valueViews[2].setText(String.valueOf((int) value));
                            barViews[2].setProgress((int) value);
                        }
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                case 0x0C:
                    try {
                        // Stored only for the 0x0B economy calculation; nothing is shown.
                        rpm = PidDecoder.decodeRpm(data);
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
                case 0x44:
                    // Two bytes times 3.05e-05, e.g. 32768 gives about 1.0; kept for the 0x0B
                    // branch.
                    try {
                        // commanded equivalence ratio
                        lambda = ((data[0] * 256) + data[1]) * 3.05e-05;
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Adds one finite sample to the running total, shows it as instant MPG and the mean as
     * average, e.g. samples 20 and 30 give 25.0.
     */
    private void updateAverageMpg(double cmpg) {
        // A zero air flow or rpm (engine off, ignition on) gives an infinite or undefined sample,
        // which is left out.
        if (Double.isInfinite(cmpg) || Double.isNaN(cmpg)) return;
        totalMpg += cmpg;
        sampleCount++;
        valueViews[4].setText(String.format("%.1f", cmpg));
        // Neither sum can exceed its type's maximum, so this reset never runs.
        if (totalMpg > Double.MAX_VALUE || sampleCount > Integer.MAX_VALUE) {
            totalMpg = cmpg;
            sampleCount = 1;
        }
        double avgMpg = totalMpg / sampleCount;
        valueViews[3].setText(String.format("%.1f", avgMpg));
    }

    @Override
    public int[] getPids() {
        // Ten slots hold at most nine PIDs (speed, the four speed-density PIDs, 0x5E, then three
        // fixed ones), so unused trailing slots stay 0.
        byte pidLength = 10;
        final int[] pids = new int[pidLength];
        byte index = 0;
        ArrayList<Integer> pidList = HexUtils.getSupportedPids();
        storeIfAllowed(pids, index++, 0x0D);
        // With no supported list, only speed and the three fixed PIDs are requested and
        // usesFlowSensor stays as it was.
        if (pidList != null) {
            // MAF takes precedence; 0x0C, 0x0F, 0x44 and 0x0B are requested only without 0x10,
            // since the 0x0B branch needs rpm, intake temperature and lambda to compute economy.
            if (pidList.contains(0x10)) {
                // index is already 1 here, after 0x0D.
                index = 1;
                storeIfAllowed(pids, index++, 0x10);
            } else if (pidList.contains(0x0B)) {
                storeIfAllowed(pids, index++, 0x0C);
                storeIfAllowed(pids, index++, 0x0F);
                storeIfAllowed(pids, index++, 0x44);
                storeIfAllowed(pids, index++, 0x0B);
            }
            if (pidList.contains(0x5E)) {
                storeIfAllowed(pids, index++, 0x5E);
                usesFlowSensor = true;
            }
        }
        storeIfAllowed(pids, index++, 0x0A);
        storeIfAllowed(pids, index++, 0x2F);
        storeIfAllowed(pids, index++, 0x22);
        return pids;
    }

    @Override
    public String[] getExtraCommands() {
        return null;
    }

    @Override
    public int getStatus() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fuel, container, false);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // e.g. width 1080 at density 3: margins 60, sideBarWidth 1020, eachElementWidth (1020 -
        // 60) / 3 = 320, gapBtwElements 30 + 15 = 45.
        int sideDimension = displaymetrics.widthPixels;
        Resources r = getResources();
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        int sideBarWidth = sideDimension - margins;
        int eachElementWidth = (sideBarWidth - margins) / 3;
        int gapBtwElements = margins / 2 + margins / 4;
        // The 210 here and the later 20 and 10 are raw pixels, not dp; in the example viewHeight
        // is 240 + 210 + 45 = 495.
        int viewHeight = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, r.getDisplayMetrics()) + 210) + gapBtwElements;
        RelativeLayout fuelInfoLayout = (RelativeLayout) view.findViewById(R.id.fuel_info_layout);
        ViewGroup.LayoutParams params = fuelInfoLayout.getLayoutParams();
        params.height = viewHeight;
        fuelInfoLayout.setLayoutParams(params);
        LinearLayout firstRow = (LinearLayout) view.findViewById(R.id.first_row);
        ViewGroup.LayoutParams rowParams = firstRow.getLayoutParams();
        rowParams.width = sideBarWidth;
        rowParams.height = viewHeight / 2;
        LinearLayout secondRow = (LinearLayout) view.findViewById(R.id.second_row);
        ViewGroup.LayoutParams secondRowParams = secondRow.getLayoutParams();
        // The second row spans two element widths plus the margin, 720 px in the example, with
        // height 237 against the first row's 247.
        secondRowParams.width = margins + (2 * eachElementWidth) + 20;
        secondRowParams.height = (viewHeight / 2) - 10;
        firstRow.setLayoutParams(rowParams);
        secondRow.setLayoutParams(secondRowParams);
        LinearLayout fuelInfoIncLayout = (LinearLayout) view.findViewById(R.id.included_fuel_val_layout);
        String[] gaugeNames = {"Level", "Flow", "Pressure", "Avg. MPG",
                "Inst. MPG", "FRP", "Fuel Trim (Short)",
                "Fuel Trim (Long)"};
        String[] gaugeUnits = {"%", "LPH", "KPa", "Avg. MPG",
                "Inst. MPG", "FRP", "Fuel Trim (Short)",
                "Fuel Trim (Long)"};
        // Label order across the three layouts must match the valueViews indexes used in
        // onResult.
        int idx = 0;
        // Rows are numbered across the included layout, then the first and second rows, each call
        // continuing from the index the last one returned.
        idx = bindRows(fuelInfoIncLayout, gaugeNames, gaugeUnits, idx);
        idx = bindRows(firstRow, gaugeNames, gaugeUnits, idx);
        bindRows(secondRow, gaugeNames, gaugeUnits, idx);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Resetting to 0 makes the first nonzero reading after a new view update it; a first
        // reading of exactly 0 leaves the layout's own text.
        level = 0;
        flow = 0;
        counter = 0;
        super.onViewCreated(view, savedInstanceState);

    }
}
