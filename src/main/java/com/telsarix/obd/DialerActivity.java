/*
 * Shows one gauge, chosen by the "position" extra, as a dial with the gauge's icon and a needle, a
 * header with its name, and a scrolling line chart. A background thread posts the same Runnable to
 * the UI thread once a second, and each run adds a random value to the chart and sets it on the
 * dial. setupChart must run after the dial view is found, because it starts the updates that write
 * to dialerView. The thread is interrupted when a newer one starts and in onDestroy.
 */
package com.telsarix.obd;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.telsarix.obd.model.PidDefinition;
import com.telsarix.obd.ui.DialerView;

public class DialerActivity extends AppCompatActivity {

    /**
     * Set in onCreate before setupChart starts the updates; pushSimulatedValue writes each value
     * to it.
     */
    DialerView dialerView;
    int position = 0;
    private LineChart chart;
    /**
     * Only one update thread is kept: startUpdates interrupts the previous one before replacing
     * it.
     */
    private Thread updateThread;

    private void setupChart() {
        chart = (LineChart) findViewById(R.id.chart);

        // no description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        // no grid background, no pinch zoom
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);

        // set an alternative background color
        chart.setBackgroundColor(getResources().getColor(R.color.windowBackground));

        // add empty data
        com.github.mikephil.charting.data.LineData data = new com.github.mikephil.charting.data.LineData();
        data.setValueTextColor(Color.WHITE);
        chart.setData(data);

        // get the legend
        com.github.mikephil.charting.components.Legend l = chart.getLegend();

        // modify the legend ...
        l.setForm(com.github.mikephil.charting.components.Legend.LegendForm.NONE);
        l.setTextColor(Color.WHITE);
        l.setTextSize(15f);
        l.setDrawInside(false);
        l.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.CENTER);
        l.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.TOP);

        com.github.mikephil.charting.components.XAxis xl = chart.getXAxis();
        xl.setTextColor(Color.WHITE);
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setEnabled(true);
        xl.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);

        com.github.mikephil.charting.components.YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        // The left axis is fixed from -50 to 215 with five labels, so the chart does not rescale
        // as values arrive.
        leftAxis.setAxisMaximum(215f);
        leftAxis.setAxisMinimum(-50f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setLabelCount(5);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setSpaceTop(0f);
        leftAxis.setGridColor(0);

        com.github.mikephil.charting.components.YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        startUpdates();
    }

    /**
     * Runs on the UI thread. The first call finds no data set at index 0 and creates it, so later
     * calls append to that same set.
     */
    private void pushSimulatedValue() {
        com.github.mikephil.charting.data.LineData data = chart.getData();

        if (data != null) {

            com.github.mikephil.charting.interfaces.datasets.ILineDataSet set = data.getDataSetByIndex(0);
            if (set == null) {
                set = createDataSet();
                data.addDataSet(set);
            }

            // Math.random() returns a value in [0, 1), so this value lies in [80, 680); for
            // example, a draw of 0.5 gives 380.
            float value = (float) (Math.random() * 600) + 80.0f;
            // The x value is the set's current entry count, so entries sit at x = 0, 1, 2 and so
            // on, one per second.
            data.addEntry(new com.github.mikephil.charting.data.Entry(set.getEntryCount(), value), 0);
            data.notifyDataChanged();

            // The dial shows the same value just added to the chart, and invalidate asks it to
            // redraw.
            dialerView.setCurrentValue(value);
            dialerView.invalidate();

            // let the chart know its data has changed
            chart.notifyDataSetChanged();

            // limit the number of visible entries
            chart.setVisibleXRangeMaximum(30);

            // move to the latest entry
            chart.moveViewToX(data.getEntryCount());

        }
    }

    /**
     * Builds the single data set: a filled, smoothed cubic line on the left axis with no dots or
     * value labels.
     */
    private com.github.mikephil.charting.data.LineDataSet createDataSet() {
        com.github.mikephil.charting.data.LineDataSet set = new com.github.mikephil.charting.data.LineDataSet(null, "");
        set.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
        set.setColor(getResources().getColor(R.color.yellow));
        set.setCircleColor(Color.WHITE);
        set.setLineWidth(1f);
        set.setFillAlpha(255);
        set.setFillColor(getResources().getColor(R.color.yellow));
        set.setDrawValues(false);
        set.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.CUBIC_BEZIER);
        set.setCubicIntensity(0.2f);
        set.setDrawFilled(true);
        set.setDrawCircles(false);
        return set;
    }

    /**
     * Called from setupChart; interrupting any earlier thread first leaves just one thread
     * posting.
     */
    private void startUpdates() {
        if (updateThread != null) {
            updateThread.interrupt();
        }

        final Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {
                pushSimulatedValue();
            }
        };

        updateThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // At most 1000 posts go out, one second apart, so the updates stop on their own
                // after about 1000 seconds.
                for (int i = 0; i < 1000; i++) {
                    // Don't generate garbage runnables inside the loop.
                    runOnUiThread(uiUpdate);

                    // If an interrupt lands while runOnUiThread is posting, it sets the thread's
                    // interrupt flag and this sleep then throws at once, so the interrupt is still
                    // seen.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Interrupted by a newer thread or by onDestroy: the updates end.
                        return;
                    }
                }
            }
        });

        updateThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);
        Intent intent = getIntent();
        // The extra indexes GaugeAdapter.gauges directly, so it must be a valid index; a missing
        // extra selects the first gauge.
        position = intent.getIntExtra("position", 0);
        PidDefinition pidDefinition = GaugeAdapter.gauges[position];
        dialerView = (DialerView) findViewById(R.id.dialerView);
        dialerView.initialize(pidDefinition.iconResId, R.drawable.niddle_2);
        // The dial's scale and starting angle are set before its first draw.
        dialerView.setScaleFactor(0.243f);
        dialerView.setAngleOfDeviation(-83f);
        dialerView.invalidate();
        TextView graphHeader = (TextView) findViewById(R.id.graphHeader);
        graphHeader.setText(pidDefinition.name);
        setupChart();
    }

    @Override
    protected void onDestroy() {
        // The update thread would keep the finished activity and go on posting to it.
        if (updateThread != null) {
            updateThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes this screen, and super still runs afterwards with the same
                // item.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
