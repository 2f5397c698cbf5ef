package com.telsarix.obd;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.telsarix.obd.listener.ButtonListener;

/**
 * The gauge list: one GaugeAdapter row per gauge; a tap opens that gauge in DialerFragment.
 */
public class GaugeFragment extends ListFragment {

    /**
     * The row last tapped; NavHomeActivity passes it to DialerFragment as "position".
     */
    public static int selectedPosition;
    private ButtonListener listener;

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new GaugeAdapter());
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        selectedPosition = position;
        if (listener != null) {
            listener.onValueChanged(R.layout.activity_dialer);
        }
    }
}
