/*
 * Tests the client screen, GattActivity, against a shadowed remote phone. Before each test,
 * openGattClient opens the screen for the phone, and the first BluetoothGatt the screen created is
 * taken. That GATT is given two discoverable services: an unrelated one first, then the profile
 * whose characteristics hold "11" and "22". Each test calls connect() to bring the link up and
 * then checks the screen's log text, toasts and written bytes. The tests cover the MTU,
 * notification set-up and reads, the packet sender that ends with "ff", notifications that are
 * played until "ff", and microphone frames written while transmitting.
 */
package com.bravovio.mvp1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bravovio.mvp1.Radio.await;
import static com.bravovio.mvp1.Radio.microphone;
import static com.bravovio.mvp1.Radio.device;
import static com.bravovio.mvp1.Radio.logged;
import static com.bravovio.mvp1.Radio.openGattClient;
import static com.bravovio.mvp1.Radio.speaker;
import static com.bravovio.mvp1.Radio.text;
import static com.bravovio.mvp1.Radio.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class GattActivityTest {

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private BluetoothDevice phone;
    private GattActivity screen;
    /**
     * The GATT object the screen opened; after a pause and resume the screen opens a new one,
     * fetched at index 1.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifying;
    private BluetoothGattService profile;

    /** The phone's GATT server, as the other phone's server screen serves it, and another service. */
    @Before
    public void openClient() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        phone = device("00:11:22:33:44:55", "Phone");
        screen = openGattClient(phone);
        gatt = shadowOf(phone).getBluetoothGatts().get(0);
        profile = new BluetoothGattService(BleDeviceProfile.SERVICE_PRIMARY_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifying = characteristic(profile, BleDeviceProfile.CHARACTERISTIC_1_UUID, READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, "11");
        characteristic(profile, BleDeviceProfile.CHARACTERISTIC_2_UUID, READ | BluetoothGattCharacteristic.PROPERTY_WRITE, "22");
        // The unrelated service is added before the profile, so the client must find the profile
        // by UUID, and its "33" value must not be read.
        BluetoothGattService other = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(other, UUID.randomUUID(), READ, "33");
        shadowOf(gatt).addDiscoverableService(other);
        shadowOf(gatt).addDiscoverableService(profile);
    }

    /**
     * Stores the value as a string so reads log it as readable text, such as "Value: 11".
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The connection that the screen asked for comes up. */
    private void connect() {
        gatt.connect();
        // Runs the callbacks posted on the main looper that follow the connection.
        idleMainLooper();
    }

    private String log() {
        // Joins the texts of every view under the client's log layout.
        return texts(screen, R.id.llGattClient);
    }

    private static long count(String text, String part) {
        // The part is a regular expression, and the -1 limit keeps trailing empty strings, so a
        // match at the very end still counts: "aXbX".split("X", -1) gives three pieces, which is
        // two matches.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void connectsAndDiscoversTheProfile() {
        Button send = screen.findViewById(R.id.btnSendData);
        // The send button stays disabled until discovery finds the characteristic to write.
        assertFalse(send.isEnabled());
        connect();

        assertEquals("517", text(screen, R.id.tvMtuValue));
        // After connecting, the screen requests high connection priority.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).getConnectionPriority());
        String log = log();
        assertTrue(log.startsWith("MTU changed: status 0 mtu 517\n"));
        assertTrue(log.contains("Characteristic " + BleDeviceProfile.CHARACTERISTIC_1_UUID + " Notifications enabled\n"));
        assertEquals(1, count(log, "onCharacteristicRead\\(\\): " + BleDeviceProfile.CHARACTERISTIC_1_UUID + " Value: 11 "));
        assertEquals(1, count(log, "onCharacteristicRead\\(\\): " + BleDeviceProfile.CHARACTERISTIC_2_UUID + " Value: 22 "));
        // Only two reads in all shows that the other service's characteristic was skipped.
        assertEquals(2, count(log, "onCharacteristicRead"));
        assertTrue(send.isEnabled());

        ShadowBluetoothGatt client = shadowOf(gatt);
        assertTrue(client.isConnected());
        screen.onPause();
        // onPause disconnects the client.
        assertFalse(client.isConnected());
        screen.onResume();
        // onResume closes the old GATT and opens a new one for the same phone.
        assertTrue(client.isClosed());
        BluetoothGatt again = shadowOf(phone).getBluetoothGatts().get(1);
        // The new GATT has no services until the profile is added again.
        shadowOf(again).addDiscoverableService(profile);
        again.connect();
        idleMainLooper();
        assertEquals(2, count(log(), "MTU changed"));
        // The second connection repeats the MTU request and notification set-up.
        assertEquals(2, count(log(), "Notifications enabled"));
        screen.finish();
        screen.onDestroy();
        // Destroying the screen closes the GATT it holds.
        assertTrue(shadowOf(again).isClosed());
    }

    @Test
    public void sendDataWritesThePacketsOneAtATimeAndThenFf() {
        screen.sendData(null);
        // Before connecting there is no characteristic to write, so sendData only toasts.
        assertEquals("Characteristic to send data is null", ShadowToast.getTextOfLatestToast());
        connect();
        ((EditText) screen.findViewById(R.id.editTextPacketsNumber)).setText("");
        screen.findViewById(R.id.btnSendData).performClick();
        // An empty packets field is rejected with a toast before anything is written.
        assertEquals("Packets and payload must be numbers", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.editTextPacketsNumber)).setText("3");
        ((EditText) screen.findViewById(R.id.editTextPayloadSize)).setText("20");

        screen.findViewById(R.id.btnSendData).performClick();
        idleMainLooper();
        // The last write is the "ff" end marker.
        assertArrayEquals("ff".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // Three packets of 20 bytes plus the two-byte "ff" make 3 × 20 + 2 = 62 bytes.
        assertTrue(log().contains("Transmit. Sent (bytes): 62 period(ms): "));
        assertTrue(log().contains("Transmit. Data rate "));

        ((EditText) screen.findViewById(R.id.editTextMtu)).setText("");
        screen.findViewById(R.id.btnSetMtu).performClick();
        // An empty MTU field is rejected with a toast.
        assertEquals("MTU must be a number", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.editTextMtu)).setText("185");
        screen.findViewById(R.id.btnSetMtu).performClick();
        idleMainLooper();
        assertEquals("185", text(screen, R.id.tvMtuValue));
        // The requested MTU is logged and shown once the change is reported.
        assertTrue(log().contains("MTU requested 185"));
    }

    @Test
    public void notificationsArePlayedAndCountedUntilFf() throws Exception {
        connect();
        List<String> played = speaker();
        // "abc" and "def" are data, "ff" ends the run, and "gh" begins a new run.
        for (String value : new String[]{"abc", "def", "ff", "gh"}) {
            notifying.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying);
        }
        idleMainLooper();
        String log = log();
        // The finished run counts three packets and 3 + 3 + 2 = 8 bytes, so the "ff" packet is
        // included.
        assertTrue(log.contains("onCharacteristicChange finished. Packets got: 3 bytes: 8\n"));
        // The run starts twice: at "abc" and again at "gh".
        assertEquals(2, count(log, "onCharacteristicChange started"));
        // Playing happens off the test thread, so the test waits; "ff" is never played.
        await(() -> played.size() == 3);
        assertEquals(Arrays.asList("abc", "def", "gh"), played);
    }

    @Test
    public void transmitWritesMicrophoneFramesUntilStopped() throws Exception {
        connect();
        AtomicInteger reads = new AtomicInteger();
        microphone(() -> {
            reads.incrementAndGet();
            // Every read returns 9, so each frame is filled with 9.
            return 9;
        });
        Button button = screen.findViewById(R.id.btnTr);
        button.performClick();
        assertEquals("Stop Tr", button.getText().toString());
        // The second read begins once the first frame has been written and counted.
        await(() -> reads.get() >= 2);
        // Each written frame is 512 bytes.
        assertEquals(512, shadowOf(gatt).getLatestWrittenBytes().length);
        button.performClick();
        idleMainLooper();
        assertEquals("Start Tr", button.getText().toString());
        assertEquals(9, shadowOf(gatt).getLatestWrittenBytes()[0]);
        // The summary must report a nonzero byte count.
        assertTrue(log().matches("(?s).*Transmit. Sent \\(bytes\\): [1-9][0-9]* period.*Transmit. Data rate .*"));

        // Closing the screen while it transmits ends the recorder thread.
        button.performClick();
        screen.onDestroy();
        // One "recorder stopped" line from the stop click and one from destroy.
        assertEquals(2, logged("GattActivity", "recorder stopped"));
    }
}
