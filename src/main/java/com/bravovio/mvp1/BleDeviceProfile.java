package com.bravovio.mvp1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * The GATT profile that the server on one phone and the client on the other share, and readable
 * names for the status and state codes that the GATT callbacks report.
 */
public class BleDeviceProfile {

    public static final UUID SERVICE_PRIMARY_UUID = UUID.fromString("6e3f0001-2b1a-4c5d-9e8f-b0a1c2d3e4f5");
    // read, notify: the server sends its data by notification
    public static final UUID CHARACTERISTIC_1_UUID = UUID.fromString("6e3f0002-2b1a-4c5d-9e8f-b0a1c2d3e4f5");
    // read, write: the client writes its data here
    public static final UUID CHARACTERISTIC_2_UUID = UUID.fromString("6e3f0003-2b1a-4c5d-9e8f-b0a1c2d3e4f5");

    public static String getStatusDescription(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "READ NOT PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "WRITE NOT PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "INSUFFICIENT AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "REQUEST NOT SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET: return "INVALID OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "INVALID ATTRIBUTE LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "INSUFFICIENT ENCRYPTION";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: return "CONNECTION CONGESTED";
            case BluetoothGatt.GATT_FAILURE: return "FAILURE";
            default: return String.valueOf(status);
        }
    }

    public static String getStateDescription(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return String.valueOf(state);
        }
    }
}
