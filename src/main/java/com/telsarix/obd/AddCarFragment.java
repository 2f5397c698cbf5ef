/*
 * Shows a form for one car's details and saves it to the "car_info" preferences file. When the
 * view is built, it fills the form from the values saved there. onViewCreated fills the year and
 * vehicle-type spinners, whose first entry is an unselectable prompt, and loads the saved make and
 * model text. It also sets up a RecyclerView of advanced parameter rows backed by ParamAdapter and
 * the static pidSpecs list. A toggle shows or hides those rows and stores that choice at once.
 * Save writes the form and each laid-out row back to the same preferences; close only hides the
 * keyboard and notifies the ButtonListener given through setListener.
 */
package com.telsarix.obd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telsarix.obd.listener.ButtonListener;
import com.telsarix.obd.model.PidInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddCarFragment extends Fragment implements OnClickListener {
    /**
     * Built once by the static initializer and shared by every instance. Each entry pairs a name
     * string, a value array and a description string resource, and the list order is the order
     * handed to the adapter.
     */
    private static List<PidInfo> pidSpecs;
    private RecyclerView paramList;

    private ParamAdapter paramAdapter;

    static {
        // Runs once when the class loads, so the list is filled a single time per process.
        if (pidSpecs == null) {
            pidSpecs = new ArrayList<PidInfo>();
            pidSpecs.add(new PidInfo(R.string.fuel_type, R.array.fuel_type_arr,
                    R.string.fuel_type_desc));
            pidSpecs.add(new PidInfo(R.string.engine_dsplacement,
                    R.array.engine_dsplacement_arr, R.string.engine_dsplacement_desc));
            pidSpecs.add(new PidInfo(R.string.Fuel_Tank_Capacity,
                    R.array.Fuel_Tank_Capacity_arr, R.string.Fuel_Tank_Capacity_desc));
            pidSpecs.add(new PidInfo(R.string.Brake_Specific_Fuel_Consumption,
                    R.array.Brake_Specific_Fuel_Consumption_arr,
                    R.string.Brake_Specific_Fuel_Consumption_desc));
            pidSpecs.add(new PidInfo(R.string.Volumetric_Efficiency,
                    R.array.Volumetric_Efficiency_arr, R.string.Volumetric_Efficiency_desc));
            pidSpecs.add(new PidInfo(R.string.MAF_PID, R.array.MAF_PID_arr, R.string.MAF_PID_desc));
            pidSpecs.add(new PidInfo(R.string.MAP_PID, R.array.MAP_PID_arr, R.string.MAP_PID_desc));
            pidSpecs.add(new PidInfo(R.string.Lambda_actual_PID,
                    R.array.Lambda_actual_PID_arr, R.string.Lambda_actual_PID_desc));
            pidSpecs.add(new PidInfo(R.string.Lambda_Commanded_PID,
                    R.array.Lambda_Commanded_PID_arr, R.string.Lambda_Commanded_PID_desc));
            pidSpecs.add(new PidInfo(R.string.Tire_Size_Specification,
                    R.array.Tire_Size_Specification_arr, R.string.Tire_Size_Specification_desc));
            pidSpecs.add(new PidInfo(R.string.Curb_Weight, R.array.Curb_Weight_arr,
                    R.string.Curb_Weight_desc));
            pidSpecs.add(new PidInfo(R.string.Additional_Weight,
                    R.array.Additional_Weight_arr, R.string.Additional_Weight_desc));
            pidSpecs.add(new PidInfo(R.string.Maximum_Engine_Speed,
                    R.array.Maximum_Engine_Speed_arr, R.string.Maximum_Engine_Speed_desc));
            pidSpecs.add(new PidInfo(R.string.Minimum_Engine_Speed,
                    R.array.Minimum_Engine_Speed_arr, R.string.Minimum_Engine_Speed_desc));
            pidSpecs.add(new PidInfo(R.string.Shift_Point, R.array.Shift_Point_arr,
                    R.string.Shift_Point_desc));
            pidSpecs.add(new PidInfo(R.string.Speed_Correction,
                    R.array.Speed_Correction_arr, R.string.Speed_Correction_desc));

        }
    }

    /**
     * saveSettings reads these fields and prefs, so it relies on onViewCreated having assigned
     * them first.
     */
    private Spinner yearSpinner, typeSpinner;
    private SharedPreferences prefs;
    private EditText makeInput, modelInput;

    public AddCarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_car, container, false);
    }

    /**
     * Builds every control from the saved preferences, then wires the listeners. prefs is fetched
     * before the year loop because the stored year picks the initial selection.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Populate Year
        yearSpinner = (Spinner) view.findViewById(R.id.year);
        // One slot per year from the current year down to 2001, plus a prompt at index 0. For
        // 2024, size is 24 and the array holds 25 entries.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int size = year - 2000;
        String[] years = new String[size + 1];

        int index = 0;

        prefs = getContext().getSharedPreferences("car_info", Context.MODE_PRIVATE);

        // Null when no year was ever saved; selection then stays 0, which shows the prompt.
        String cyear = prefs.getString("year", null);
        int selection = 0;
        years[0] = getResources().getString(R.string.year);
        // Fills newest first. With the current year 2024 and a saved "2020", index 1 is "2024" and
        // selection becomes 5.
        while (year > 2000) {
            index++;
            years[index] = String.valueOf(year);
            // Only the first match counts. selection stays 0 if the saved text is not one of the
            // listed years, for example when the prompt text itself was saved.
            if (selection == 0 && cyear != null) {
                if (years[index].equalsIgnoreCase(cyear)) {
                    selection = index;
                }
            }
            year--;
        }

        // Greys the prompt row in the dropdown, and isEnabled stops it being picked there.
        // setSelection can still show the prompt as the closed spinner's value.
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                years) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                CheckedTextView mTextView = (CheckedTextView) mView;
                if (position == 0) {
                    // Set the disable item text color
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.WHITE);
                }
                return mView;
            }

            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        };

        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setSelection(selection);

        typeSpinner = (Spinner) view.findViewById(R.id.veh_type);
        String[] types = getActivity().getResources().getStringArray(R.array.veh_type);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                types) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                CheckedTextView mTextView = (CheckedTextView) mView;
                if (position == 0) {
                    // Set the disable item text color
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.WHITE);
                }
                return mView;
            }

            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        };

        typeSpinner.setAdapter(typeAdapter);
        // The type is stored as a position in R.array.veh_type, so a saved number maps to whatever
        // entry sits at that position; 0 is the prompt.
        int curType = prefs.getInt("type", 0);
        typeSpinner.setSelection(curType);

        paramList = (RecyclerView) view.findViewById(R.id.adv_sett);
        paramAdapter = new ParamAdapter(getContext(), prefs);
        ToggleButton toggleBtn = (ToggleButton) view.findViewById(R.id.toggleBtn);
        // Rows are loaded only when the saved toggle state is on. Otherwise the adapter starts
        // without the spec list and the toggle stays unchecked.
        if (prefs.getBoolean("adv_sett", false)) {
            paramAdapter.setItems(pidSpecs);
            toggleBtn.setChecked(true);
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        paramList.setLayoutManager(layoutManager);
        paramList.setItemAnimator(new DefaultItemAnimator());
        paramList.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));

        paramList.setAdapter(paramAdapter);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // 30dp converted to pixels for this screen, for example 90 px at density 3.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, getResources()
                .getDisplayMetrics());

        // Half of the screen width left after the 30dp margin. A 1080-px-wide screen at density 3
        // gives (1080 - 90) / 2 = 495 px.
        int imgLeftWidth = (displaymetrics.widthPixels - px) / 2;

        LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Only the width is fixed; the height stays WRAP_CONTENT.
        imgLayoutParams.width = imgLeftWidth;

        LinearLayout imglayout = (LinearLayout) view.findViewById(R.id.car_info_layout);
        imglayout.setLayoutParams(imgLayoutParams);

        ImageView carImg = (ImageView) view.findViewById(R.id.car_img);
        ((Button) view.findViewById(R.id.saveBtn)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.closeBtn)).setOnClickListener(this);

        // Swaps the adapter's items and redraws the list, then persists the toggle state at once.
        // The next onViewCreated restores it even without pressing save.
        toggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    paramAdapter.setItems(pidSpecs);
                    paramAdapter.notifyDataSetChanged();
                } else {
                    paramAdapter.setItems(null);
                    paramAdapter.notifyDataSetChanged();
                }
                SharedPreferences.Editor edx = prefs.edit();
                edx.putBoolean("adv_sett", isChecked);
                edx.commit();
            }
        });

        modelInput = (EditText) view.findViewById(R.id.model);
        // Make and model use the text of string resources as their keys, the same keys
        // saveSettings writes.
        modelInput.setText(prefs.getString(getString(R.string.model), ""));
        makeInput = (EditText) view.findViewById(R.id.manufacture);
        makeInput.setText(prefs.getString(getString(R.string.make), ""));
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Receives onReset when close is pressed; while it is null, close only hides the keyboard.
     */
    private ButtonListener listener;

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Both buttons hide the soft keyboard from this fragment's window. Save writes the settings
     * first and then shows a success toast.
     */
    @Override
    public void onClick(View v) {
        InputMethodManager imm;
        switch (v.getId()) {
            case R.id.saveBtn:
                saveSettings();
                // Hide the keyboard.
                imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);

                Toast.makeText(getActivity(), getString(R.string.msg_success), Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.closeBtn:
                // Hide the keyboard.
                imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
                if (listener != null) {
                    listener.onReset();
                }
        }

    }

    /**
     * Writes the form fields in one synchronous commit, then writes each laid-out parameter row in
     * its own commit.
     */
    private void saveSettings() {
        SharedPreferences.Editor ed = prefs.edit();
        String make = makeInput.getText().toString();
        String model = modelInput.getText().toString();
        ed.putString(getString(R.string.make), make);
        ed.putString(getString(R.string.model), model);
        // Stores the spinner's text, so the prompt string is saved when no year was chosen. The
        // type, by contrast, is stored only as its position.
        ed.putString("year", yearSpinner.getSelectedItem().toString());
        ed.putInt("type", typeSpinner.getSelectedItemPosition());
        // Builds the display name. "Ford" and "Focus" give "Ford Focus", a model alone gives "
        // Focus", and two empty fields give an empty string.
        String cm = make.isEmpty() ? "" : make;
        cm += model.isEmpty() ? "" : " " + model;
        ed.putString("car", cm);
        ed.commit();
        // Each row's values are read from its holder at the adapter position; a row that is not
        // laid out has no holder, and its stored values stay as they are.
        int count = paramAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = paramList.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            View row = holder.itemView;
            EditText param = (EditText) row.findViewById(R.id.paramEditTxt);
            Spinner unit = (Spinner) row.findViewById(R.id.paramSpinner);
            TextView label = (TextView) row.findViewById(R.id.param_txt);

            // The row's visible label is the preference key. The value is stored under that text,
            // and the unit position under the text plus "_unit".
            String pid = label.getText().toString();
            String val = param.getText().toString();
            int unitId = unit.getSelectedItemPosition();

            SharedPreferences.Editor editv = prefs.edit();
            editv.putInt(pid + "_unit", unitId);
            editv.putString(pid, val);
            editv.commit();
        }

    }
}
