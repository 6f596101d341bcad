/*
 * Tests the server screen, GattServerActivity, which advertises as connectable and opens a GATT
 * server through the RecordingGattServer shadow. Before each test the screen is opened from the
 * main screen's button, the profile's two characteristics are taken from the recorded server, and
 * a phone connects. The tests check the published properties, the reads and the playing of writes,
 * and the advertising button. They also check the startTest burst, which is paced by
 * onNotificationSent. Finally they check that without a central nothing is notified, and that
 * microphone frames are sent while recording.
 */
package com.bravovio.mvp1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bravovio.mvp1.Radio.await;
import static com.bravovio.mvp1.Radio.logged;
import static com.bravovio.mvp1.Radio.microphone;
import static com.bravovio.mvp1.Radio.speaker;
import static com.bravovio.mvp1.Radio.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGattServer.class)
public class GattServerActivityTest {

    /**
     * A remote device made from only an address, so it has no name.
     */
    private final BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    private ActivityController<GattServerActivity> screen;
    private ShadowBluetoothGattServer server;
    private BluetoothGattCharacteristic notifying;
    private BluetoothGattCharacteristic writable;

    /** Opens the screen with the main screen's button, and a phone connects to its server. */
    @Before
    public void openAndConnect() {
        // RecordingGattServer's fields are static, so they are reset and a server from another
        // test is not picked up.
        RecordingGattServer.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears earlier started activities so the next one is the server screen.
        shadowOf(main).clearNextStartedActivities();
        main.startGattServerActivity(null);
        screen = Robolectric.buildActivity(GattServerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Idled so the work the screen posted during setup runs before the recorded server is
        // read.
        idleMainLooper();
        server = shadowOf(RecordingGattServer.server);
        BluetoothGattService profile = RecordingGattServer.server.getService(BleDeviceProfile.SERVICE_PRIMARY_UUID);
        notifying = profile.getCharacteristic(BleDeviceProfile.CHARACTERISTIC_1_UUID);
        writable = profile.getCharacteristic(BleDeviceProfile.CHARACTERISTIC_2_UUID);
        server.notifyConnection(phone);
        idleMainLooper();
    }

    private String log() {
        return texts(screen.get(), R.id.gattServerLinearLayout);
    }

    @Test
    public void servesTheProfileAndPlaysWhatIsWritten() throws Exception {
        assertTrue(screen.get().mAdvertising);
        assertTrue(screen.get().advSettings.isConnectable());
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, notifying.getProperties());
        // The server screen offers WRITE_NO_RESPONSE on the second characteristic, unlike
        // bleAdvService's plain WRITE.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, writable.getProperties());
        // The phone has no name, so the log shows "Name: null".
        assertEquals("Address: 00:11:22:33:44:55 Name: null\n", log());
        BluetoothGattServer opened = RecordingGattServer.server;
        screen.pause().resume();
        assertSame(opened, RecordingGattServer.server);
        // Pausing and resuming keeps the same server and does not add the profile a second time.
        assertEquals(1, opened.getServices().size());

        BluetoothGattServerCallback peer = server.getGattServerCallback();
        RecordingGattServer.assertAnswersReads(phone, notifying, writable);

        List<String> played = speaker();
        peer.onCharacteristicWriteRequest(phone, 4, writable, false, true, 0, "a1".getBytes());
        peer.onCharacteristicWriteRequest(phone, 5, writable, false, false, 0, "b2".getBytes());
        peer.onCharacteristicWriteRequest(phone, 6, writable, false, false, 0, "ff".getBytes());
        // "ff" is not played, and a write after it is still played.
        peer.onCharacteristicWriteRequest(phone, 7, writable, false, false, 0, "c3".getBytes());
        assertEquals(4, server.getResponses().size());
        // Playing happens on another thread, so the test waits for all three.
        await(() -> played.size() == 3);
        assertEquals(Arrays.asList("a1", "b2", "c3"), played);

        server.notifyDisconnection(phone);
        idleMainLooper();
        assertTrue(log().endsWith("00:11:22:33:44:55 disconnected\n"));
        screen.destroy();
        // Destroying the screen closes the server and stops advertising.
        assertTrue(server.isClosed());
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void advertisingButtonStopsAndStarts() {
        Button button = screen.get().findViewById(R.id.btnToggleAdv);
        // Advertising is on after setup, so the first click stops it and the second starts it
        // again.
        button.performClick();
        assertEquals("Start Advertising", button.getText().toString());
        assertFalse(screen.get().mAdvertising);
        button.performClick();
        idleMainLooper();
        assertEquals("Stop Advertising", button.getText().toString());
        assertTrue(screen.get().mAdvertising);
    }

    @Test
    public void startTestSendsOnePacketPerNotificationSent() {
        // startTest notifies one packet at once, and each confirmation releases the next.
        screen.get().startTest(null);
        for (int sent = 1; sent <= 30; sent++) {
            assertEquals(sent, RecordingGattServer.notified.size());
            // After confirmation number n there are n + 1 packets; the thirtieth confirmation
            // releases "ff" as the 31st.
            assertEquals(512, RecordingGattServer.notified.get(sent - 1).length);
            server.getGattServerCallback().onNotificationSent(phone, 0);
        }
        assertEquals("ff", new String(RecordingGattServer.notified.get(30)));
        // The summary waits until the "ff" notification itself is confirmed.
        assertFalse(log().contains("Transmit"));
        server.getGattServerCallback().onNotificationSent(phone, 0);
        idleMainLooper();
        assertEquals(31, RecordingGattServer.notified.size());
        // 30 packets of 512 bytes plus "ff" give 30 × 512 + 2 = 15362 bytes; the extra
        // confirmation sends nothing more, leaving 31 notifications.
        assertTrue(log().contains("Transmit. Sent (bytes): 15362 period(ms): "));
        assertTrue(log().contains("Transmit. Data rate "));
    }

    @Test
    public void withoutACentralTheTestAndTheMicrophoneSendNothing() throws Exception {
        server.notifyDisconnection(phone);
        screen.get().startTest(null);
        // With the only phone disconnected, startTest sends nothing and toasts.
        assertEquals("No device connected", ShadowToast.getTextOfLatestToast());
        AtomicInteger reads = new AtomicInteger();
        microphone(reads::incrementAndGet);
        Button button = screen.get().findViewById(R.id.btnRecord);
        button.performClick();
        // The microphone keeps being read while recording, even with no central.
        await(() -> reads.get() >= 3);
        button.performClick();
        // The recorder stops on its own thread, so the test waits for its log line.
        await(() -> logged("GattServer", "recorder stopped") == 1);
        // No frame was notified, because no device was connected.
        assertTrue(RecordingGattServer.notified.isEmpty());
    }

    @Test
    public void recordSendsMicrophoneFramesUntilStopped() throws Exception {
        microphone(() -> 7);
        Button button = screen.get().findViewById(R.id.btnRecord);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        await(() -> RecordingGattServer.notified.size() >= 3);
        button.performClick();
        idleMainLooper();
        assertEquals("Start", button.getText().toString());
        // Frames go to the connected phone.
        assertEquals(phone, RecordingGattServer.notifiedDevices.get(0));
        byte[] frame = new byte[512];
        Arrays.fill(frame, (byte) 7);
        assertArrayEquals(frame, RecordingGattServer.notified.get(0));
        assertTrue(log().matches("(?s).*Transmit. Sent \\(bytes\\): [1-9][0-9]* period.*Transmit. Data rate .*"));

        // Closing the screen while it records ends the recorder thread.
        button.performClick();
        screen.destroy();
        // One line from the stop click and one from destroy while recording.
        assertEquals(2, logged("GattServer", "recorder stopped"));
    }
}
