/*
 * Runs the app's one screen. onCreate stores itself and the AudioManager in statics and builds the
 * view. It then calls startLink at once if every permission is held; otherwise it requests the
 * missing ones and lets the permission answer call startLink. startLink hands off to
 * QsoLinkService and to the BLE manager's startup scan. Other threads reach back through the
 * static instance to change the status and verbose text, always through runOnUiThread, and to
 * store the last BLE address in shared preferences.
 */
package peldalin.qsolink.lite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: shows the BLE button's state and the verbose lines, and starts the audio
 * service and the BLE button once the runtime permissions are granted. Its statics are read from
 * the audio and BLE threads.
 */
public class MainActivity extends Activity {
    private static final String TAG = "QSOLink_Lite_Main";
    private static final int PERMISSION_REQUEST = 1;

    public static MainActivity instance;
    public static AudioManager audioManager;
    // Read by the mic loop; the native core sets it on a BLE button press/release.
    public static volatile boolean m_isPttActive = false;

    static {
        // Bound here, before NativeAudioIO or BleBluetoothManager call their natives.
        System.loadLibrary("qsolink_lite");
    }

    private TextView mBleStatus;
    private TextView mVerboseLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything starts, so that appendVerbose and the static callbacks from other
        // threads find this screen.
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.activity_main);
        mBleStatus = findViewById(R.id.ble_status);
        mVerboseLog = findViewById(R.id.verbose_log);

        // From Android 12 (S), Bluetooth scanning and connecting are separate runtime permissions;
        // older releases need fine location to see BLE scan results.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
            : new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION };
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Only the permissions not yet granted are requested. For example, with RECORD_AUDIO
        // granted and both Bluetooth permissions missing, the request lists just those two.
        if (missing.isEmpty()) startLink();
        else requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both starts wait for this answer, whatever it is.
        if (requestCode == PERMISSION_REQUEST) startLink();
    }

    private void startLink() {
        Log.i(TAG, "Starting audio service and BLE button");
        QsoLinkService.startService(this);
        BleBluetoothManager.getInstance().autoStartStartupScan();
    }

    /** True while media output goes to a Bluetooth A2DP device, such as a car's audio. */
    public static boolean isCurrentRouteCarA2dp() {
        if (audioManager == null) return false;
        // Any A2DP output counts, not only the one now playing. The device list is read again on
        // each call, so the answer follows connects and disconnects.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
        }
        return false;
    }

    /** Called from BLE callback threads. */
    public static void notifyBlePttStatus(boolean connected, String name, String address) {
        final MainActivity activity = instance;
        // The instance is read once, so the posted lambda and its getString calls use the same
        // activity.
        activity.runOnUiThread(() -> activity.mBleStatus.setText(connected
            ? activity.getString(R.string.ble_connected, name, address)
            : activity.getString(R.string.ble_not_connected)));
    }

    /** Read back by BleBluetoothManager from the same file and key. */
    public static void saveBleAddress(String address) {
        // apply() writes to disk in the background, but the in-memory value is visible to readers
        // at once.
        instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE).edit()
            .putString("last_ble_address", address).apply();
    }

    void appendVerbose(String line) {
        // Posted to the UI thread because sendVerbose can run on any thread; each message becomes
        // one line.
        runOnUiThread(() -> mVerboseLog.append(line + "\n"));
    }
}
