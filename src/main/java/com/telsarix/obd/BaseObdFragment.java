package com.telsarix.obd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.telsarix.obd.listener.Screen;
import com.telsarix.obd.connection.ObdConnection;
import com.telsarix.obd.model.Command;

import java.util.ArrayList;

public abstract class BaseObdFragment extends Fragment implements Screen {

    public static int activeMode = 0;
    private ObdConnection connection = ObdConnection.getInstance();
    SharedPreferences.Editor prefsEditor;
    private CommandScheduler scheduler = CommandScheduler.getInstance(null);
    private SharedPreferences prefs;

    @Override
    public void onReceive(int pid, int[] values) {
        if (values != null) {
            StringBuilder hexString = new StringBuilder();
            // Each value gets a leading zero when 0xf or less and a space after it; for example
            // {5, 171} is stored as "05 ab".
            for (int a : values) {
                if (a <= 0xf) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(a)).append(" ");
            }
            // The key is the PID in lowercase hex without padding, the same key loadPidValues
            // reads.
            prefsEditor.putString(Integer.toHexString(pid), hexString.toString().trim());
            prefsEditor.commit();
        }
    }

    @Override
    public void onStateChanged(ObdConnection.State state) {

    }


    public synchronized void sendCommand(String hexCommand) {
        int repeat = 0;
        // Repeat is 1 only when this screen's status equals the shared activeMode.
        if (getStatus() == activeMode) {
            repeat = 1;
        }
        connection.send(new Command(getStatus(), (byte) repeat, hexCommand));
    }


    public abstract int[] getPids();

    public abstract String[] getExtraCommands();


    @Override
    public void showDetails(String hex, String realVal) {

    }

    /**
     * A null allowed list means every PID is allowed; a PID that is not allowed leaves result
     * unchanged and returns false.
     */
    boolean storeIfAllowed(int result[], int index, int supp) {
        boolean flag = true;
        ArrayList<Integer> filteredCmds = HexUtils.getSupportedPids();
        if (filteredCmds == null || filteredCmds.contains(supp)) {
            result[index] = supp;
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    public void showTitle(String title) {

    }


    public int[] loadPidValues(int i) {
        int[] array = null;
        // Empty or missing stored text gives null, not an empty array.
        String savedHex = prefs.getString(Integer.toHexString(i), null);
        if (savedHex != null && !savedHex.isEmpty()) {
            String hexValues[] = savedHex.split(" ");
            array = new int[hexValues.length];
            int mark = 0;
            for (String hex : hexValues) {
                array[mark++] = Integer.valueOf(hex.trim(), 16);
            }
        }
        return array;
    }

    @Override
    public void refresh() {

    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}.
     * <p/>
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     * <p/>
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preferences file is named from the app name string; prefs and the editor are null
        // until onCreate runs.
        prefs = getContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        connection.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        stopTask();
        super.onDestroyView();
    }


    public void refreshCommands() {
        int[] pids = getPids();
        String[] extraCommands = getExtraCommands();
        if (pids != null && pids.length > 0) {
            int extraLength = extraCommands != null ? extraCommands.length : 0;
            // The array is sized for every PID, but zero PIDs are skipped, so trailing slots can
            // be null.
            String commands[] = new String[pids.length + extraLength];
            int fCount = 0;
            for (int pid : pids) {
                if (pid == 0) continue;
                int[] previousValues = loadPidValues(pid);
                if (previousValues != null)
                    onResult(1, pid, previousValues, 0);
                // Each request is mode 01 plus the PID in hex, ending in a carriage return.
                commands[fCount++] = HexUtils.toHex(1) + HexUtils.toHex(pid) + "\r";
            }
            if (extraCommands != null) {
                for (String extracommand : extraCommands) {
                    commands[fCount++] = extracommand;
                }
            }
            // Commands are registered only while connected and once the scheduler exists;
            // otherwise refreshCommands must be called again once the connection is up.
            scheduler = CommandScheduler.getInstance(null);
            if (scheduler != null && connection.getState() == ObdConnection.State.STATE_CONNECTED) {
                scheduler.register(this, commands);
            }
        }
    }

    public void stopTask() {
        if (scheduler != null) {
            scheduler.unregister(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is added when the view is created but removed only in onDestroy, while
        // polling stops in onDestroyView.
        connection.addListener(this);
        refreshCommands();
        super.onViewCreated(view, savedInstanceState);
    }


}
