/*
 * Lists a fixed table of gauge definitions in an AdapterView, one inflated row per entry showing
 * its name and unit. getView reuses recycled rows through a GaugeViewHolder kept in the view's
 * tag, so findViewById runs only when a row is first inflated. getItem and getItemId return null
 * and 0 for every position, so a row's position is its only link back to its PidDefinition.
 */
package com.telsarix.obd;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telsarix.obd.model.PidDefinition;

public class GaugeAdapter extends BaseAdapter {

    /**
     * Row order equals array order and getCount returns its length, so adding an entry adds a row;
     * entries request from zero PIDs (oxygen sensor voltage) up to four (catalyst temperature).
     */
    static PidDefinition[] gauges = {
            new PidDefinition("Mass Air Flow", R.drawable.maf, "grams/sec", 0, 656, new int[]{0x10}, false, 0.243f, -83, "x100"),
            new PidDefinition("Engine Coolant Temperature", R.drawable.coolant_temp, "°C", -50, 215, new int[]{0x05}, false, 0.81f, -83, null),
            new PidDefinition("Intake Air Temperature", R.drawable.intake_air_temp, "°C", -50, 215, new int[]{0x0F}, false, 2.43f, -83, null),
            new PidDefinition("Barometric Pressure", R.drawable.baro_pressure, "kPa", 0, 255, new int[]{0x33}, false, 0.972f, -83, null),
            new PidDefinition("Ambient Air Temperature", R.drawable.ambient_air_temp, "°C", -50, 215, new int[]{0x46}, false, 2.43f, -83, null),
            new PidDefinition("Fuel Rail Pressure", R.drawable.frp, "kPa", 0, 5000, new int[]{0x22}, false, 0.0486f, -83, "x50"),
            new PidDefinition("Manifold Absolute Pressure", R.drawable.baro_pressure, "kPa", 0, 255, new int[]{0x0B}, false, 0.972f, -83, "x50"),
            new PidDefinition("Oxygen Sensor Voltage", R.drawable.o2_sensor, "V", 0, 2, new int[]{}, false, 243f, -83, null),
            new PidDefinition("Catalyst Temperature", R.drawable.catalyst_temp, "°C", -50, 6513, new int[]{0x3C, 0x3D, 0x3E, 0x3F}, false, 0.972f, -83, null),
            new PidDefinition("Torque", R.drawable.torque_dialer, "lb-ft", 0, 600, new int[]{0x0C, 0x10}, true, 0.486f, -83, null),
            new PidDefinition("Inst Mileage", R.drawable.mileage, "MPH", 0, 100, new int[]{0x0D, 0x10}, true, 2.43f, -83, null),
            new PidDefinition("Avg Mileage", R.drawable.mileage, "MPH", 0, 100, new int[]{0x0D, 0x10}, true, 2.43f, -83, null),
            new PidDefinition("Boost Pressure", R.drawable.boost, "kPa", 0, 255, new int[]{0x33, 0x0B}, true, 0.972f, -83, null),
    };

    @Override
    public int getCount() {
        return gauges.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final GaugeViewHolder holder;
        // A null view means no recycled row is available, so one is inflated and its holder stored
        // in the tag; the else branch relies on every recycled view having been built here.
        if (view == null) {

            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fragment_gauge, viewGroup, false);
            holder = new GaugeViewHolder(view);
            view.setTag(holder);

        } else {

            holder = (GaugeViewHolder) view.getTag();

        }

        // Bind the data efficiently with the holder.
        PidDefinition gauge = gauges[i];
        holder.nameView.setText(gauge.name);
        holder.unitView.setText(gauge.unit);
        return view;
    }

    /**
     * Caches a row's two text views so rebinding only sets text.
     */
    public class GaugeViewHolder {
        public final TextView nameView;
        public final TextView unitView;


        public GaugeViewHolder(View view) {

            nameView = (TextView) view.findViewById(R.id.text1);
            unitView = (TextView) view.findViewById(R.id.text2);

        }
    }
}
