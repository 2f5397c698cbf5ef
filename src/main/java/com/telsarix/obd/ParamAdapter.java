/*
 * Shows one expandable row per PidInfo in a RecyclerView, filled from the SharedPreferences passed
 * in. The string behind each item's nameResId is both the row label and the preference key; the
 * value is stored under that key and the chosen unit index under key + "_unit". setItems only
 * swaps the list without notifying the view. Tapping a row's bar expands or collapses its detail
 * area.
 */
package com.telsarix.obd;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsarix.obd.model.PidInfo;

import java.util.List;

public class ParamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<PidInfo> items;
    private SharedPreferences prefs;

    public ParamAdapter(Context context, SharedPreferences paramSharedPref) {
        this.context = context;
        this.prefs = paramSharedPref;
    }

    @Override
    public int getItemCount() {
        // With no list set yet, the adapter shows no rows.
        return items == null ? 0 : items.size();
    }

    public ParamViewHolder createParamHolder(ViewGroup parent, int viewType) {
        ParamViewHolder viewHolder;
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_car_adv_layout, parent, false);
        viewHolder = new ParamViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Fills a row from preferences. Example: with value "12" saved, a unit index of 1 and units
     * ["km", "mi"], the value line reads "12 mi", the input holds "12" and the spinner selects
     * "mi".
     */
    public void bindParam(ParamViewHolder holder, int position) {
        PidInfo item = items.get(position);
        String key = context.getString(item.nameResId);
        holder.paramInput.setHint(key);
        holder.paramDesc.setText(item.description);
        holder.paramName.setText(key);
        String value = prefs.getString(key, null);
        // Defaults to the first unit; the index is also used to read the units array, so it must
        // stay within the array.
        int units_index = prefs.getInt(key + "_unit", 0);
        String[] units = context.getResources().getStringArray(item.unitsResId);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.recycleview_spinner_item, units);
        holder.paramSpinner.setAdapter(adapter);
        holder.paramSpinner.setSelection(units_index);
        // The value line and input show the saved value, and are cleared without one, so a
        // recycled holder keeps no old text.
        if (value != null) {
            holder.paramValue.setText(value + " " + units[units_index]);
            holder.paramInput.setText(value);
        } else {
            holder.paramValue.setText("");
            holder.paramInput.setText("");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindParam((ParamViewHolder) holder, position);
    }

    public void setItems(List<PidInfo> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createParamHolder(parent, viewType);
    }


    /**
     * Looks up every row view once when the holder is created and listens for taps on the bar.
     */
    public class ParamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView paramName;
        public final TextView paramValue;
        public final TextView paramDesc;
        public final EditText paramInput;
        public final View rootView;
        public final Spinner paramSpinner;
        public final ImageView arrow;
        public final RelativeLayout expandLayout;
        public final RelativeLayout bar;


        public ParamViewHolder(View view) {
            super(view);
            rootView = view;
            paramName = (TextView) view.findViewById(R.id.param_txt);
            paramValue = (TextView) view.findViewById(R.id.paramVal);
            paramDesc = (TextView) view.findViewById(R.id.paramDesc);
            paramInput = (EditText) view.findViewById(R.id.paramEditTxt);
            paramSpinner = (Spinner) view.findViewById(R.id.paramSpinner);
            arrow = (ImageView) view.findViewById(R.id.arrow);
            expandLayout = (RelativeLayout) view.findViewById(R.id.expand_layout);
            bar = (RelativeLayout) view.findViewById(R.id.bar);
            bar.setOnClickListener(this);
        }

        /**
         * The expanded state lives only in the view's visibility; the arrow turns to 180 degrees
         * when opening and back to 0 when closing, over 300 ms.
         */
        @Override
        public void onClick(View v) {
            if (expandLayout.getVisibility() == View.GONE) {
                expandLayout.setVisibility(View.VISIBLE);
                arrow.animate().rotation(180).setDuration(300).start();
            } else {
                expandLayout.setVisibility(View.GONE);
                arrow.animate().rotation(0).setDuration(300).start();
            }
        }
    }
}
