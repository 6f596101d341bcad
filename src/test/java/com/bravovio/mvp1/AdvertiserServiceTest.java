/*
 * Runs bleAdvService the way the main screen's advertiser switch uses it. The first test hands the
 * service's binder to Robolectric so the switch binds to this very instance. It then checks
 * connectable advertising and the GATT profile the service publishes, connects a phone, and
 * answers its reads. Writes are echoed back one notification per onNotificationSent. Advertising
 * restarts after the phone disconnects, and teardown comes last. RecordingGattServer is installed
 * as the GATT server shadow through @Config, and its static fields expose the opened server and
 * every notification. The second test binds and destroys the service with Bluetooth off.
 */
package com.bravovio.mvp1;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.Arrays;

import static com.bravovio.mvp1.Radio.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGattServer.class)
public class AdvertiserServiceTest {

    @Test
    public void switchRunsTheEchoServiceWhileOn() {
        // RecordingGattServer keeps its server and recorded notifications in static fields, so
        // they are reset first and nothing from another test is counted.
        RecordingGattServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<bleAdvService> system = Robolectric.buildService(bleAdvService.class).create();
        // Makes the activity's bindService hand out this service instance's binder, which is why
        // getAdvService can be the same object as system.get().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bleAdvService.class),
                system.get().onBind(new Intent(app, bleAdvService.class)));

        Switch advertiser = screen.get().findViewById(R.id.switchAdvertiser);
        advertiser.setChecked(true);
        // Binding and the advertising start are delivered through the main looper, so it is idled
        // before checking them.
        idleMainLooper();
        assertSame(system.get(), MainActivity.getAdvService());
        assertTrue(system.get().advSettings.isConnectable());
        // Exactly one start so far; the count rises to two only after the phone disconnects
        // further down.
        assertEquals(1, logged("BleAdvertiserCallback", "advertising started"));
        BluetoothGattService profile = RecordingGattServer.server.getService(BleDeviceProfile.SERVICE_PRIMARY_UUID);
        BluetoothGattCharacteristic notifying = profile.getCharacteristic(BleDeviceProfile.CHARACTERISTIC_1_UUID);
        BluetoothGattCharacteristic writable = profile.getCharacteristic(BleDeviceProfile.CHARACTERISTIC_2_UUID);
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, notifying.getProperties());
        // This service offers plain WRITE on the second characteristic, while
        // GattServerActivityTest expects WRITE_NO_RESPONSE from the server screen.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, writable.getProperties());

        ShadowBluetoothGattServer server = shadowOf(RecordingGattServer.server);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        server.notifyConnection(phone);
        // A connection reaches the main screen as a message from the service, as well as the
        // server's own log line.
        assertEquals(1, logged("MainActivity", "Got msg from service 999"));
        assertEquals(1, logged("GATT_Server", "onConnectionStateChange SUCCESS CONNECTED"));

        RecordingGattServer.assertAnswersReads(phone, notifying, writable);

        // Arguments are device, request id, characteristic, prepared write, response needed,
        // offset and value; only the first write asks for a response.
        server.notifyOnCharacteristicWriteRequest(phone, 4, writable, false, true, 0, "a1".getBytes());
        server.notifyOnCharacteristicWriteRequest(phone, 5, writable, false, false, 0, "b2".getBytes());
        assertEquals(4, server.getResponses().size());
        // Nothing is notified yet: written values are held until "ff" arrives.
        assertTrue(RecordingGattServer.notified.isEmpty());
        // What was written goes back one notification at a time.
        server.notifyOnCharacteristicWriteRequest(phone, 6, writable, false, false, 0, "ff".getBytes());
        // Only the first held value, "a1", goes out at once; each later one waits for the previous
        // notification to be confirmed.
        assertEquals(1, RecordingGattServer.notified.size());
        // Three confirmations: the first releases "b2", the second "ff", and the third finds
        // nothing left, so three notifications in all.
        for (int i = 0; i < 3; i++) server.getGattServerCallback().onNotificationSent(phone, 0);
        assertEquals(Arrays.asList("a1", "b2", "ff"), RecordingGattServer.notified.stream().map(String::new).toList());
        assertEquals(Arrays.asList(phone, phone, phone), RecordingGattServer.notifiedDevices);

        server.notifyDisconnection(phone);
        idleMainLooper();
        // The disconnection makes the service advertise again, so the start count reaches two.
        assertEquals(2, logged("BleAdvertiserCallback", "advertising started"));

        screen.pause().resume();
        // Pausing and resuming while bound keeps the switch on.
        assertTrue(advertiser.isChecked());
        advertiser.setChecked(false);
        // Turning the switch off unbinds the service connection.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        system.destroy();
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // Destroying the service both stops advertising and closes the GATT server.
        assertTrue(server.isClosed());
        screen.pause().resume();
        // With the service destroyed, the switch shows off after the next resume.
        assertFalse(advertiser.isChecked());
    }

    @Test
    public void bindsWhileBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off and BLE scanning not always available, the adapter cannot advertise
        // at all.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        ServiceController<bleAdvService> system = Robolectric.buildService(bleAdvService.class).create();
        system.get().onBind(new Intent(RuntimeEnvironment.getApplication(), bleAdvService.class));
        system.destroy();
        // Binding and destroying in that state must not leave the service marked as advertising.
        assertFalse(system.get().mAdvertising);
    }
}
