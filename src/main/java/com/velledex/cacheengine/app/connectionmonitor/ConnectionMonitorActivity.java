/*
 * Shows a live diagnostic screen of the device's connectivity: Wi-Fi state and RSSI, cellular
 * service, data and signal state, call state, cell location, data activity, and wlan0 interface
 * counters. Telephony events arrive through a PhoneStateListener that is registered only once both
 * required permissions are held. Wi-Fi updates arrive through a broadcast receiver registered in
 * onResume. A background thread re-reads kernel statistics files each second and posts the text to
 * the main thread. onResume starts the receiver and the thread and onPause tears them down, with
 * the shared running flag bounding the stats loop.
 */
package com.velledex.cacheengine.app.connectionmonitor;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.ConnectionModeHelper;
import com.velledex.cacheengine.SignalLevelHelper;
import com.velledex.cacheengine.VpnDetector;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import broadcast.BroadcastHelper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import javax.inject.Inject;
import org.slf4j.Logger;

import app.dcp.AddressResolver;

import permissions.PermissionUtils;
import com.velledex.cacheengine.R;

import androidx.core.app.ActivityCompat;

public class ConnectionMonitorActivity extends Activity {

    /**
     * Used only to report a broadcast action the Wi-Fi receiver did not expect.
     */
    private static final Logger logger = MoboLogger.INSTANCE.getLogger(ConnectionMonitorActivity.class.getSimpleName());

