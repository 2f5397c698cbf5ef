package com.telsarix.obd;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsarix.obd.ui.ProgressBarView;

/**
 * "Gen" tab: speed, rpm and power, with a segment bar lit in proportion to rpm.
 */
public class PerformanceFragment extends BaseObdFragment {

    /**
     * The rpm that lights every segment of the bar.
     */
    private static final double FULL_SCALE_RPM = 8000;
    private TextView speedView, rpmView, powerView;
    private ProgressBarView rpmBar;

    @Override
    public void onResult(int mode, int pid, int[] data, int status) {
        if (status == 0) {
            switch (pid) {
                case 0x0D:
                    // Raw byte A is the speed.
                    speedView.setText(String.valueOf(data[0]));
                    break;
                case 0x0C: {
                    double rpm = PidDecoder.decodeRpm(data);
                    rpmView.setText(String.valueOf(Math.round(rpm)));
                    // The ratio is capped at 1. With 40 segments, 6000 rpm lights round(0.75 * 40)
                    // = 30 and 9000 rpm lights all 40.
                    rpmBar.setLitSegments((int) Math.round(Math.min(rpm / FULL_SCALE_RPM, 1)
                            * rpmBar.segmentCount));
                    break;
                }
                case 0x10: {
                    // Power from MAF, as the home page computes it.
                    double power = PidDecoder.toHorsepower(PidDecoder.decodeMaf(data));
                    powerView.setText(String.valueOf(Math.round(power)));
                    break;
                }
            }
        }
    }

    @Override
    public int[] getPids() {
        // Speed, rpm and MAF: exactly the PIDs onResult handles.
        return new int[]{0x0D, 0x0C, 0x10};
    }

    @Override
    public String[] getExtraCommands() {
        return null;
    }

    @Override
    public int getStatus() {
        // The tab index of "Gen".
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_performance, container, false);
        speedView = (TextView) view.findViewById(R.id.speedTxt);
        rpmView = (TextView) view.findViewById(R.id.rpmTxt);
        powerView = (TextView) view.findViewById(R.id.powerTxt);
        rpmBar = (ProgressBarView) view.findViewById(R.id.rpmBar);
        // The bar spans the screen width and rises from the bottom of its layout height.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
                getResources().getDisplayMetrics());
        rpmBar.buildSegments(new int[]{0, height}, getResources().getDisplayMetrics().widthPixels);
        return view;
    }
}
