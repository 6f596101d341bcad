/*
 * Robolectric shadow for BluetoothGattServer that remembers the server the app adds a service to,
 * and records each notification's device and value instead of sending it. Recorded state is
 * static, so tests call reset between cases; assertAnswersReads only works after the app has added
 * a service.
 */
package com.bravovio.mvp1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

/** Test shadow: keeps the GATT server that the app opens and the notifications that it sends. */
@Implements(BluetoothGattServer.class)
public class RecordingGattServer extends ShadowBluetoothGattServer {

    /**
     * Null until addService runs; each later addService replaces it with that server.
     */
    static BluetoothGattServer server;
    /**
     * Copy-on-write lists, so a test can iterate them while another thread adds.
     */
    static final List<byte[]> notified = new CopyOnWriteArrayList<>();
    static final List<BluetoothDevice> notifiedDevices = new CopyOnWriteArrayList<>();

    @RealObject
    private BluetoothGattServer realServer;

    /**
     * Clears state that would otherwise carry over between tests.
     */
    public static void reset() {
        server = null;
        notified.clear();
        notifiedDevices.clear();
    }

    /** A phone reads characteristic 1, 2 and an unknown one: the app's server answers "11", "22" and a failure. */
    static void assertAnswersReads(BluetoothDevice phone, BluetoothGattCharacteristic first, BluetoothGattCharacteristic second) {
        ShadowBluetoothGattServer shadow = Shadow.extract(server);
        BluetoothGattServerCallback app = shadow.getGattServerCallback();
        app.onCharacteristicReadRequest(phone, 1, 0, first);
        app.onCharacteristicReadRequest(phone, 2, 0, second);
        // A random UUID gives a characteristic the app cannot know.
        app.onCharacteristicReadRequest(phone, 3, 0, new BluetoothGattCharacteristic(UUID.randomUUID(), 2, 1));
        // Responses are kept in request order, so indexes 0, 1 and 2 match the three reads above.
        List<byte[]> responses = shadow.getResponses();
        assertArrayEquals("11".getBytes(), responses.get(0));
        assertArrayEquals("22".getBytes(), responses.get(1));
        // A null value is how the failed third read shows up here.
        assertNull(responses.get(2));
    }

    @Override
    @Implementation
    protected boolean addService(BluetoothGattService service) {
        server = realServer;
        return super.addService(service);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
        notifiedDevices.add(device);
        // Stores the characteristic's value as it is at notification time; returning true reports
        // success without calling the base shadow.
        notified.add(characteristic.getValue());
        return true;
    }
}
