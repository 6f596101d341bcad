/*
 * Runs a bound Android service that advertises the phone as a connectable BLE peripheral and hosts
 * a GATT server with one primary service holding two characteristics. Binding starts advertising
 * and opens the server, and destroying the service stops both. Packets written to the second
 * characteristic go into a shared queue. When the text "ff" arrives, the queue is sent back to the
 * writing device as notifications on the first characteristic. Only one notification is in flight
 * at a time: the bGattWriting flag is set before each send and cleared in onNotificationSent,
 * which then sends the next packet. When a known device disconnects, advertising restarts.
 */
package com.bravovio.mvp1;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class bleAdvService extends Service {
    public BluetoothLeAdvertiser bleAdvertiser;
    public AdvertiseSettings advSettings;
    public ParcelUuid pUuid;
    public AdvertiseData bleData;
    public String tmp = "aaa";
    public boolean mAdvertising = false;

    private BluetoothManager mBluetoothManager;
    private BluetoothGattServer mGattServer;
    private ArrayList<BluetoothDevice> mConnectedDevices;
    private ArrayAdapter<BluetoothDevice> mConnectedDevicesAdapter;
    private BluetoothGattCharacteristic gattCharacteristicForNotification;

    /**
     * Packets written to characteristic 2, kept in arrival order; entries are removed from the
     * front as notifications go out, and the queue is shared by every connected device.
     */
    private List<byte[]> data2write = new ArrayList<>();
    /**
     * True from the moment a notification is handed to the server until onNotificationSent reports
     * it, so sendBackNotifications does nothing in between.
     */
    private boolean bGattWriting = false;

    private final IBinder mBinder = new LocalBinder();
    private BoundServiceListener mListener;

    @Override
    public void onCreate() {
        // Support for multiple advertisements is only logged here; advertising is attempted either
        // way.
        if (!BluetoothAdapter.getDefaultAdapter().isMultipleAdvertisementSupported()) {
            Log.d("Advertiser", "Multiple advertisement NOT supported");
        }else{
            Log.d("Advertiser", "Multiple advertisement supported");
        }

        mBluetoothManager = (BluetoothManager) (this.getSystemService(Context.BLUETOOTH_SERVICE));

        bleAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // Timeout 0 means advertising has no time limit, so it lasts until stopAdvertising is
        // called.
        advSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        pUuid = new ParcelUuid(UUID.randomUUID());
        // The advertisement carries only the device name, with no service UUID and no TX power.
        bleData = new AdvertiseData.Builder().setIncludeDeviceName(true).setIncludeTxPowerLevel(false).build();

        mConnectedDevices = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "Service stopped", Toast.LENGTH_SHORT).show();
        // Advertising is stopped before the GATT server is closed, so no new central can connect
        // to a server that is shutting down.
        advertiseToggle(false);
        shutdownGattServer();
        Log.d("GattServerService", "server sopped service in onDestroy");
        super.onDestroy();
    }

    // This will define the callback methods on BLE advert status
    AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        String TAG = "BleAdvertiserCallback";
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "advertising started");
            super.onStartSuccess(settingsInEffect);
            // mAdvertising becomes true only after the stack confirms the start. A failed start
            // leaves it false, so the next onBind tries again.
            mAdvertising = true;
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.d(TAG, "erros advertising " + errorCode);
            super.onStartFailure(errorCode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Gatt_Server_onBind", "called by intent " + intent.toString());

        // Since onUnbind returns true, later binds to the same instance go to onRebind, so this
        // setup runs only on a first bind.
        if (!mAdvertising) advertiseToggle(true);

        if (mGattServer == null){
            mGattServer = mBluetoothManager.openGattServer(this, mGattServerCallback);    // This will init the GattServer, and use the mGattServerCallback
            if (mGattServer != null) initGattServer(); // none while Bluetooth is off
        }

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("Gatt_Server_onReBind", "called by intent " + intent.toString());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Log.d("Gatt_Server_onUnbind", "called by intent " + intent.toString());
        // Returning true asks the framework to call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the running instance, so a client in the same process can call methods such as
         * advertiseToggle and writeLog directly.
         */
        bleAdvService getService() {
            return bleAdvService.this;
        }

        public void setListener(BoundServiceListener listener)
        {
            // The stored listener is notified from the GATT callback thread when a device
            // connects; null means no listener is called.
            mListener = listener;
        }
    }

    /**
     * Lets a bound client receive integer messages from the service; the only message sent in this
     * class is the fixed code 999 on connect.
     */
    public interface BoundServiceListener
    {
        public void sendMsg(int msg);
    }

    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

        private final String TAG = "GATT_Server";

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu){
            super.onMtuChanged(device, mtu);
            Log.i(TAG, "device " + device.getAddress() + " mtu changed " + mtu);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            Log.i(TAG, device.getAddress()+" notifocation sent. status "+status);
            // the next collected packet goes back only now, to the same device
            bGattWriting = false;
            sendBackNotifications(device);
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            Log.i(TAG, "onConnectionStateChange " + BleDeviceProfile.getStatusDescription(status) + " " + BleDeviceProfile.getStateDescription(newState));
            // Only the connected and disconnected states change the device list; other states are
            // just logged.
            if (newState==BluetoothProfile.STATE_CONNECTED){
                postDeviceChange(device, true);
                if (mListener != null)
                    mListener.sendMsg(999);
            } else if (newState==BluetoothProfile.STATE_DISCONNECTED){
                postDeviceChange(device, false);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                                                int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Log.i(TAG, "onCharacteristicReadRequest " + characteristic.getUuid().toString());

            // Each known characteristic is answered with a fixed two-character value at offset 0,
            // and the requested offset is not used. Any other characteristic gets GATT_FAILURE
            // with no value.
            if (BleDeviceProfile.CHARACTERISTIC_1_UUID.equals(characteristic.getUuid())) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, "11".getBytes());
                Log.d(TAG, "on1CharacteristicReadRequest " + "11".getBytes());
                return;
            }

            if (BleDeviceProfile.CHARACTERISTIC_2_UUID.equals(characteristic.getUuid())) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, "22".getBytes());
                Log.d(TAG, "on2CharacteristicReadRequest " + "22".getBytes());
                return;
            }
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);

        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.d(TAG, "onExecuteWrite Characteristic  requestId " + requestId + " execute " + execute);

            // Success is sent whether execute is true or false. Nothing is buffered or applied
            // here, because prepared writes were already queued when each write request arrived.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS ,BluetoothGatt.GATT_SUCCESS, "".getBytes());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // Only writes to characteristic 2 are handled; writes to any other characteristic are
            // ignored.
            if (BleDeviceProfile.CHARACTERISTIC_2_UUID.equals(characteristic.getUuid())) {
                Log.d(TAG, "WRITE Characteristic  requestId " + requestId + " preparedWrite " + preparedWrite + " responseNeeded " + responseNeeded + " value " + value);
                // collect the written packets; on "ff" send them back to the writer as notifications
                if (responseNeeded) {
                    // The write is acknowledged before the packet is queued or echoed, and the
                    // offset argument is not used.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, "".getBytes());
                }
                data2write.add(value);

                // The end marker is compared as text, so a packet holding exactly the two bytes of
                // "ff" ends the batch. That packet is queued too, so writes "ab", "cd", "ff" come
                // back as three notifications: "ab", "cd", "ff".
                if (new String(value).equals("ff")){
                    Log.d(TAG, "Last packet with value '" + value + "' arrived. Start reverse notification.");
                    sendBackNotifications(device);
                }
            }
        }
    };

    private void initGattServer() {
        // This is called only when openGattServer returned a server, because addService below goes
        // through mGattServer.
        BluetoothGattService gattService = new BluetoothGattService(BleDeviceProfile.SERVICE_PRIMARY_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Characteristic 1 is readable and carries the echoed packets. It is stored in a field
        // because sendBackNotifications sets its value before each notification.
        gattCharacteristicForNotification = new BluetoothGattCharacteristic(
                BleDeviceProfile.CHARACTERISTIC_1_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ
        );

        // Characteristic 2 is readable and writable, and it receives the packets that are later
        // echoed back.
        BluetoothGattCharacteristic gattCharacteristic2 = new BluetoothGattCharacteristic(
                BleDeviceProfile.CHARACTERISTIC_2_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE
        );

        gattService.addCharacteristic(gattCharacteristicForNotification);
        gattService.addCharacteristic(gattCharacteristic2);

        mGattServer.addService(gattService);
    }

    private void shutdownGattServer() {
        // This is skipped when the server was never opened, for example when the service is
        // destroyed without ever being bound.
        if (mGattServer == null) return;
        mGattServer.close();
    }

    // One notification at a time: onNotificationSent sends the next.
    private void sendBackNotifications(BluetoothDevice device){
        // Nothing is sent before initGattServer has run, while a notification is still pending, or
        // once the queue is empty. In the empty case the chain started by onNotificationSent
        // stops.
        if (gattCharacteristicForNotification!=null && !bGattWriting && data2write.size() > 0) {
            bGattWriting = true;
            // The oldest packet is taken out of the queue and becomes the characteristic value
            // that the notification carries.
            gattCharacteristicForNotification.setValue(data2write.remove(0));
            // The packet goes to the device passed in, which is the writer of "ff" or the device
            // whose notification just completed. The confirm argument is true.
            mGattServer.notifyCharacteristicChanged(device, gattCharacteristicForNotification, true);
        }
    }

    private void ParceValue(byte[] value){
        Log.d("PARCE", "Value: " + new String(value));
    }


    private void postDeviceChange(final BluetoothDevice device, final boolean toAdd) {
        if (toAdd) {
            // The contains check keeps one entry per device even if a connected state is reported
            // twice.
            if (!mConnectedDevices.contains(device)) {
                mConnectedDevices.add(device);

                Log.d("GattDeviceList", "adding new device to the list " + device.getName() + " " + device.getAddress());
            }
        }
        else {
            // Advertising is restarted only when a device on the list disconnects; a disconnect
            // from an unlisted device changes nothing.
            if (mConnectedDevices.contains(device)) {
                mConnectedDevices.remove(device);
                Log.d("GattDeviceList", "removing device from the list " + device.getName() + " " + device.getAddress());
                // the advertiser still holds the callback of the advertisement that the connection ended
                advertiseToggle(false);
                advertiseToggle(true);
            }
        }
    }

    public void advertiseToggle(boolean enable) {
        // there is no advertiser while Bluetooth is off
        if (bleAdvertiser == null) return;
        if(enable) {
            // mAdvertising is not set here; it becomes true only in
            // advertiseCallback.onStartSuccess.
            bleAdvertiser.startAdvertising(advSettings, bleData, advertiseCallback);
        }else {
            bleAdvertiser.stopAdvertising(advertiseCallback);
            // The flag is cleared right away, without waiting for any confirmation, so a later
            // onBind will start advertising again.
            mAdvertising = false;
            Log.d("BleAdvertiserToggle", "advertising stopped");
        }
    }

    public void writeLog(String newlogmsg){
        // Appends the service's own toString, which shows which instance a bound client reached.
        Log.d("GattServer", "test msg from activity " + newlogmsg + this);
    }

}
