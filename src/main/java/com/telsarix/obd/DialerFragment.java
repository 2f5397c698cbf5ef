/*
 * Shows one gauge, picked by the "position" argument, as a needle dial and a scrolling line chart.
 * getPids chooses the PIDs to poll. For some gauges it swaps in a manifold-pressure set when MAF
 * is not listed as supported. onResult either decodes a PID straight to the dial or hands it to a
 * per-gauge handler. The handlers share the latest rpm, speed, temperature, pressure and lambda
 * readings in fields whose starting values mean "no reading yet", and they compute only from what
 * has arrived. configureChart reads spec, so it relies on onCreateView having set it.
 */
package com.telsarix.obd;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telsarix.obd.model.PidDefinition;
import com.telsarix.obd.ui.DialerView;

import java.util.ArrayList;

public class DialerFragment extends BaseObdFragment {

    /**
     * Sample count and, with sum, the running total behind showValue's average, used by every
     * derived gauge except 10.
     */
    int count = 0;
    /**
     * Index into GaugeAdapter.gauges, read from the arguments in onCreateView. It also picks the
     * branch taken in onResult, getPids and showValue.
     */
    int position;
    PidDefinition spec;
    DialerView dialer;
    double sum;
    /**
     * -1 means no reading yet. showTorque waits for rpmValue, and handleMileage's MAF path waits
     * for vehicleSpeed.
     */
    double mafValue = -1;
    double rpmValue = -1;
    double vehicleSpeed = -1;
    /**
     * Speed as handleTorque stores it; it starts at 0 rather than at a sentinel.
     */
    private int lastSpeed;
    private int mapValue;
    private int baroValue;
    /**
     * -50 means no reading. Decoded temperatures are A - 40 with A from 0 to 255, so they run from
     * -40 to 215 and never equal -50.
     */
    private int intakeTemp = -50;
    /**
     * -1 means no reading. A decoded lambda, (A*256 + B) * 3.05e-05, is never negative.
     */
    private double lambda = -1;
    private LineChart chart;

    @Override
    public void onResult(int mode, int pid, int[] data, int status) {
        // Only a status of 0 is handled; spec.derived chooses between decoding a single PID
        // directly and combining several PIDs by gauge.
        if (status == 0) {
            if (!spec.derived) {
                updatePid(pid, data);
            } else {
                // Derived gauges at any other position get no case here, so their results are
                // dropped.
                switch (position) {
                    case 9:
                        handleTorque(pid, data);
                        break;
                    case 10:
                    case 11:
                        handleMileage(pid, data);
                        break;
                    case 12:
                        handleBoost(pid, data);
                        break;

                }
            }
        }
    }

    @Override
    public int[] getPids() {
        PidDefinition spec = GaugeAdapter.gauges[position];
        ArrayList<Integer> supportedPids = HexUtils.getSupportedPids();
        int[] pids = null;
        switch (position) {
            case 7:
                pids = new int[1];
                // Gauge 7 requests just the first PID from 0x14 to 0x1B that storeIfAllowed
                // accepts; if none is accepted, it falls back to the gauge's own parameters.
                for (int pid = 0x14; pid <= 0x1B; pid++) {
                    if (storeIfAllowed(pids, 0, pid))
                        return pids;
                }
                break;

            case 9:
                // When supportedPids is null, or MAF is supported, the gauge uses spec.parameters
                // instead of this manifold-pressure set.
                if (supportedPids != null && !supportedPids.contains(0x10) && supportedPids.contains(0x0B)) {
                    // MAF is not supported, but manifold pressure is
                    pids = new int[4];
                    // These are the four PIDs that handleTorque reads on its manifold-pressure
                    // path: rpm, speed, intake temperature and MAP.
                    storeIfAllowed(pids, 0, 0x0C);
                    storeIfAllowed(pids, 1, 0x0D);
                    storeIfAllowed(pids, 2, 0x0F);
                    storeIfAllowed(pids, 3, 0x0B);
                    return pids;
                }
                break;
            case 10:
            case 11:
                if (supportedPids != null && !supportedPids.contains(0x10) && supportedPids.contains(0x0B)) {
                    // MAF is not supported, but manifold pressure is
                    pids = new int[5];
                    // The same set plus 0x44, which handleMileage decodes into lambda; its MAP
                    // branch waits for that lambda before computing.
                    storeIfAllowed(pids, 0, 0x0C);
                    storeIfAllowed(pids, 1, 0x0D);
                    storeIfAllowed(pids, 2, 0x0F);
                    storeIfAllowed(pids, 3, 0x44);
                    storeIfAllowed(pids, 4, 0x0B);
                    return pids;
                }
                break;
            default:
                break;

        }

        // Reached whenever no case above returned, so every gauge without a special set polls its
        // own definition's parameters.
        pids = spec.parameters;
        return pids;
    }

    @Override
    public String[] getExtraCommands() {
        return new String[0];
    }

