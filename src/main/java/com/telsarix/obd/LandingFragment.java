/*
 * Drives the landing dashboard. onCreateView sizes the speed and rpm gauges and four value rows
 * from screen width, shows the connection state and saved car name, and routes every button to
 * onClick, which forwards to the ButtonListener from setListener. onResult turns OBD responses
 * into speed, rpm, coolant, fuel and power readings, while showDetails writes outside text into
 * the voltage row. Power comes from MAF once a 0x10 response has been seen, and otherwise from
 * speed, manifold pressure and intake temperature.
 */
package com.telsarix.obd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsarix.obd.connection.ObdConnection;
import com.telsarix.obd.listener.ButtonListener;
import com.telsarix.obd.ui.RpmImgView;
import com.telsarix.obd.ui.SpeedImgView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LandingFragment extends BaseObdFragment implements View.OnClickListener
{
	private TextView timeView, dateView;
	private TextView[] valueViews;
	private SpeedImgView speedGauge;
	private RpmImgView rpmGauge;
	private int speed, coolantTemp, intakeTemp;
	private double rpm, fuelLevel, power;
	private ButtonListener clickListener;

	/**
	 * Set on the first 0x10 response and never cleared here; afterwards 0x0B responses no longer
	 * compute power.
	 */
	private boolean hasMaf;

	@Override
	public void onResult(int mode, int pid, int[] data, int status)
	{
		if (status == 0)
		{
			switch (pid)
			{
				case 0x0D:
					if (data[0] != speed)
					{
						speed = data[0];
						speedGauge.setCurentSpeed(speed);
					}
					break;
				case 0x0C:
				{
					double value = PidDecoder.decodeRpm(data);
					if (value != rpm)
					{
						rpm = value;
						rpmGauge.setCurentSpeed((int)rpm);
					}
					break;
				}
				case 0x10:
				{
					double data_value = PidDecoder.decodeMaf(data);
					double power_value = PidDecoder.toHorsepower(data_value);
					hasMaf = true;
					if (power_value != power)
					{
						power = power_value;
						// Rounded to whole horsepower, e.g. 87.6 shows as 88hp.
						valueViews[3].setText(String.valueOf(Math.round(power))+"hp");
					}
					break;
				}
				case 0x05:
				{
					// Offset of 40, e.g. byte 130 shows 90°C.
					int value = data[0] - 40;
					if (coolantTemp != value)
					{
						coolantTemp = value;
						valueViews[1].setText(value+"°C");
					}
					break;
				}
				case 0x2F:
				{
					// e.g. 200 * 100 / 255 = 78.4%.
					float value = data[0] * 100 / 255f;
					if (fuelLevel != value)
					{
						valueViews[0].setText(String.format("%.1f",value)+"%");
					}
					break;
				}
				case 0x0B:
				{
					int value = data[0];
					// Runs only while no MAF response has arrived; speed and intakeTemp are
					// whatever 0x0D and 0x0F last stored, 0 if they haven't responded.
					if(!hasMaf){
						double pwr_value = PidDecoder.powerFromFuel(speed,value,intakeTemp);
						if (pwr_value != power)
						{
							power = pwr_value;
							valueViews[3].setText(String.valueOf(Math.round(power))+"hp");
						}
					}
					break;
				}
				case 0x0F:
					intakeTemp = data[0] - 40;
					break;
			}
		}
	}

	public void setListener(ButtonListener listener)
	{
		clickListener = listener;
	}

	@Override
	public void showDetails(String key, String data)
	{
		// Writes into the voltage row whatever data is passed; the key is not checked.
		valueViews[2].setText(data);
	}

	@Override
	public int[] getPids()
	{
		// The first four requests are written directly; the optional ones go through storeIfAllowed.
		byte pidLength = 7, counter = 0;
		// Seven slots: four fixed PIDs, then three optional ones.
		int[] pids = new int[pidLength];
		pids[counter++] = 0x0D;
		pids[counter++] = 0x0C;
		pids[counter++] = 0x05;
		pids[counter++] = 0x2F;
		storeIfAllowed(pids, counter++, 0x10);
		storeIfAllowed(pids, counter++, 0x0F);
		storeIfAllowed(pids, counter++, 0x0B);
		return pids;
	}

	@Override
	public String[] getExtraCommands()
	{
		return new String[]{"ATRV\r"};
	}

	@Override
	public int getStatus()
	{
		return 10;
	}

	/**
	 * Does nothing until onCreateView has set both views; formats one Date as abbreviated weekday,
	 * day and month, then as 12-hour time with AM/PM, in the default locale and time zone.
	 */
	public void updateDateTime()
	{
		if ((dateView != null) && (timeView != null))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM");
			Date dt = new Date();
			String date = sdf.format(dt);
			sdf = new SimpleDateFormat("h:mm a");
			String time = sdf.format(dt);
			dateView.setText(date);
			timeView.setText(time);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Clicks that arrive before setListener is called are dropped.
		if (clickListener != null)
			clickListener.onClick(v);
	}

	@Override

	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.content_landing, container, false);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int deviceScreenDimensions = displaymetrics.widthPixels;
		Resources r = getResources();
		// e.g. width 1080 at density 3: px 90, each gauge gets max width (1080 - 90) / 2 = 495;
		// gap 69, so the bar height is 1011 / 4 + 34 = 286.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
		int widthForRpm = (deviceScreenDimensions - px) / 2;
		speedGauge = view.findViewById(R.id.speedoMeter);
		rpmGauge = view.findViewById(R.id.rpmMeter);
		speedGauge.setMaxWidth(widthForRpm);
		rpmGauge.setMaxWidth(widthForRpm);
		LinearLayout barLayout = view.findViewById(R.id.bar_layout);
		ViewGroup.LayoutParams params = barLayout.getLayoutParams();
		int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, r.getDisplayMetrics());
		params.height = (deviceScreenDimensions - gap) / 4 + gap / 2;
		barLayout.setLayoutParams(params);
		valueViews = new TextView[4];
		int idx = 0;
		String[] fieldNames = {"Fuel", "Coolant", "Voltage", "Power"};
		// Assumes barLayout has at least four children, each with lblTxt and valTxt; idx and i
		// move together, so row i holds field i.
		for (int i = 0; i < 4; i++)
		{
			View row = barLayout.getChildAt(i);
			TextView nameTxt = row.findViewById(R.id.lblTxt);
			nameTxt.setText(fieldNames[idx]);
			TextView valTxt = row.findViewById(R.id.valTxt);
			valueViews[idx++] = valTxt;
		}
		dateView = (TextView) view.findViewById(R.id.date);
		timeView = (TextView) view.findViewById(R.id.time);
		ImageView connect = (ImageView) view.findViewById(R.id.cnct_btn);
		connect.setOnClickListener(this);
		((Button) view.findViewById(R.id.prfrmnc_btn)).setOnClickListener(this);
		((Button) view.findViewById(R.id.engine_btn)).setOnClickListener(this);
		((Button) view.findViewById(R.id.dtc_btn)).setOnClickListener(this);
		((Button) view.findViewById(R.id.fuel_btn)).setOnClickListener(this);
		((Button) view.findViewById(R.id.button_login)).setOnClickListener(this);
		updateDateTime();
		// The connect button is enabled only when no connection is established or in progress;
		// with no connection instance it keeps the layout's defaults.
		if (ObdConnection.getInstance() != null)
		{
			switch (ObdConnection.getInstance().getState())
			{
				case STATE_CONNECTED:
					connect.setImageResource(R.drawable.conected);
					connect.setEnabled(false);
					break;
				case STATE_CONNECTING:
					connect.setImageResource(R.drawable.connecting);
					connect.setEnabled(false);
					break;
				case STATE_LISTEN:
				case STATE_NONE:
					connect.setImageResource(R.drawable.connect);
					connect.setEnabled(true);
					break;
			}
		}
		TextView addCar = (TextView) view.findViewById(R.id.add_car_txt);
		addCar.setOnClickListener(this);
		// An empty or missing car entry leaves the add-car text unchanged.
		SharedPreferences preferences = getContext().getSharedPreferences("car_info", Context.MODE_PRIVATE);
		String savedCar = preferences.getString("car","");
		if(!savedCar.isEmpty()){
			addCar.setText(savedCar);
		}
		return view;
	}
}
