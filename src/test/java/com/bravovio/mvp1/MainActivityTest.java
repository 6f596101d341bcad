/*
 * Tests the main screen: the Bluetooth and BLE status texts, the permission request, and the
 * request to enable Bluetooth. It also covers scanning into a device list and opening a
 * connectable device's GATT client. Before each test Bluetooth is on and location and audio
 * permissions are granted, so a test meets a permission request only where it denies them. Radio's
 * advertise delivers scan results to the active scan, and the list rows and the log are then read
 * back as text.
 */
package com.bravovio.mvp1;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.bravovio.mvp1.Radio.advertise;
import static com.bravovio.mvp1.Radio.activeScan;
import static com.bravovio.mvp1.Radio.device;
import static com.bravovio.mvp1.Radio.text;
import static com.bravovio.mvp1.Radio.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bluetoothOnAndPermissionsGranted() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsStatusAndAsksOnceForMissingPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // The BLE feature is declared only here; in the other tests the screen reports no BLE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = start();

        assertEquals("enabled", text(main, R.id.textViewble4));
        TextView ble = main.findViewById(R.id.textViewble2);
        assertEquals("Yes", ble.getText().toString());
        // BLE support is shown as "Yes" in the positive colour.
        assertEquals(app.getColor(R.color.colorPositive), ble.getCurrentTextColor());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Both denied permissions are asked for in one request, location first.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);
    }

    @Test
    public void withoutBleSaysNoAndAsksNothingWhenGranted() {
        MainActivity main = start();

        TextView ble = main.findViewById(R.id.textViewble2);
        assertEquals("NO", ble.getText().toString());
        assertEquals(app.getColor(R.color.colorNegative), ble.getCurrentTextColor());
        // Everything is granted, so no request is made.
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off and BLE scanning not always available, the screen asks for Bluetooth
        // to be enabled with a request for result.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        MainActivity main = start();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled request leaves the status at "disabled".
        assertEquals("disabled", text(main, R.id.textViewble4));
        main.findViewById(R.id.btn1).performClick();
        // The scan button only logs that there is no scan.
        assertTrue(text(main, R.id.textViewLog).endsWith("bluetooth disabled, no scan"));
        main.startAdvertiser(null);
        advertiserActivity advertiser = Robolectric.buildActivity(advertiserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        advertiser.findViewById(R.id.btnAdvertise).performClick();
        // The advertiser screen opened from here refuses to advertise and toasts.
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // Once Bluetooth is on, an OK result updates the status to "enabled".
        assertEquals("enabled", text(main, R.id.textViewble4));
        main.findViewById(R.id.btn1).performClick();
        // Scanning now starts exactly one active scan.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void scanListsEachDeviceOnce() {
        // The controller is kept for the pause, resume and destroy at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Button scan = main.findViewById(R.id.btn1);
        scan.performClick();
        assertEquals(main.getString(R.string.btn1stop), scan.getText().toString());

        BluetoothDevice phone = device("00:11:22:33:44:55", "Phone");
        advertise(phone, true, -60);
        // The same phone reported twice gives one row, which shows the later RSSI, -42.
        advertise(phone, true, -42);
        advertise(device("00:11:22:33:44:66", "Tag"), false, -70);
        // A failure callback is only logged; the list keeps its rows.
        activeScan().onScanFailed(2);

        LinearLayout list = main.findViewById(R.id.LinearLayout1);
        // Two devices seen give two rows, however often each was reported.
        assertEquals(2, list.getChildCount());
        assertEquals("Address: 00:11:22:33:44:55 Name: Phone\nType 0 Class: 1f00\nRSSI: -42\nIs connectable: true\n",
                texts(list.getChildAt(0)));
        assertTrue(texts(list.getChildAt(1)).endsWith("Is connectable: false\n"));
        String log = text(main, R.id.textViewLog);
        assertTrue(log.contains("From 00:11:22:33:44:55 Message: ScanRecord ["));
        assertTrue(log.contains("scan failed"));

        scan.performClick();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(main.getString(R.string.btn1), scan.getText().toString());
        // A second click stops the scan, restores the label and logs the manual end.
        assertTrue(text(main, R.id.textViewLog).endsWith("scan finished manualy"));

        controller.pause().resume();
        // Pausing and resuming empties the device list.
        assertEquals(0, list.getChildCount());
        scan.performClick();
        controller.destroy();
        // A scan still running at destroy is stopped.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void clickOnConnectableDeviceOpensItsGattClient() {
        MainActivity main = start();
        main.findViewById(R.id.btn1).performClick();
        advertise(device("00:11:22:33:44:55", "Phone"), true, -60);
        advertise(device("00:11:22:33:44:66", "Tag"), false, -70);
        LinearLayout list = main.findViewById(R.id.LinearLayout1);

        list.getChildAt(1).performClick();
        // Clicking the non-connectable row opens nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        list.getChildAt(0).performClick();
        // Clicking a connectable row stops the scan before the client opens.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Intent next = shadowOf(main).getNextStartedActivity();
        GattActivity client = Robolectric.buildActivity(GattActivity.class, next).setup().get();
        assertEquals("Phone", text(client, R.id.tvGattDeviceName));
        // The client screen receives the device's name and address through the intent.
        assertEquals("00:11:22:33:44:55", text(client, R.id.tvGattDeviceAddress));
    }
}