    @Override
    public int getStatus() {
        // ObdConnection passes a result to a listening screen only when that screen's getStatus
        // equals the result's origin. This fragment answers 11.
        return 11;
    }

    private void updateChart(double value) {
        LineData data = chart.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);

            // The data set is created on the first sample, because configureChart installs an
            // empty LineData with no sets.
            if (set == null) {
                set = createDataSet();
                data.addDataSet(set);
            }

            // The x value is the set's current entry count, so samples land at x = 0, 1, 2, and so
            // on.
            data.addEntry(new Entry(set.getEntryCount(), (float) value), 0);
            data.notifyDataChanged();

            chart.notifyDataSetChanged();

            // limit the number of visible entries
            chart.setVisibleXRangeMaximum(30);

            // move to the latest entry
            chart.moveViewToX(data.getEntryCount());
        }
    }

    private void showValue(double value) {
        // Gauge 10 shows each sample as it comes; the others show the running floor average of all
        // samples.
        if (position == 10) {
            // Gauge 10 plots and shows each raw sample, floored only on the dial, and keeps no
            // average.
            updateChart(value);
            dialer.setCurrentValue((float) Math.floor(value));
        } else {
            // A zero air flow (engine off, ignition on) gives an undefined or infinite sample,
            // which is left out of the average.
            if (Double.isNaN(value) || Double.isInfinite(value)) return;
            // For example, samples 10.4 and 11.9 give sum 22.3 and count 2. The average is
            // floor(11.15) = 11.
            sum += value;
            count++;
            // sum exceeds Double.MAX_VALUE only once it has overflowed to infinity. The average
            // then restarts from the current sample.
            if (sum > Double.MAX_VALUE || count > Integer.MAX_VALUE) {
                sum = value;
                count = 1;
            }
            double avg = Math.floor(sum / count);
            updateChart(avg);
            dialer.setCurrentValue((float) avg);

        }
        dialer.invalidate();

    }

    private void updatePid(int pid, int[] result) {
        double newValue;
        switch (pid) {
            case 0x05://engine coolant temp A - 40;
            case 0x0F:
            case 0x46:
                // For example, A = 130 gives 90.
                newValue = result[0] - 40;
                dialer.setCurrentValue((float) newValue);
                updateChart(newValue);
                break;
            case 0x0B://Intake manifold absolute pressure
            case 0x33:// Absolute Barometric PressureA;
                // The raw byte is shown as it is.
                newValue = result[0];
                dialer.setCurrentValue((float) newValue);
                updateChart(newValue);
                break;
            case 0x10:
                newValue = PidDecoder.decodeMaf(result);
                dialer.setCurrentValue((float) newValue);
                updateChart(newValue);
                break;
            case 0x22://((A*256) + B) * 0.079;
                // For example, A = 1 and B = 0 give 256 * 0.079 = 20.224.
                newValue = 0.079 * (result[0] * 256 + result[1]);
                dialer.setCurrentValue((float) newValue);
                updateChart(newValue);
                break;
            case 0x3C://(A*256 + B)/10 - 40
            case 0x3D://(A*256 + B)/10 - 40
            case 0x3E://(A*256 + B)/10 - 40
            case 0x3F://(A*256 + B)/10 - 40
                // Integer division drops the tenths before the subtraction. For example, A = 16
                // and B = 5 give 4101 / 10 = 410, minus 40 = 370.
                newValue = (result[0] * 256 + result[1]) / 10 - 40;
                dialer.setCurrentValue((float) newValue);
                updateChart(newValue);
                break;
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
                // A / 200
                newValue = result[0] / 200.0;
                dialer.setCurrentValue((float) newValue);
                updateChart(newValue);
                break;
        }
        // This runs for every PID, including PIDs with no case above, which leave the dial
        // unchanged.
        dialer.invalidate();
    }

    private void showTorque(double power) {
        // rpmValue starts at -1, so these values are dropped until an RPM reading has arrived.
        if (rpmValue != -1) {
            // PidDecoder turns the stored rpm and the given power into the value plotted.
            double newValue = PidDecoder.torque(rpmValue, power);

            updateChart(newValue);
            dialer.setCurrentValue((float) newValue);
            dialer.invalidate();
        }
    }

    private void handleMileage(int pid, int[] result) {
        double newValue;
        switch (pid) {
            case 0x0C:
                // The rpm, speed and temperature cases only store readings. Only the MAP (0x0B)
                // and MAF (0x10) cases produce a value.
                rpmValue = PidDecoder.decodeRpm(result);
                break;
            case 0x0D:
                vehicleSpeed = result[0];
                break;
            case 0x0F:
                intakeTemp = result[0] - 40;
                break;
            case 0x0B:
                mapValue = result[0];
                // Consumption is estimated only after both a lambda reading and a temperature
                // reading have come in; before that, MAP samples only update mapValue.
                if (lambda != -1 && intakeTemp != -50) {
                    newValue = PidDecoder.fuelEconomy(rpmValue, intakeTemp, lastSpeed, lambda, mapValue);
                    showValue(newValue);
                }
                break;
            case 0x10:
                mafValue = PidDecoder.decodeMaf(result);
                if (vehicleSpeed != -1) {
                    // A MAF reading of zero makes this division infinite; showValue leaves such a
                    // sample out of the average.
                    double consVal = vehicleSpeed * 7.718 / mafValue;
                    showValue(consVal);
                }
                break;
            case 0x44:
                // For example, A = 128 and B = 0 give 32768 * 3.05e-05, about 0.999.
                lambda = (result[0] * 256 + result[1]) * 3.05e-05;
                break;
        }

    }

    private void handleTorque(int pid, int[] result) {
        double newValue;
        switch (pid) {
            case 0x0C:
                // Stores rpm for showTorque, which drops every power value until this has arrived.
                rpmValue = PidDecoder.decodeRpm(result);
                break;
            case 0x0D:
                lastSpeed = result[0];
                break;
            case 0x0F:
                intakeTemp = result[0] - 40;
                break;
            case 0x10:
                mafValue = PidDecoder.decodeMaf(result);
                // MAF path: air flow is converted to horsepower, then to torque.
                newValue = PidDecoder.toHorsepower(mafValue);
                showTorque(newValue);
                break;
            case 0x0B:
                mapValue = result[0];
                // MAP path: this computes with whatever speed and temperature are stored. Before
                // those readings arrive, that means lastSpeed 0 and intakeTemp -50.
                newValue = PidDecoder.powerFromFuel(lastSpeed, mapValue, intakeTemp);
                showTorque(newValue);
                break;
        }
    }

    private void handleBoost(int pid, int[] result) {
        double newValue;
        switch (pid) {
            case 0x33:
                baroValue = result[0];
                break;
            case 0x0B:
                mapValue = result[0];
                // Boost is MAP minus barometric pressure. For example, 150 - 101 = 49. Before any
                // 0x33 reading, baroValue is 0 and the value equals MAP.
                newValue = mapValue - baroValue;
                updateChart(newValue);
                dialer.setCurrentValue((int) newValue);
                dialer.invalidate();
                break;
        }
    }

    private void configureChart() {
        // disable description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        chart.setDrawGridBackground(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.setBackgroundColor(getResources().getColor(R.color.windowBackground));

        // This empty LineData is what makes chart.getData() non-null in updateChart. Until this
        // has run, updateChart has no data to add to.
        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);

        // add empty data
        chart.setData(data);

        // get the legend
        Legend l = chart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.NONE);
        l.setTextColor(Color.WHITE);
        l.setTextSize(15f);
        l.setDrawInside(false);

        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

        XAxis xl = chart.getXAxis();
        xl.setTextColor(Color.WHITE);

        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        // The y-axis is fixed to the gauge's range from spec instead of following the data.
        leftAxis.setAxisMaximum(spec.maxValue);
        leftAxis.setAxisMinimum(spec.minValue);
        leftAxis.setLabelCount(5);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setSpaceTop(0F);
        // An ARGB colour with alpha 0, so the grid lines are drawn fully transparent.
        leftAxis.setGridColor(0x00000000);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    private LineDataSet createDataSet() {
        // Starts with no entries; updateChart adds one entry per sample.
        LineDataSet set = new LineDataSet(null, "");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(getResources().getColor(R.color.yellow));
        set.setCircleColor(Color.WHITE);
        set.setLineWidth(1f);
        set.setFillAlpha(255);
        set.setFillColor(getResources().getColor(R.color.yellow));
        set.setDrawValues(false);
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setCubicIntensity(0.2f);
        set.setDrawFilled(true);
        set.setDrawCircles(false);
        return set;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_dialer, container, false);

        Bundle bundle = this.getArguments();
        // getArguments must not be null. A bundle without "position" selects gauge 0.
        position = bundle.getInt("position", 0);

        // The gauge stays fixed for this view, and onResult, getPids and configureChart all read
        // it.
        spec = GaugeAdapter.gauges[position];
        dialer = (DialerView) rootView.findViewById(R.id.dialerView);
        dialer.initialize(spec.iconResId, R.drawable.niddle_2);

        dialer.setAngleOfDeviation(spec.angleOfDeviation);
        dialer.setScaleFactor(spec.scaleFactor);
        dialer.setMultiplierTextDisplay(spec.scaleLabel);
        dialer.invalidate();
        TextView tv = (TextView) rootView.findViewById(R.id.scaleMultTxt);
        // With no scaleLabel, the text view keeps whatever the layout gives it.
        if (spec.scaleLabel != null)
            tv.setText(spec.scaleLabel);
        tv = (TextView) rootView.findViewById(R.id.graphHeader);
        tv.setText(spec.name);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        chart = (LineChart) view.findViewById(R.id.chart);
        // Fills in the chart field that every display path writes to, and sets it up from spec.
        configureChart();
        super.onViewCreated(view, savedInstanceState);
    }
}
