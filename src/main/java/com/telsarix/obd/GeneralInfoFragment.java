/*
 * Shows vehicle and device details and whether a diagnostic status is available. onCreateView
 * fills static fields from HexUtils values, build properties and the package's version name, and
 * keeps statusView. onResult then updates statusView from each successful PID 0x01 response.
 */
package com.telsarix.obd;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GeneralInfoFragment extends BaseObdFragment {

    TextView statusView;

    @Override
    public void onResult(int mode, int pid, int[] data, int status) {
        if (status == 0 && pid == 1) {
            // Tests the top bit of the first byte: e.g. 0x83 >> 7 is 1 and shows the available
            // text, while 0x03 shows the not-available one.
            if ((data[0] >> 7) == 1) {
                statusView.setText(getResources().getText(R.string.avail));
            } else {
                statusView.setText(getResources().getText(R.string.na));
            }
        }
    }

    @Override
    public int[] getPids() {
        return new int[]{0x01};
    }

    @Override
    public String[] getExtraCommands() {
        return new String[]{
        };
    }

    @Override
    public int getStatus() {
        return 12;
    }

    @Override

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gen_info, container, false);
        // Each HexUtils value is written only when non-null; otherwise the layout's own text
        // stays.
        if (HexUtils.getProtocol() != null)
            ((TextView) view.findViewById(R.id.protocol)).setText(HexUtils.getProtocol());
        if (HexUtils.getCvn() != null)
            ((TextView) view.findViewById(R.id.cvn)).setText(HexUtils.getCvn());
        if (HexUtils.getVin() != null)
            ((TextView) view.findViewById(R.id.vin)).setText(HexUtils.getVin());
        if (HexUtils.getCalId() != null)
            ((TextView) view.findViewById(R.id.cal_id)).setText(HexUtils.getCalId());
        ((TextView) view.findViewById(R.id.phone)).setText(String.format("%s%s%s", Build.MANUFACTURER, "-", Build.MODEL));
        ((TextView) view.findViewById(R.id.android)).setText(Build.VERSION.RELEASE);
        // A missing package entry is only logged and the version field keeps its layout text.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            ((TextView) view.findViewById(R.id.app_vrsn)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (HexUtils.getObdInfo() != null)
            ((TextView) view.findViewById(R.id.obd_info)).setText(HexUtils.getObdInfo());
        statusView = (TextView) view.findViewById(R.id.dtc_sts);
        return view;
    }

}
