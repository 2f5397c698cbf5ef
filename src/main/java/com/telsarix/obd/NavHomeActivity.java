/*
 * Hosts the navigation drawer, swaps screen fragments in the content frame, and drives the
 * Bluetooth link to the OBD adapter. onValueChanged maps a menu, button or layout id to a new
 * fragment and records the page in currentPage, which onBackPressed reads to step back. Connecting
 * runs as a chain: onStart asks to enable Bluetooth or calls startConnection, the connect button
 * opens DeviceListActivity, onActivityResult connects to the chosen device, showTitle starts an
 * AdapterInitTask, and onInitialized starts a Timer that runs the CommandScheduler. onDestroy
 * tears down the receiver, the init task, the scheduler, the timer and the connection.
 */
package com.telsarix.obd;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.Status;
import com.telsarix.obd.auth.GoogleSignInHelper;
import com.telsarix.obd.listener.ButtonListener;
import com.telsarix.obd.listener.Screen;
import com.telsarix.obd.connection.ObdConnection;
import com.telsarix.obd.protocol.AdapterInitTask;

import java.util.Timer;

/**
 * Implements the listener interfaces so the activity itself can be handed to fragments, to
 * ObdConnection and to AdapterInitTask as their callback; several Screen callbacks are left empty
 * here.
 */
public class NavHomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ButtonListener, Screen, AdapterInitTask.InitListener {

    /**
     * Set in onCreate; when the device has no adapter, onCreate finishes before building any
     * views.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null until startConnection runs, which is why onResume and onDestroy check it before
     * use.
     */
    private ObdConnection connectionManager;
    /**
     * Time in milliseconds of the last back press on the home page, used to require a second press
     * within 1000 ms before exiting.
     */
    private long lastBackPressTime;
    /**
     * Holds either a layout id (detail pages), a menu id, or R.layout.activity_tab for the four
     * tab buttons; onValueChanged compares against it to skip reopening the page already shown.
     */
    private int currentPage;
    /**
     * Only onInitialized sets this, to true; onPause and the default branch of onClick read it.
     */
    boolean connected;

