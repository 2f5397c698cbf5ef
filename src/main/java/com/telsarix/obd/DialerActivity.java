package com.telsarix.obd;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.e;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.telsarix.obd.model.PidDefinition;
import com.telsarix.obd.ui.DialerView;

public class DialerActivity extends e {

    DialerView dialerView;
    int position = 0;
    private LineChart chart;
    private Thread updateThread;

    private void setupChart() {
        chart = (LineChart) findViewById(R.id.chart);

        // no description text
        chart.getDescription().c(false);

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
        com.github.mikephil.charting.d.j data = new com.github.mikephil.charting.d.j();
        data.b(Color.WHITE);
        chart.setData(data);

        // get the legend
        com.github.mikephil.charting.c.e l = chart.getLegend();

        // modify the legend ...
        l.a(com.github.mikephil.charting.c.e.b.NONE);
        l.d(Color.WHITE);
        l.f(15f);
        l.c(false);
        l.a(com.github.mikephil.charting.c.e.c.CENTER);
        l.a(com.github.mikephil.charting.c.e.f.TOP);

        com.github.mikephil.charting.c.h xl = chart.getXAxis();
        xl.d(Color.WHITE);
        xl.a(false);
        xl.d(true);
        xl.c(true);
        xl.a(com.github.mikephil.charting.c.h.a_2.BOTTOM);

        com.github.mikephil.charting.c.i leftAxis = chart.getAxisLeft();
        leftAxis.d(Color.WHITE);
        leftAxis.c(215f);
        leftAxis.b(-50f);
        leftAxis.b(true);
        leftAxis.b(5);
        leftAxis.a(false);
        leftAxis.a(0f);
        leftAxis.a(0);

        com.github.mikephil.charting.c.i rightAxis = chart.getAxisRight();
        rightAxis.c(false);

        // Started only after the chart has its data and axes set up, so the first tick finds a
        // configured chart.
        startUpdates();
    }

    private void pushSimulatedValue() {
        com.github.mikephil.charting.d.j data = chart.getData();

        if (data != null) {

            // Data set 0 is created on the first tick and reused on every later one.
            com.github.mikephil.charting.g.b.e set = data.a(0);
            if (set == null) {
                set = createDataSet();
                data.a(set);
            }

            // Simulated reading in [80, 680): Math.random() is in [0, 1), scaled by 600 and
            // shifted by 80.
            float value = (float) (Math.random() * 600) + 80.0f;
            data.a(new com.github.mikephil.charting.d.i(set.u(), value), 0);
            data.b();

            // Gauge and chart receive the same value on each tick.
            dialerView.setCurrentValue(value);
            dialerView.invalidate();

            // let the chart know its data has changed
            chart.h();

            // limit the number of visible entries
            chart.setVisibleXRangeMaximum(30);

            // move to the latest entry
            chart.a(data.j());

        }
    }

    private com.github.mikephil.charting.d.k createDataSet() {
        com.github.mikephil.charting.d.k set = new com.github.mikephil.charting.d.k(null, "");
        set.a(com.github.mikephil.charting.c.i.a_2.LEFT);
        set.b(getResources().getColor(R.color.yellow));
        set.g(Color.WHITE);
        set.c(1f);
        set.i(255);
        set.h(getResources().getColor(R.color.yellow));
        set.a(false);
        set.a(com.github.mikephil.charting.d.k.a_2.CUBIC_BEZIER);
        set.b(0.2f);
        set.c(true);
        set.b(false);
        return set;
    }

    private void startUpdates() {
        // A previous update thread is interrupted before the field is replaced, so only the newest
        // thread stays referenced.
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
                // About 1000 ticks at one per second, roughly 16 to 17 minutes of updates. Each
                // tick hands the shared uiUpdate to runOnUiThread, so the chart and gauge are
                // touched only on the UI thread.
                for (int i = 0; i < 1000; i++) {
                    // Don't generate garbage runnables inside the loop.
                    runOnUiThread(uiUpdate);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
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
        // Defaults to 0 when the extra is absent. A value outside GaugeAdapter.gauges throws
        // ArrayIndexOutOfBoundsException on the next line.
        position = intent.getIntExtra("position", 0);
        PidDefinition pidDefinition = GaugeAdapter.gauges[position];
        dialerView = (DialerView) findViewById(R.id.dialerView);
        dialerView.initialize(pidDefinition.pid, R.drawable.niddle_2);
        dialerView.setScaleFactor(0.243f);
        dialerView.setAngleOfDeviation(-83f);
        dialerView.invalidate();
        TextView graphHeader = (TextView) findViewById(R.id.graphHeader);
        graphHeader.setText(pidDefinition.name);
        // Called last because the update thread it starts writes to dialerView, which must already
        // be initialized.
        setupChart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Home closes the screen; the item is still passed to super either way.
        return super.onOptionsItemSelected(item);
    }
}
