package com.bravovio.mvp1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test shadow: keeps the GATT server that the app opens and the notifications that it sends. */
@Implements(BluetoothGattServer.class)
public class RecordingGattServer extends ShadowBluetoothGattServer {

    static BluetoothGattServer server;
    static final List<byte[]> notified = new CopyOnWriteArrayList<>();
    static final List<BluetoothDevice> notifiedDevices = new CopyOnWriteArrayList<>();

    @RealObject
    private BluetoothGattServer realServer;

    public static void reset() {
        server = null;
        notified.clear();
        notifiedDevices.clear();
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
        notified.add(characteristic.getValue());
        return true;
    }
}
