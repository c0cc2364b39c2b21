/*
 * Drives MainActivity and the BLE button manager under Robolectric, with Bluetooth, permissions
 * and audio shadowed. Each test launches the activity and then feeds scan results, GATT
 * connections, characteristic notifications and disconnect reasons into the shadows. It checks
 * what can be seen afterwards: started services, live scan callbacks, the stored address, the
 * status and verbose text, and the m_isPttActive flag. One live scan callback stands for a running
 * scan; an empty set means stopped or never started. setUp must run before each scenario,
 * including the re-runs inside a test, so that the BLE singleton and the PTT flag start fresh.
 */
package peldalin.qsolink.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The button's fixed address. Tests that save it expect a direct connect to this device
     * instead of a scan.
     */
    private static final String BUTTON = "AA:BB:CC:DD:EE:01";
    /**
     * Granted in setUp. The permission test expects exactly this set to be requested when all
     * three are denied.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
    };

    private Application app;
    private BluetoothAdapter adapter;

    /** Nordic's BleManager runs its delayed steps on a Timer thread, so this waits in real time. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart, for about 3 s of real time. Each round idles the
        // main looper so posted callbacks run. The final assert fails the test if the condition
        // never became true.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // App statics outlive a test in Robolectric's sandbox: each test gets its own BLE manager.
        Field manager = BleBluetoothManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // The PTT flag is static as well, so a pressed state from one test would carry into the
        // next.
        MainActivity.m_isPttActive = false;
    }

    private MainActivity launch() {
        // setup() runs create, start and resume, so onCreate's permission check and startLink both
        // happen inside this call.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void saveAddress(String address) {
        // commit() rather than apply() makes the value visible before the code under test reads
        // it. Passing null removes the key.
        app.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE).edit().putString("last_ble_address", address).commit();
    }

    private void advertise(BluetoothDevice device, ScanRecord record) {
        // Assumes exactly one active scan callback and hands it a result with RSSI -50 and
        // timestamp 0. It throws if no scan is running.
        scanner().getScanCallbacks().iterator().next()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, -50, 0));
    }

    private void notifyButton(BluetoothGatt gatt, BluetoothGattCharacteristic button, byte... value) {
        // Calls the app's GATT callback directly, as the stack would on a notification. The main
        // looper is then idled so that posted work finishes before the asserts.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchStartsServiceAndScansWithoutSavedAddress() {
        launch();
        // With permissions granted and no saved address, launching alone must start the service
        // and begin exactly one scan.
        assertEquals(QsoLinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void launchWithoutPermissionsAsksFirstThenStarts() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        MainActivity activity = launch();
        // Nothing starts while the permission request is still open.
        assertNull(shadowOf(app).peekNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);

        // Answering the request is what starts the service and the scan.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertNotNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void savedAddressConnectsAndLocksUntilReset() throws Exception {
        saveAddress(BUTTON);
        launch();
        BleBluetoothManager ble = BleBluetoothManager.getInstance();
        ble.startScan();
        // With a saved address, startScan does nothing: the session is locked to that device,
        // which gets a direct connection instead.
        assertTrue(scanner().getScanCallbacks().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(BUTTON)).getBluetoothGatts();
        waitUntil(() -> !gatts.isEmpty());

        // resetSession releases the lock, so the same startScan call now scans.
        ble.resetSession();
        ble.startScan();
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void scannedButtonConnectsSavesItsAddressAndDrivesPtt() throws Exception {
        MainActivity activity = launch();
        BluetoothDevice device = adapter.getRemoteDevice(BUTTON);
        shadowOf(device).setName("PTT-Z");
        // Builds the GATT layout the manager looks for: the ffe0 service with a notifying ffe1
        // characteristic. That characteristic carries the standard client characteristic
        // configuration descriptor, which is written when notifications are enabled.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        button.addDescriptor(new BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(button);
        // The interceptor runs when the app opens the GATT connection, so service discovery and
        // notification setup find this layout.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(button);
        });

        // A null record leaves the match to the device name set above.
        advertise(device, null);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        waitUntil(() -> !gatts.isEmpty());
        BluetoothGatt gatt = gatts.get(0);
        // Reports the link as up. The status text, saved address, connection priority and verbose
        // lines checked below all come from the manager's connected path.
        shadowOf(gatt).notifyConnection(BUTTON);
        waitUntil(() -> text(activity, R.id.ble_status).equals("PTT button: PTT-Z (" + BUTTON + ")"));
        assertEquals(BUTTON, app.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE).getString("last_ble_address", null));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).getConnectionPriority());
        String verbose = text(activity, R.id.verbose_log);
        assertTrue(verbose, verbose.contains("FOUND: PTT-Z!\n") && verbose.contains("BLE: Connected to PTT-Z\n"));

        // A first byte of 1 presses PTT, an empty value leaves the state as it was, and 0 releases
        // it.
        notifyButton(gatt, button, (byte) 1);
        assertTrue(MainActivity.m_isPttActive);
        notifyButton(gatt, button);
        assertTrue(MainActivity.m_isPttActive);
        notifyButton(gatt, button, (byte) 0);
        assertFalse(MainActivity.m_isPttActive);

        // stopBle drops the link, and the status returns to the not-connected string.
        BleBluetoothManager.getInstance().stopBle();
        waitUntil(() -> text(activity, R.id.ble_status).equals("PTT button: not connected"));
    }

    /**
     * Restarts the environment through setUp so each case gets a fresh BLE manager. It then
     * reports whether a single advertisement stopped the scan.
     */
    private boolean scanMatches(String address, String name, ScanRecord record, boolean saved) throws Exception {
        setUp();
        saveAddress(null); // a match saves its address, which would skip the next scan
        launch();
        // Saving after launch puts the address in place for matching, while launch itself has
        // already started a scan instead of a direct connect.
        if (saved) saveAddress(address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        advertise(device, record);
        // A match stops the scan.
        boolean matched = scanner().getScanCallbacks().isEmpty();
        BleBluetoothManager.getInstance().stopScan();
        return matched;
    }

    @Test
    public void scanMatchesSavedAddressServiceUuidOrNameKeyword() throws Exception {
        // A plain name with no record does not match, while a name such as "my Remote" does. A
        // device with no name and only a raw record matches. A device with an empty name matches
        // on the name inside its record. A saved address matches with nothing else.
        assertFalse(scanMatches("AA:BB:CC:DD:EE:02", "Headset", null, false));
        assertTrue(scanMatches("AA:BB:CC:DD:EE:03", "my Remote", null, false));
        assertTrue(scanMatches("AA:BB:CC:DD:EE:04", null, ScanRecord.parseFromBytes(new byte[] { 3, 0x03, (byte) 0xE0, (byte) 0xFF }), false));
        assertTrue(scanMatches("AA:BB:CC:DD:EE:05", "", ScanRecord.parseFromBytes(new byte[] { 5, 0x09, 'i', 'T', 'A', 'G' }), false));
        assertTrue(scanMatches("AA:BB:CC:DD:EE:06", null, null, true));
    }

    @Test
    public void onlyDisconnectReasons4And10UnlockTheSession() {
        saveAddress(BUTTON);
        MainActivity activity = launch();
        BleBluetoothManager ble = BleBluetoothManager.getInstance();
        BluetoothDevice device = adapter.getRemoteDevice(BUTTON);

        // Reason 8 keeps the session locked to the saved device, so startScan is still refused.
        ble.onDeviceDisconnected(device, 8);
        ble.startScan();
        assertTrue(scanner().getScanCallbacks().isEmpty());
        // Reason 10 unlocks the session: the scan starts, and the status and verbose text report
        // the lost link.
        ble.onDeviceDisconnected(device, 10);
        ble.startScan();
        assertEquals(1, scanner().getScanCallbacks().size());
        // Idling lets the UI-thread posts from the disconnect land before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PTT button: not connected", text(activity, R.id.ble_status));
        assertTrue(text(activity, R.id.verbose_log).contains("BLE FAILED: Connection lost (Error 10)"));
    }

    @Test
    public void disconnectAndFailedConnectRescanOnlyInPerpetualMode() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(BUTTON);
        launch();
        BleBluetoothManager ble = BleBluetoothManager.getInstance();
        // The launch scan is stopped first, so any scan callback afterwards can only come from a
        // rescan.
        ble.stopScan();
        ble.onDeviceDisconnected(device, 4);
        // With no saved address the rescan is delayed, so the looper's clock is moved on by 3 s to
        // let it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, scanner().getScanCallbacks().size());
        ble.stopScan();
        // A failed connect also rescans, after a delay that 5 s of looper time covers.
        ble.onDeviceFailedToConnect(device, 133);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, scanner().getScanCallbacks().size());
        ble.stopScan();

        // A saved address leaves perpetual scan off: the failure unlocks, and nothing rescans.
        setUp();
        saveAddress(BUTTON);
        launch();
        ble = BleBluetoothManager.getInstance();
        ble.onDeviceFailedToConnect(device, 133);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(scanner().getScanCallbacks().isEmpty());
        // This scan runs only because the failure released the lock on the saved address.
        ble.startScan();
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void matchedDeviceWithoutThePttServiceIsForgottenAndScanningResumes() throws Exception {
        launch();
        BluetoothDevice device = adapter.getRemoteDevice(BUTTON);
        shadowOf(device).setName("Wireless Speaker");
        // Only the battery service is offered, so the connected device lacks the PTT service.
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(battery));
        advertise(device, null);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        waitUntil(() -> !gatts.isEmpty());
        shadowOf(gatts.get(0)).notifyConnection(BUTTON);
        SharedPreferences prefs = app.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE);
        // A device without the PTT service has its saved address cleared. The check is polled in
        // real time because it follows service discovery.
        waitUntil(() -> prefs.getString("last_ble_address", null) == null);
        // The rescan after the device is forgotten is delayed, and 3 s of looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void reconnectLastDeviceNeedsAValidSavedAddress() throws Exception {
        launch();
        BleBluetoothManager ble = BleBluetoothManager.getInstance();
        ble.stopScan();
        // An address that cannot be parsed must be skipped without an exception reaching the test;
        // the valid address saved next must still connect.
        saveAddress("not-an-address");
        ble.reconnectLastDevice();
        saveAddress(BUTTON);
        ble.reconnectLastDevice();
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(BUTTON)).getBluetoothGatts();
        waitUntil(() -> !gatts.isEmpty());
    }

    @Test
    public void carA2dpRouteFollowsTheOutputDevices() {
        // A null manager, as before onCreate has run, gives false instead of failing.
        MainActivity.audioManager = null;
        assertFalse(MainActivity.isCurrentRouteCarA2dp());
        MainActivity.audioManager = app.getSystemService(AudioManager.class);
        // Only the output list decides: a speaker alone gives false, and an A2DP device gives
        // true.
        shadowOf(MainActivity.audioManager).setOutputDevices(
            List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        assertFalse(MainActivity.isCurrentRouteCarA2dp());
        shadowOf(MainActivity.audioManager).setOutputDevices(
            List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        assertTrue(MainActivity.isCurrentRouteCarA2dp());
    }
}