    /**
     * Set true in onResume before the stats thread starts and false in onPause; the stats loop
     * keeps going only while it is true.
     */
    private boolean running = false;
    /**
     * Both halves of the cell state label start empty, so after only a service-state callback the
     * label shows the service name followed by " / " and nothing more.
     */
    private String cellNetworkType = "";
    private String cellDataState = "";
    private int dataConnectionState;
    private String[] signalLevelNames;
    private BroadcastReceiver wifiReceiver;
    private Thread statsThread;
    @Inject
    public AddressResolver domainProvider;
    private SimpleCallbackAPI<String> statsCallback;
    /**
     * Each callback writes its result straight into one or two views and then calls the default
     * implementation.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            final TextView stateName = (TextView) findViewById(R.id.call_state_name);
            final CharSequence callState = VpnDetector.callStateName(state, incomingNumber);
            stateName.setText(callState);
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            final TextView locationName = (TextView) findViewById(R.id.location_name);
            final String locationStr = location.toString();
            locationName.setText(locationStr);
            super.onCellLocationChanged(location);
        }

        @Override
        public void onDataActivity(int direction) {
            final TextView stateName = (TextView) findViewById(R.id.data_activity_name);
            final CharSequence directionStr = VpnDetector.dataActivityName(direction);
            stateName.setText(directionStr);

            final TextView domainName = (TextView) findViewById(R.id.data_activity_domain);
            final CharSequence domain = "Opening domain: " + domainProvider.getCurrentDomain();
            domainName.setText(domain);

            super.onDataActivity(direction);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // The raw state is stored on every change, but only DATA_CONNECTED changes the label,
            // so other states leave the last connected text on screen.
            dataConnectionState = state;
            if (state == TelephonyManager.DATA_CONNECTED) {
                final String stateStr = VpnDetector.dataConnectionStateName(state, networkType);
                setCellDataState(stateStr);
            }
            super.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            // A service change blanks the cell signal views until the next
            // onSignalStrengthsChanged refills them.
            final String serviceState = VpnDetector.serviceStateName(state.getState());
            setCellNetworkType(serviceState);
            clearCellSignal();
            super.onServiceStateChanged(state);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            updateCellSignal(signalStrength);
            super.onSignalStrengthsChanged(signalStrength);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this window is shown, so the live readings stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final ComponentProvider componentProvider = ComponentProvider.INSTANCE;
        // Injection has to happen here, before setContentView and before requestPermissions,
        // because the phone listener dereferences domainProvider once it is registered.
        final AppComponent appComponent = (AppComponent) componentProvider.forContext(getApplicationContext()).getComponent();
        appComponent.inject(this);


        setContentView(R.layout.activity_connection_monitor);

        signalLevelNames = getResources().getStringArray(R.array.signal_level_names);

        // Check for the needed permissions. If needed
        // launch the request dialog...
        requestPermissions();

        // Routes a delivered string into the user activity label.
        statsCallback = (s) -> {
            showUserActivity(s);
        };
    }

    @Override
    protected void onDestroy() {
        stopPhoneListening();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clearing the flag first and then interrupting wakes the thread out of its one-second
        // sleep, so it exits at once instead of after one more pass.
        this.running = false;
        try {
            statsThread.interrupt();
        }
        catch (SecurityException ignored) {
        }
        // Both registrations are removed here and recreated by onResume through
        // registerWifiReceiver and requestPermissions.
        unregisterWifiReceiver();
        stopPhoneListening();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] perm, int[] results) {
        // The request code and result array are ignored; both permissions are re-checked, so the
        // first of the two separate grants does nothing and listening starts only after the
        // second.
        if (hasLocationPermission()) {
            // User allowed us access.
            listenPhoneState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the thread starts so its loop runs at least one pass.
        this.running = true;
        // Re-registers the phone listener that onPause removed, or asks again for whichever
        // permission is still missing.
        requestPermissions();
        registerWifiReceiver();

        // Show network statistics on the UI once a second...
        final Handler handler = new Handler(Looper.getMainLooper());
        // A new thread is created on every resume; the previous one was interrupted in onPause.
        statsThread = new Thread() {

            // Returns the first line of the file, "?" when the file is empty, or the first ten
            // characters of the exception message when reading fails. A tx_bytes file holding
            // "123456" yields "123456".
            final String readStat(String filePath) {
                RandomAccessFile reader = null;
                String s = "?";
                try {
                    reader = new RandomAccessFile(filePath, "r");
                    String line = reader.readLine();
                    s = (line == null ? "?" : line);
                } catch (IOException e) {
                    s = e.getMessage().substring(0, 10);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return s;
            }

            // Builds four lines, each as transmit / receive. With tx_bytes 1024 and rx_bytes 2048
            // the first line reads "Bytes: 1024 / 2048".
            void appendStats(StringBuilder sb) {
                sb.append("Bytes: ");
                sb.append(readStat("/sys/class/net/wlan0/statistics/tx_bytes"));
                sb.append(" / ");
                sb.append(readStat("/sys/class/net/wlan0/statistics/rx_bytes"));
                sb.append('\n');
                sb.append("Packets: ");
                sb.append(readStat("/sys/class/net/wlan0/statistics/tx_packets"));
                sb.append(" / ");
                sb.append(readStat("/sys/class/net/wlan0/statistics/rx_packets"));
                sb.append('\n');
                sb.append("Dropped: ");
                sb.append(readStat("/sys/class/net/wlan0/statistics/tx_dropped"));
                sb.append(" / ");
                sb.append(readStat("/sys/class/net/wlan0/statistics/rx_dropped"));
                sb.append('\n');
                sb.append("Errors: ");
                sb.append(readStat("/sys/class/net/wlan0/statistics/tx_errors"));
                sb.append(" / ");
                sb.append(readStat("/sys/class/net/wlan0/statistics/rx_errors"));
                sb.append('\n');
            }

            @Override
            public void run() {
                while (running) {
                    // A fresh builder on each pass means the posted runnable owns its text and is
                    // never changed by the next pass.
                    final StringBuilder sb = new StringBuilder();
                    appendStats(sb);
                    // The views are touched only through the main-looper handler, never from this
                    // worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNetStats(sb.toString());
                        }
                    });
                    try {
                        // An interrupt ends this loop, even if running has been set again by a
                        // later resume.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Returning here ends the thread for good, and onResume will start a new
                        // one.
                        return;
                    }
                }
            }
        };
        statsThread.start();
    }

    /**
     * Both PermissionUtils.REQUIRED_PERMISSION and fine location must be held; either one alone is
     * not enough to listen.
     */
    private boolean hasLocationPermission() {
        return (PermissionUtils.hasPermission(this, PermissionUtils.REQUIRED_PERMISSION) &&
                PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ));
    }

    /**
     * Resets the Wi-Fi label to empty and the bar to zero after Wi-Fi is switched on or off.
     */
    private void clearWifiSignal() {
        final TextView wifiSignalLevelName = (TextView) findViewById(R.id.wifi_signal_level_name);
        wifiSignalLevelName.setText("");
        ((ProgressBar) findViewById(R.id.wifi_signal_level_progressBar)).setProgress(0);
    }

    /**
     * Blanks the cell details text and zeroes its bar; the level name label is left as it was.
     */
    private void clearCellSignal() {
        ((TextView)findViewById(R.id.cell_signal_details)).setText("");
        ((ProgressBar)findViewById(R.id.cell_signal_level_progressBar)).setProgress(0);
    }

    private void showUserActivity(String userActivities) {
        TextView userActivityView = (TextView) findViewById(R.id.user_activity_name);
        userActivityView.setText(userActivities);
    }

    private void showNetStats(String stats) {
        ((TextView) findViewById(R.id.net_stats_name)).setText(stats);
    }

    /**
     * Either starts listening right away or asks for the missing permissions, and the result
     * arrives later in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if( hasLocationPermission() ) {
            listenPhoneState();
        } else {
            // Request each missing permission separately.
            if ( !PermissionUtils.hasPermission(this, PermissionUtils.REQUIRED_PERMISSION) ) {
                // Each request uses its own request code, but onRequestPermissionsResult does not
                // distinguish them.
                ActivityCompat.requestPermissions(this, new String[] {PermissionUtils.REQUIRED_PERMISSION}, 124);
            }

            if ( !PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION )) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION }, 123);
            }
        }
    }

    private void listenPhoneState() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Listen extra events on API>=17
        final int events = ( PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
                | PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
                | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CELL_INFO );

        // Registering the same listener again replaces its event mask rather than adding a second
        // registration.
        telephonyManager.listen(phoneStateListener, events);
    }

    private void stopPhoneListening() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // LISTEN_NONE removes every event for this listener.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void unregisterWifiReceiver() {
        BroadcastHelper.unregisterReceiver(this, wifiReceiver);
        // Cleared so that the next onResume builds and registers a new receiver.
        wifiReceiver = null;
    }

    private void registerWifiReceiver() {
        // Initial update, state change broadcasts will bring
        // future ones.
        updateWifiState(this, null);

        // RSSI changes update only the signal views; the other three actions refresh the state
        // text or reset the signal.
        final IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                        || WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)
                        || WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action) ) {
                    if( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                        // State turned on or off,
                        // so reset signal display
                        clearWifiSignal();
                    }
                    else {
                        // When the extra is absent, networkInfo is null and updateWifiState falls
                        // back to querying WifiManager directly.
                        final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        updateWifiState(context, networkInfo);
                    }
                }
                else if( WifiManager.RSSI_CHANGED_ACTION.equals(action) ) {
                    // A missing extra defaults to 0 and is shown as "0 dBm".
                    final int newRssi = intent.getIntExtra( WifiManager.EXTRA_NEW_RSSI, 0 );
                    updateWifiSignal(newRssi);
                }
                else {
                    logger.error("Unexpected action: {}", action);
                }
            }
        };
        BroadcastHelper.registerReceiver( getApplicationContext(), wifiReceiver, filter, true );
    }

    /**
     * With a non-null networkInfo that is not a connected Wi-Fi network, the label reads "UNKNOWN"
     * and the signal views stay untouched. Otherwise, disabled Wi-Fi gives "NOT ENABLED". Enabled
     * Wi-Fi whose supplicant has not reached COMPLETED gives "NOT CONNECTED" while still
     * refreshing the RSSI. A completed association gives the SSID, then " / ", then the operator
     * name.
     */
    private void updateWifiState(final Context context, final NetworkInfo networkInfo) {
        String state = "UNKNOWN";
        if( networkInfo == null || (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) ) {
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            final int wifiState = wifiManager.getWifiState();
            if( wifiState == WifiManager.WIFI_STATE_ENABLED ) {
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    final String ssid = wifiInfo.getSSID();
                    String opName = ConnectionModeHelper.getOperatorName(context, ConnectionType.WIFI, false);
                    state = ssid + " / " + opName;
                } else {
                    state = "NOT CONNECTED";
                }
                updateWifiSignal(wifiInfo.getRssi());
            } else {
                state = "NOT ENABLED";
            }
        }
        final TextView wifiState = (TextView) findViewById(R.id.wifi_state_name);
        wifiState.setText(state);
    }

    /**
     * The label shows the raw reading, so -65 becomes "-65 dBm", while the bar position comes from
     * ConnectionModeHelper.rssiToProgress.
     */
    private void updateWifiSignal(int rssi) {
        final String level = rssi + " dBm";
        ((TextView)findViewById(R.id.wifi_signal_level_name)).setText(level);
        int rssiDescription = ConnectionModeHelper.rssiToProgress(rssi);
        ((ProgressBar)findViewById(R.id.wifi_signal_level_progressBar)).setProgress(rssiDescription);
    }

    /**
     * Each setter stores its own half and redraws both, so the label is right whichever callback
     * arrives first.
     */
    private void setCellNetworkType(String cellNetworkType) {
        this.cellNetworkType = cellNetworkType;
        final TextView cellState = (TextView) findViewById(R.id.cell_state_name);
        cellState.setText(this.cellNetworkType + " / " + cellDataState);
    }

    private void setCellDataState(String cellDataState) {
        this.cellDataState = cellDataState;
        final TextView cellState = (TextView) findViewById(R.id.cell_state_name);
        cellState.setText(cellNetworkType + " / " + this.cellDataState);
    }

    /**
     * Reads, through reflection, the fields declared on the runtime class of the SignalStrength.
     * It keeps fields whose names contain Gsm or Lte when isGsm is true, and Cdma or Evdo
     * otherwise. It appends each Integer value followed by a space, so two matching int fields
     * holding 12 and -95 give "12 -95 ". Non-integer fields, fields declared on superclasses, and
     * fields that cannot be read are skipped.
     */
    private String collectSignalValues(SignalStrength signalStrength) {
        final StringBuilder sb = new StringBuilder();
        final Class<? extends SignalStrength> aClass = signalStrength.getClass();
        for(Field f : aClass.getDeclaredFields()) {
            boolean isGSM = signalStrength.isGsm();
            if( (isGSM && ( f.getName().contains("Gsm") || f.getName().contains("Lte") ))
                || (!isGSM && ( f.getName().contains("Cdma") || f.getName().contains("Evdo") ))) {
                f.setAccessible(true);
                try {
                    final Object o = f.get(signalStrength);
                    if( o instanceof Integer ) {
                        sb.append(f.get(signalStrength));
                        sb.append(' ');
                    }
                }
                catch(IllegalAccessException ignored) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * SignalLevelHelper supplies both the level name, through toString, and the bar position,
     * through getProgress, while the details line holds the raw per-field values.
     */
    private void updateCellSignal(SignalStrength signalStrength) {
        final SignalLevelHelper.SignalLevel progress = SignalLevelHelper.getSignalLevel(getApplicationContext(), signalStrength);
        final String details = collectSignalValues(signalStrength);
        ((TextView)findViewById(R.id.cell_signal_details)).setText(details);
        ((TextView)findViewById(R.id.cell_signal_level_name)).setText(progress.toString());
        ((ProgressBar) findViewById(R.id.cell_signal_level_progressBar)).setProgress(progress.getProgress());
    }
}