    /**
     * Created anew in showTitle for each connection; onDestroy cancels it if it is still running.
     */
    private AdapterInitTask btTask;
    /**
     * Stays null until the connect button is tapped in onClick, so every icon update checks it
     * first.
     */
    private ImageView connectButton;
    /**
     * Registered once in onStart and unregistered in onDestroy.
     */
    BroadcastReceiver timeTickReceiver;
    /**
     * Runs the command scheduler; replaced on each onInitialized and cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Picks the sign-out path from the "loginType" intent extra: 1 signs out of Google, 2 out of
     * Facebook, and any other value, including -1 when the extra is missing, just returns to
     * LoginActivity.
     */
    private void logout() {
        int type = getIntent().getIntExtra("loginType", -1);
        switch (type) {
            case 1:
                // The Google path leaves the activity only inside the callback, and only when the
                // status reports success; on failure a toast is shown and the user stays here.
                GoogleSignInHelper.getInstance(this).signOut(new com.google.android.gms.common.api.ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Toast.makeText(getApplicationContext(), getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(NavHomeActivity.this, LoginActivity.class));
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.logout_failure), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 2:
                // The Facebook SDK is initialized before LoginManager is used, then the logout
                // finishes at once without a callback.
                FacebookSdk.sdkInitialize(getApplicationContext());
                LoginManager.getInstance().logOut();
                Toast.makeText(getApplicationContext(), getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(NavHomeActivity.this, LoginActivity.class));
                finish();
                break;
            // Also reached when no login type was passed, since the default is -1.
            default:
                Toast.makeText(getApplicationContext(), getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(NavHomeActivity.this, LoginActivity.class));
                finish();
                break;
        }

    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must choose; only Yes
     * calls logout, and No just closes it.
     */
    private void showLogoutDialog() {
        AlertDialog logouDialog = new AlertDialog.Builder(this).create();
        logouDialog.setCancelable(false);
        logouDialog.setTitle(R.string.app_name);
        logouDialog.setMessage(getResources().getString(R.string.logout_warning));
        logouDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        logouDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        logouDialog.show();
    }

    /**
     * Fetches the connection singleton and registers this activity as its listener; reached from
     * onStart when Bluetooth is already on, or from onActivityResult after the user enables it.
     */
    private void startConnection() {
        connectionManager = ObdConnection.getInstance();
        connectionManager.addListener(NavHomeActivity.this);
    }

    /**
     * Does nothing when page equals currentPage. Each known id builds a fresh fragment and sets
     * its tag name and, where the fragment reports back, sets this activity as its listener; the
     * transaction below then replaces the content frame.
     */
    @Override
    public void onValueChanged(int page) {
        Fragment newFragment = null;
        String name = null;
        if (currentPage != page) {
            switch (page) {
                case R.layout.fragment_service_view:
                    newFragment = new ServiceViewFragment();
                    currentPage = page;
                    Bundle bundle = new Bundle();
                    // The service id comes from the static ServiceHistoryFragment.clickedId, so
                    // that value must be set before this page is requested.
                    bundle.putInt("serviceId", ServiceHistoryFragment.clickedId);
                    newFragment.setArguments(bundle);
                    name = "ServiceViewFragment";
                    break;

                case R.layout.activity_dialer:
                    newFragment = new DialerFragment();
                    currentPage = page;
                    Bundle bndl = new Bundle();
                    // The gauge position comes from the static GaugeFragment.selectedPosition,
                    // read at the moment the page is opened.
                    bndl.putInt("position", GaugeFragment.selectedPosition);
                    newFragment.setArguments(bndl);
                    name = "DialerFragment";
                    break;

                // All four buttons share one TabsFragment and pass their own id as "tab-index".
                // currentPage becomes R.layout.activity_tab rather than the button id, so pressing
                // any of these buttons again still rebuilds the tabs, and back goes home through
                // onReset.
                case R.id.engine_btn:
                    case R.id.fuel_btn:
                    case R.id.dtc_btn:
                    case R.id.prfrmnc_btn:
                    newFragment = new TabsFragment();
                    Bundle drVinfo = new Bundle();
                    drVinfo.putInt("tab-index", page);
                    newFragment.setArguments(drVinfo);
                    name = "TabFragment";
                    currentPage = R.layout.activity_tab;
                    break;

                case R.id.nav_home:
                    newFragment = new LandingFragment();
                    ((LandingFragment) newFragment).setListener(this);
                    // The "HomeFragment" tag is what onInitialized and the time-tick receiver use
                    // to find this fragment later.
                    name = "HomeFragment";
                    currentPage = page;
                    break;
                case R.id.nav_service:
                    newFragment = new ServiceRecordFragment();
                    currentPage = page;
                    ((ServiceRecordFragment) newFragment).setServiceListener(this);
                    name = "ServiceRecordFragment";
                    break;
                case R.id.service_history:
                    newFragment = new ServiceHistoryFragment();
                    ((ServiceHistoryFragment) newFragment).setListener(this);
                    name = "ServiceHistoryFragment";
                    currentPage = page;
                    break;
                case R.id.nav_gen_info:
                    newFragment = new GeneralInfoFragment();
                    name = "GenInfoFragment";
                    currentPage = page;
                    break;
                case R.id.nav_my_car:
                    newFragment = new AddCarFragment();
                    ((AddCarFragment) newFragment).setListener(this);
                    currentPage = page;
                    name = "AddCarFragment";
                    break;
                case R.id.nav_tech_grossary:
                    newFragment = new TechGlossaryFragment();
                    currentPage = page;
                    name = "TechGlossaryFragment";
                    break;
                case R.id.nav_gauges:
                    newFragment = new GaugeFragment();
                    currentPage = page;
                    ((GaugeFragment) newFragment).setListener(this);
                    name = "GaugeFragment";
                    break;
                // Returns straight away, so no transaction or screen tracking runs.
                case R.id.nav_quit:
                    finish();
                    return;
                // Only shows the dialog; currentPage is left alone, so choosing logout again opens
                // the dialog again.
                case R.id.nav_logout:
                    showLogoutDialog();
                    break;
                // Unknown ids leave newFragment null, so nothing is replaced and currentPage keeps
                // its value.
                default:
                    break;
            }
            // The tag name set above is both the fragment tag and the screen name sent to
            // analytics.
            if (null != newFragment) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.content_frame, newFragment, name);
                fragmentTransaction.commit();
                ZeoObdApplication.getInstance().trackScreen(name);
            }
        }
    }

    @Override
    public void onResult(int mode, int pid, int[] data, int status) {
    }

    @Override
    public void onReceive(int pid, int[] values) {
    }

    @Override
    public void onStateChanged(ObdConnection.State state) {
    }

    /**
     * Called once the adapter init has finished. Fragments register their commands with the
     * scheduler only while connected, so a home page that is already showing has registered none
     * and is refreshed here to register them now.
     */
    @Override
    public void onInitialized(String device) {
        connected = true;
        // A second init (after a reconnect) stops the previous timer's thread first.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The timer starts 10 ms after init and then runs the command scheduler every 470 ms;
        // onDestroy cancels it.
        timer.scheduleAtFixedRate(CommandScheduler.getInstance(this), 10, 470);
        Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("HomeFragment");
        if (homeFragment != null && homeFragment.isVisible()) {
            ((LandingFragment) homeFragment).refreshCommands();
        }
    }

    @Override
    public void showDetails(String hex, String realVal) {
    }

    /**
     * Returning true marks the item as selected; the drawer is closed after the page has changed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        onValueChanged(item.getItemId());
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Toasts are posted through runOnUiThread so this callback can come from any thread. Status 0
     * shows nothing, -1 means the adapter is not ELM compatible, -2 means protocol detection
     * failed, and any other value is ignored.
     */
    @Override
    public void onStatus(int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case 0:
                        break;
                    case -1:
                        Toast.makeText(getApplicationContext(), "OBD adapter is not ELM compatible...Connect failed", Toast.LENGTH_LONG).show();
                        break;
                    case -2:
                        Toast.makeText(getApplicationContext(), "Protocol detection failed.. Please keep the vehicle on key ON position", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * Shows the connected device name, then starts a new AdapterInitTask on the connection with
     * this activity as listener, which later reports back through onStatus and onInitialized. The
     * connect button stays disabled while connected.
     */
    @Override
    public void showTitle(String title) {
        Toast.makeText(this, "Connected to " + title, Toast.LENGTH_SHORT).show();
        btTask = new AdapterInitTask(connectionManager, this);
        btTask.execute();
        if (connectButton != null) {
            connectButton.setImageResource(R.drawable.conected);
            connectButton.setEnabled(false);
        }
    }

    @Override
    public int getStatus() {
        return 0;
    }

    /**
     * Puts the connect button back to its connect icon and enables it so the user can reconnect.
     */
    @Override
    public void refresh() {
        if (connectButton != null) {
            connectButton.setImageResource(R.drawable.connect);
            connectButton.setEnabled(true);
        }
        Toast.makeText(getApplicationContext(), "Bluetooth Connection Lost", Toast.LENGTH_SHORT).show();
    }

    /**
     * Always returns to the home page; onBackPressed uses it for pages that have no parent page.
     */
    @Override
    public void onReset() {
        onValueChanged(R.id.nav_home);
    }


    /**
     * Request codes used in this activity: 1 is the device list, 2 is the Bluetooth enable request
     * from onStart, 3 is the enable request from the connect button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BluetoothDevice object
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    connectionManager.connect(device);
                    // The button shows connecting and stays disabled until showTitle marks it
                    // connected or refresh resets it.
                    if (connectButton != null) {
                        connectButton.setImageResource(R.drawable.connecting);
                        connectButton.setEnabled(false);
                    }
                }
                break;
            case 2:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    startConnection();
                } else {
                    // User did not enable Bluetooth or an error occured
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                // When the request to enable Bluetooth from the connect button returns
                if (resultCode == Activity.RESULT_OK) {
                    // Unlike code 2, this opens the device list right away, so the user does not
                    // have to tap connect a second time.
                    startConnection();
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                }
                break;
        }

    }

    /**
     * Steps back in this order: an open drawer is closed first; the dialer returns to the gauges
     * and a service view returns to the history; any other page except home goes home. On home,
     * lastBackPressTime starts at 0, so the first press only shows the snackbar. Example: a press
     * at 5000 ms stores 5000; a press at 5800 exits because 6000 > 5800; a press at 6200 instead
     * shows the snackbar again and stores 6200.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if (currentPage == R.layout.activity_dialer) {
                onValueChanged(R.id.nav_gauges);
            } else if (currentPage == R.layout.fragment_service_view) {
                onValueChanged(R.id.service_history);
            } else if (currentPage != R.id.nav_home) {
                onReset();
            } else {
                if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                } else {
                    Snackbar.make((LinearLayout) findViewById(R.id.cordinatorLayout), "Tap back button twice to exit", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    lastBackPressTime = System.currentTimeMillis();
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_car_txt:
                onValueChanged(R.id.nav_my_car);
                break;
            case R.id.button_gauge:
                onValueChanged(R.id.nav_gauges);
                break;
            case R.id.button_gen_info:
                onValueChanged(R.id.nav_gen_info);
                break;
            case R.id.button_login:
                // Login type 3 sends the user to LoginActivity; any other type only shows the
                // already-logged-in message.
                int type = getIntent().getIntExtra("loginType", -1);
                if (type == 3) {
                    startActivity(new Intent(NavHomeActivity.this, LoginActivity.class));
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_logged_in), Toast.LENGTH_SHORT).show();
                }
                break;
            // With Bluetooth off, the enable request uses code 3 so its result goes on to the
            // device list; otherwise the device list opens directly with code 1.
            case R.id.cnct_btn:
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 3);
                } else {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                }
                // Keeps the tapped view so later connection callbacks can change its icon.
                connectButton = (ImageView) v;
                break;
            default:
                // Without a finished adapter init, the user is warned, but the page still opens.
                if (!connected) {
                    Toast.makeText(this, "Please connect to OBD adapter", Toast.LENGTH_LONG).show();
                }
                onValueChanged(v.getId());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Bluetooth adapter is checked before setContentView, so on a device without one no
        // layout is built.
        super.onCreate(savedInstanceState);
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_nav_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        View header = navigationView.getHeaderView(0);

        // currentPage is still 0 here, and resource ids are never 0, so the home page is always
        // put in.
        onValueChanged(R.id.nav_home);

        // The header is filled in only when the login screen passed a "data" bundle; otherwise it
        // keeps its layout defaults.
        Bundle bundle = getIntent().getBundleExtra("data");
        String name = null;
        String imgUrl = null;
        if (bundle != null) {
            name = bundle.getString("name");
            bundle.getString("email");
            imgUrl = bundle.getString("url");

            if (name != null) {
                TextView user = (TextView) header.findViewById(R.id.user);
                user.setText(name);
            }

            if (imgUrl != null) {
                final ImageView imageView = (ImageView) header.findViewById(R.id.userImg);
                // Glide shows a 20 percent size thumbnail first, then the full image, in the
                // drawer header.
                com.bumptech.glide.Glide.with(getApplicationContext()).load(imgUrl).thumbnail(0.2f)
                        .into(imageView);

            }
            TextView car = (TextView) header.findViewById(R.id.car_name);
            SharedPreferences preferences = getSharedPreferences("car_info", MODE_PRIVATE);
            // An empty or missing car name leaves the header text from the layout as it is.
            String carName = preferences.getString("car", "");
            if (!carName.isEmpty()) {
                car.setText(carName);
            }
        }


    }

    /**
     * Stops everything the connection chain started: the receiver, a running init task
     * (interrupted by cancel(true)), the scheduler task, the timer thread, and then pauses and
     * stops the connection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeTickReceiver != null) unregisterReceiver(timeTickReceiver);
        if (btTask != null && btTask.getStatus() == AsyncTask.Status.RUNNING) {
            btTask.cancel(true);
        }
        CommandScheduler scheduler = CommandScheduler.getInstance(null);
        if (scheduler != null)
            scheduler.cancel();

        if (timer != null) timer.cancel();
        ObdConnection.getInstance().pause();
        if (connectionManager != null) {
            connectionManager.stop();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the link only after the adapter has been initialized.
        if (connected) ObdConnection.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the connection service when it has fallen back to STATE_NONE, for example after
        // onPause.
        if (connectionManager != null && connectionManager.getState() == ObdConnection.State.STATE_NONE) {
            connectionManager.start();
        }
    }

    @Override
    protected void onStart() {
        // The receiver is kept in the field, so returning to the activity does not register it a
        // second time.
        if (timeTickReceiver == null) {
            timeTickReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_TIME_TICK fires every minute, which keeps the home page clock current
                    // while the page is visible.
                    if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("HomeFragment");
                        if (homeFragment != null && homeFragment.isVisible()) {
                            ((LandingFragment) homeFragment).updateDateTime();
                        }
                    }
                }
            };
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
        // Enabling Bluetooth uses request code 2, so startConnection runs only once the user
        // agrees; with Bluetooth already on, the connection is set up here once.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        } else if (connectionManager == null) {
            startConnection();
        }
        super.onStart();
    }

}
