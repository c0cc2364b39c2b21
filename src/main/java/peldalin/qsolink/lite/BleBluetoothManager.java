/*
 * Connects the app to one Bluetooth LE push-to-talk button through the Nordic BleManager and
 * forwards each button notification to native code as pressed or released. At startup it either
 * locks the session on a saved address and connects to it directly, or turns on a perpetual cycle
 * of 15-second scans followed by 10-second rests. A scan result matches on the saved address, the
 * advertised FFE0 service or a name keyword; a match locks the session, stops scanning and
 * connects. Observer callbacks report status to MainActivity and mirror progress through
 * SppBluetoothManager. Some failures clear the lock and post a new scan on the main-thread
 * handler. mDeviceLockedThisSession and mIsInfiniteScanActive together decide whether a scan may
 * start or be rescheduled.
 */
package peldalin.qsolink.lite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class BleBluetoothManager extends BleManager implements ConnectionObserver {
    private static final String TAG = "QSOLink_BLE_Nordic";
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Lazily created singleton; getInstance must run after MainActivity.instance is set, because
     * that object is the context handed to BleManager.
     */
    private static BleBluetoothManager instance;
    /**
     * Every stop timeout, rest period and delayed rescan is posted here, so all of them run on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsScanning = false;
    /**
     * The pending 15-second stop timeout, kept so that a new scan can cancel the one before it.
     */
    private Runnable mStopScanRunnable;
    private String mLastAddress = null;
    /**
     * Set by the required-service check when FFE1 is found, and cleared when the library
     * invalidates services.
     */
    private BluetoothGattCharacteristic mPttChar;
    /**
     * While true, startScan returns at once. It is set by a scan match or by a startup with a
     * saved address, and cleared by connect failures, timeout or not-supported disconnects, and
     * resetSession.
     */
    private boolean mDeviceLockedThisSession = false;
    /**
     * Perpetual scan mode lets rest periods and failure handlers post a new scan. Only
     * autoStartStartupScan turns it on.
     */
    private boolean mIsInfiniteScanActive = false;

    private BleBluetoothManager(Context context) {
        super(context);
        setConnectionObserver(this);
    }

    public static synchronized BleBluetoothManager getInstance() {
        if (instance == null) instance = new BleBluetoothManager(MainActivity.instance);
        return instance;
    }

    @Override
    public void log(int priority, @NonNull String message) {
        Log.println(priority, TAG, message);
        // Messages at INFO or higher are also sent as verbose lines; any exception from
        // SppBluetoothManager is swallowed so that logging itself cannot throw.
        if (priority >= Log.INFO) {
            try { SppBluetoothManager.getInstance().sendVerbose("BLE: " + message); } catch (Exception ignored) {}
        }
    }

    @Override
    protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
        // A device is accepted only if service FFE0 exposes characteristic FFE1. Returning false
        // makes the Nordic library treat it as unsupported.
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null) mPttChar = service.getCharacteristic(CHARACTERISTIC_UUID);
        return mPttChar != null;
    }

    @Override
    protected void initialize() {
        Log.w(TAG, "BLE_READY: Initializing characteristic notifications");
        boostBlePriority();
        // Only the first byte of each packet counts: 0x00 means released and any other value, such
        // as 0x01, means pressed. Empty packets are ignored.
        setNotificationCallback(mPttChar).with((device, data) -> {
            if (data.size() > 0) {
                boolean isPressed = data.getByte(0) != 0;
                notifyBlePttEvent(isPressed);
            }
        });
        // Queued after the connection-priority request from boostBlePriority, so the high priority
        // is requested before the button starts sending.
        enableNotifications(mPttChar).enqueue();
    }

    @Override
    protected void onServicesInvalidated() { mPttChar = null; }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        try { SppBluetoothManager.getInstance().sendVerbose("BLE: Connecting..."); } catch (Exception ignored) {}
    }

    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        try { SppBluetoothManager.getInstance().sendVerbose("BLE: Connected, discovering services..."); } catch (Exception ignored) {}
    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {
        String name = device.getName();
        // The button may advertise no name, so a fixed label is shown instead.
        if (name == null || name.isEmpty()) name = "PTT Button";
        MainActivity.notifyBlePttStatus(true, name, device.getAddress());
        try { SppBluetoothManager.getInstance().sendVerbose("BLE: Connected to " + name); } catch (Exception ignored) {}
    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        try { SppBluetoothManager.getInstance().sendVerbose("BLE: Disconnecting..."); } catch (Exception ignored) {}
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
        // Every disconnect, clean or not, reports the button as gone before the reason is
        // examined.
        MainActivity.notifyBlePttStatus(false, "", "");
        if (reason == REASON_SUCCESS) { // clean disconnect
            try { SppBluetoothManager.getInstance().sendVerbose("BLE: Disconnected"); } catch (Exception ignored) {}
        } else {
            try { SppBluetoothManager.getInstance().sendVerbose("BLE FAILED: Connection lost (Error " + reason + ")"); } catch (Exception ignored) {}
            // Only REASON_NOT_SUPPORTED and REASON_TIMEOUT unlock the session and forget the
            // address. Other failure reasons keep the lock and schedule nothing.
            if (reason == REASON_NOT_SUPPORTED || reason == REASON_TIMEOUT) {
                Log.w(TAG, "BLE: Faux positif ou perte. Déverrouillage de la session.");
                mDeviceLockedThisSession = false;
                mLastAddress = null;
                MainActivity.saveBleAddress(null);
                // The rescan after 3 s happens only in perpetual mode; otherwise the session is
                // unlocked but nothing scans until startScan is called.
                if (mIsInfiniteScanActive) mHandler.postDelayed(this::startScan, 3000);
            }
        }
    }

    @Override
    public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
        // Unlike a disconnect, every failed connect unlocks the session but keeps the saved
        // address. For example, a startup that locked on a saved address has perpetual mode off,
        // so a failure there posts no rescan.
        MainActivity.notifyBlePttStatus(false, "", "");
        try { SppBluetoothManager.getInstance().sendVerbose("BLE FAILED: Could not connect (Error " + reason + ")"); } catch (Exception ignored) {}
        Log.w(TAG, "BLE: Echec de connexion. Déverrouillage de la session.");
        mDeviceLockedThisSession = false;
        if (mIsInfiniteScanActive) mHandler.postDelayed(this::startScan, 5000);
    }

    public void startScan() {
        // This guard blocks overlapping scans and any scanning while a device owns the session.
        if (mDeviceLockedThisSession || mIsScanning) {
            Log.w(TAG, "BLE Scan ignoré : Session verrouillée ou scan déjà actif.");
            return;
        }
        try {
            final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            // A missing or disabled adapter, or a missing scanner, returns with mIsScanning still
            // false and nothing posted, so the perpetual cycle ends here.
            if (ba == null || !ba.isEnabled()) return;
            BluetoothLeScanner scanner = ba.getBluetoothLeScanner();
            if (scanner == null) return;
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();

            mIsScanning = true;
            try { SppBluetoothManager.getInstance().sendVerbose("BLE: Scanning..."); } catch (Exception ignored) {}
            // A null filter list reports every advertiser; all matching happens in mScanCallback.
            scanner.startScan(null, settings, mScanCallback);

            // Cancelling the previous timeout stops an older cycle from stopping this new scan
            // early.
            if (mStopScanRunnable != null) mHandler.removeCallbacks(mStopScanRunnable);
            // While nothing matches and perpetual mode is on, the cycle is 15 s of scanning, a
            // stop, a 10 s rest and then a restart, for a 25 s period.
            mStopScanRunnable = () -> {
                stopScan();
                if (!mDeviceLockedThisSession && mIsInfiniteScanActive) {
                    Log.d(TAG, "BLE: Rest period (10s) to stabilize Radio SoC...");
                    mHandler.postDelayed(this::startScan, 10000);
                }
            };
            mHandler.postDelayed(mStopScanRunnable, 15000);
        } catch (SecurityException e) {
            Log.e(TAG, "BLE Scan SecurityException: " + e.getMessage());
            mIsScanning = false;
        } catch (Exception e) {
            Log.e(TAG, "BLE Scan Error: " + e.getMessage());
            mIsScanning = false;
        }
    }

    public void stopScan() {
        // The pending stop timeout is not removed here. When it fires, its stopScan call does
        // nothing, and it still posts a rescan unless the session is locked or perpetual mode is
        // off.
        if (!mIsScanning) return;
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba != null && ba.getBluetoothLeScanner() != null) {
            ba.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        mIsScanning = false;
        Log.i(TAG, "BLE: Scanning stopped.");
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null) return;

            String address = device.getAddress();
            String name = device.getName();
            // The advertised scan-record name is the fallback when the system has no cached name.
            if ((name == null || name.isEmpty()) && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            if (name == null) name = "";
            String nameUpper = name.toUpperCase();

            // Recognition
            boolean isMatch = false;
            // The saved address is read again from preferences on every result, so an address
            // saved or cleared in the meantime takes effect at once.
            SharedPreferences prefs = MainActivity.instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE);
            String lastAddr = prefs.getString("last_ble_address", null);

            // First match rule: the address equals the saved one.
            if (lastAddr != null && !lastAddr.isEmpty() && address.equals(lastAddr)) {
                isMatch = true;
                Log.i(TAG, "BLE AUTO-SCAN: Found saved device in range -> " + address);
            }

            // Match on the advertised PTT service UUID
            if (!isMatch && result.getScanRecord() != null) {
                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                // Second rule: the advertisement lists the FFE0 service.
                if (uuids != null && uuids.contains(new ParcelUuid(SERVICE_UUID))) {
                    isMatch = true;
                    Log.w(TAG, "BLE AUTO-SCAN: Bouton PTT détecté via son UUID (FFE0) !");
                }
            }

            // Third rule: a substring match on the upper-cased name, stopping at the first hit.
            // For example, "iTag-42" becomes "ITAG-42" and matches "ITAG".
            if (!isMatch && !nameUpper.isEmpty()) {
                String[] ptt_keywords = {
                    "PTT", "ANYTONE", "Q9", "ZELLO", "PRYME", "SENA", "DELLKING", "KST", "TALKPOD",
                    "ABBREE", "ELET", "B01", "BT01", "BT-01", "SM27", "M01", "ITAG", "BUTTON",
                    "REMOTE", "CLICK", "SHUTTER", "MEDIA", "CODA", "WALKIE", "WIRELESS"
                };
                for (String kw : ptt_keywords) {
                    if (nameUpper.contains(kw)) {
                        isMatch = true;
                        Log.w(TAG, "BLE AUTO-SCAN: detected : " + kw);
                        break;
                    }
                }
            }

            // Connection (single device per session)
            if (isMatch) { 
                String displayName = name.isEmpty() ? "Generic PTT" : name;
                
                // Verbose notification BEFORE connecting
                try { SppBluetoothManager.getInstance().sendVerbose("FOUND: " + displayName + "!"); } catch (Exception ignored) {}
                
                // Immediate lock IF MATCH FOUND
                mDeviceLockedThisSession = true;
                // The lock is set before stopScan, so the pending stop timeout cannot schedule
                // another scan. Perpetual scan stays on, so a failure handler can rescan.
                stopScan(); 
                // connectBleDevice saves this address, so later startups take the locked
                // direct-connect path.
                connectBleDevice(address);
            }
        }
    };

    public void boostBlePriority() {
        try {
            // Only queued on the Nordic request queue; a failure while queuing is logged and the
            // connection goes on.
            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH).enqueue();
            Log.i(TAG, "PTT_BOOST: Connection priority set to HIGH");
        } catch (Exception e) { Log.e(TAG, "Boost priority failed: " + e.getMessage()); }
    }

    public void reconnectLastDevice() {
        SharedPreferences prefs = MainActivity.instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE);
        String lastAddress = prefs.getString("last_ble_address", null);
        // Only a well-formed address is used; this path neither locks the session nor touches
        // scanning.
        if (lastAddress != null && BluetoothAdapter.checkBluetoothAddress(lastAddress)) {
            Log.w(TAG, "AUTO-CONNECT: Attempting to reach last known button: " + lastAddress);
            connectBleDevice(lastAddress);
        } else {
            Log.d(TAG, "AUTO-CONNECT: No previous BLE button address found.");
        }
    }

    public void connectBleDevice(final String address) {
        mLastAddress = address;
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        try { SppBluetoothManager.getInstance().sendVerbose("BLE: Reconnecting..."); } catch (Exception ignored) {}
        // Up to 5 retries 500 ms apart. With autoConnect on, Android waits for the device to come
        // into range instead of failing quickly.
        connect(device).retry(5, 500).useAutoConnect(true).enqueue();
        // The address is saved as soon as the attempt is queued, before the outcome is known; only
        // a timeout or not-supported disconnect erases it again.
        MainActivity.saveBleAddress(address);
    }

    public void stopBle() { disconnect().enqueue(); }

    public void autoStartStartupScan() {
        SharedPreferences prefs = MainActivity.instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE);
        String lastAddress = prefs.getString("last_ble_address", null);
        // A valid saved address means a direct connect with the session locked. Otherwise
        // perpetual scanning starts.
        if (lastAddress != null && !lastAddress.isEmpty() && BluetoothAdapter.checkBluetoothAddress(lastAddress)) {
            Log.i(TAG, "STARTUP: Bouton BLE connu trouvé. Verrouillage de la session sur " + lastAddress);
            mDeviceLockedThisSession = true;
            connectBleDevice(lastAddress);
        } else {
            Log.i(TAG, "STARTUP: Aucun bouton BLE connu. Lancement du scan perpétuel...");
            mIsInfiniteScanActive = true; 
            startScan();
        }
    }

    /**
     * Clears both flags, so the next startScan is not blocked and a firing stop timeout posts no
     * rescan, then queues a disconnect.
     */
    public void resetSession() {
        mDeviceLockedThisSession = false;
        mIsInfiniteScanActive = false;
        stopBle();
    }

    private native void notifyBlePttEvent(boolean pressed);
}
