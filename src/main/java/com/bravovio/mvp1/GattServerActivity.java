/*
 * Runs a Bluetooth LE peripheral that advertises, hosts one GATT service, and streams 8-bit mono
 * audio in both directions. A background thread reads microphone frames and sends each one as an
 * indication to the earliest connected central. Values that the central writes to the second
 * characteristic are queued in playData and written to an AudioTrack by a playback thread. A
 * throughput test queues 30 random 512-byte packets plus an "ff" marker and sends them one at a
 * time; each onNotificationSent callback releases the next packet. The server opens on resume, and
 * on destroy the record loop is joined before the server, advertising and audio devices are
 * released.
 */
package com.bravovio.mvp1;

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
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GattServerActivity extends AppCompatActivity {
    private final static String TAG = "GattServer";
    private BluetoothManager mBluetoothManager;
    private BluetoothGattServer mGattServer;
    /**
     * Centrals in the order they connected, without duplicates. Every send path targets index 0,
     * which is the earliest central still connected.
     */
    private ArrayList<BluetoothDevice> mConnectedDevices;
    private ArrayAdapter<BluetoothDevice> mConnectedDevicesAdapter;
    /**
     * Set by initGattServer. It stays null until the server has opened, which is why each send
     * path checks it first.
     */
    private BluetoothGattCharacteristic gattCharacteristicForNotification;
    private int iOnChangeBytesRecieved, iOnChangePacketCounter;
    /**
     * True while a test packet's notification is outstanding. onNotificationSent clears it so that
     * sendTestData may send the next queued packet.
     */
    private boolean bGattWriting;
    /**
     * Bytes credited by onNotificationSent since the last startTest. Audio frames also trigger
     * that callback, so they are counted here as well.
     */
    private int iBytesWritten;
    private long tReferenceTimeMs;
    /**
     * Guarded by the activity's lock in sendTestData. Its head is the packet currently in flight.
     */
    private List<byte[]> data2write = new ArrayList<>(); //queue to form and hold data packets for gatt service notifications

    /**
     * Written on the UI thread and polled by the recorder thread's loop, so volatile makes a Stop
     * visible to that loop.
     */
    private volatile boolean bRecord = false;
    private boolean bPlay = false;
    private ArrayList<byte[]> recData = new ArrayList<>();
    /**
     * FIFO of frames written by the central. Appends in playFrame and removals in m_PlayFrame both
     * take this list's lock.
     */
    private ArrayList<byte[]> playData = new ArrayList<>();
    private RecThread recThread;
    /**
     * The thread that is running, or last ran, m_Recorder. record() and onDestroy join it so that
     * only one loop reads the microphone at a time.
     */
    private Thread m_RecThread;
    private PlayThread playThread;
    /**
     * The thread running m_PlayFrame or m_NoiseGenerator. m_PlayFrame sets it to null under the
     * playData lock once it has drained the list.
     */
    private Thread m_PlayThread;
    private AudioTrack audioTrack;
    private AudioRecord recorder;
    /**
     * Start time and byte count of the current audio-stream session. Both are reset on Start and
     * reported on Stop.
     */
    private long lTrStart = 0;
    private int iTrBytesCount = 0;

    /**
     * Becomes true only in onStartSuccess and false when advertising is stopped. A start that
     * fails therefore leaves it false, and toggleAdvBtn picks its action from it.
     */
    public boolean mAdvertising = false;
    public BluetoothLeAdvertiser bleAdvertiser;
    public AdvertiseSettings advSettings;
    public AdvertiseData bleAdvertiseData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatt_server);
        // Only logs whether multiple advertisement is supported; setup continues either way.
        if (!BluetoothAdapter.getDefaultAdapter().isMultipleAdvertisementSupported()) {
            Log.d(TAG, "Multiple advertisement NOT supported");
        } else Log.d(TAG, "Multiple advertisement supported");
        //initialize gatt server staff
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);


        //advertising setup; advertising itself is started in onResume
        bleAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // Connectable, low-latency, high-power advertising. A timeout of 0 means advertising runs
        // until it is stopped explicitly.
        advSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // The advertisement carries only the device name, so a central has to find this peripheral
        // by name rather than by a service UUID.
        bleAdvertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(false)
                .build();

        // Created here, before onResume opens the server, so connection callbacks always have a
        // list to update.
        mConnectedDevices = new ArrayList<>();
        recThread = new RecThread();
        playThread = new PlayThread();
        // initAudioTrack calls play() right away, so frames later written by the playback thread
        // are heard as soon as they arrive.
        initAudioTrack();
        initRecorder();
    }

    @Override
    protected void onDestroy() {
        // The record loop finishes before the server closes and the audio devices are released.
        bRecord = false;
        try {
            if (m_RecThread != null) m_RecThread.join();
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted while waiting for the recorder thread");
        }
        // Runs after the join, so no recorder frame can be sent through a server that is already
        // closed.
        shutdownGattServer();
        advertiseToggle(false);
        recorder.release();
        audioTrack.release();
        // These are the RecThread and PlayThread objects built in onCreate, distinct from
        // m_RecThread and m_PlayThread.
        if (recThread != null) recThread.interrupt();
        if (playThread != null) playThread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The server is opened only once per activity instance. initGattServer needs mGattServer
        // to exist, and advertising starts only after the service is added, so a connecting
        // central finds the service.
        if (mGattServer == null) {
            mGattServer = mBluetoothManager.openGattServer(this, mGattServerCallback);
            // None while Bluetooth is off; a later resume tries again.
            if (mGattServer == null) return;
            initGattServer();
            advertiseToggle(true);
        }
    }

    /**
     * Streaming 8-bit PCM mono track at Settings.SAMPLING_RATE, with voice-communication usage and
     * a buffer of Settings.BUFFER_SIZE bytes.
     */
    private void initAudioTrack() {
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_8BIT)
                        .setSampleRate(Settings.SAMPLING_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(Settings.BUFFER_SIZE)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        audioTrack.play();
        Log.d(TAG, "AudioTrack initialized");
    }

    private void initRecorder() {
        // Same 8-bit mono format and rate as the AudioTrack, so recorded frames can be played back
        // byte for byte on the other side.
        // The buffer is 512 bytes, or the device's minimum where that is larger.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                Settings.SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_8BIT, Settings.recorderBufferSize());

        Log.d(TAG, "Recorder initialized");
    }

    /**
     * Characteristic 1 (notify and read) is the outbound channel for test packets and microphone
     * frames. Characteristic 2 (write-without-response and read) receives audio from the central.
     */
    private void initGattServer() {
        //initialize primary service
        BluetoothGattService gattService = new BluetoothGattService(BleDeviceProfile.SERVICE_PRIMARY_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(
                BleDeviceProfile.CHARACTERISTIC_1_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Kept in a field so that sendTestData and sendFrame can set its value and notify it
        // later.
        gattCharacteristicForNotification = gattCharacteristic;

        final BluetoothGattCharacteristic gattCharacteristic2 = new BluetoothGattCharacteristic(
                BleDeviceProfile.CHARACTERISTIC_2_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ
        );
        gattService.addCharacteristic(gattCharacteristic);
        gattService.addCharacteristic(gattCharacteristic2);
        mGattServer.addService(gattService);
    }

    private void shutdownGattServer() {
        // Nothing to close if the server never opened, for example when Bluetooth was off on every
        // resume.
        if (null == mGattServer) return;
        mGattServer.close();
    }

    /**
     * Sends every queued packet back to back, with confirm set to true so each one is an
     * indication. It does not wait for any callback in between, and then empties the queue.
     */
    private void sendBackNotifications() {
        if (null != gattCharacteristicForNotification) {
            for (int i = 0; i < data2write.size(); i++) {
                gattCharacteristicForNotification.setValue(data2write.get(i));
                mGattServer.notifyCharacteristicChanged(mConnectedDevices.get(0), gattCharacteristicForNotification, true);
            }
        }
        data2write.clear();
    }

    // The UI thread queues and the notification callback sends, so both go through this lock.
    private synchronized void sendTestData(byte[] bData, boolean bPack) { //test data transmit cycle
        if (bPack) {
            //upon add to gatt write queue
            data2write.add(bData);
        } else {
            //upon gatt write callback
            iBytesWritten += bData.length;
            // List.remove(Object) compares arrays by reference. The entry is removed only when
            // bData is the same array object that was queued; any other array leaves the queue
            // unchanged.
            data2write.remove(bData); // removing from the queue the last written
            Log.d(TAG, "Removing data from queue");
        }
        // At most one packet is ever in flight: the next one goes out only after a callback has
        // cleared bGattWriting.
        if (!bGattWriting && data2write.size() > 0) {
            if (null != gattCharacteristicForNotification) {
                //also send the next in the queue
                bGattWriting = true;
                gattCharacteristicForNotification.setValue(data2write.get(0));//send first in the queue as soon as ready to send
                // With confirm set to false this is a plain notification rather than an
                // indication.
                mGattServer.notifyCharacteristicChanged(mConnectedDevices.get(0), gattCharacteristicForNotification, false);
            }
        }
        //output if we are in the end of transmit cycle
        if (new String(bData).equals("ff") && data2write.size() == 0) {
            //log transmit parameters
            //log outgoing notifications
            float fPeriodMs = System.currentTimeMillis() - tReferenceTimeMs;
            // Dividing the milliseconds by 1000 gives seconds, and multiplying by 1024 gives kB.
            // Example: 30 packets of 512 plus the 2-byte marker is 15362 bytes;
            // over 3000 ms that is 15362 / 3072, about 5.0 kB/s or 40 kbps.
            float fKBytesPerSec = iBytesWritten / (fPeriodMs / 1000f * 1024f); //kb per second
            addMsgCard("Transmit. Sent (bytes): " + iBytesWritten + " period(ms): " + String.format("%.3f", fPeriodMs));
            addMsgCard("Transmit. Data rate " + String.format("%.3f", fKBytesPerSec) + " kB/s or " + String.format("%.3f", fKBytesPerSec * 8f) + " kbps");
        }
    }

    /**
     * Counters and the queue are reset before the checks, so a refused start still clears the
     * previous run.
     */
    public void startTest(View view) {
        iOnChangeBytesRecieved = 0;
        iOnChangePacketCounter = 0;
        iBytesWritten = 0;
        data2write.clear();
        if (null == gattCharacteristicForNotification) {
            Toast.makeText(getApplicationContext(), "Characteristic to send data is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mConnectedDevices.isEmpty()) {
            Toast.makeText(getApplicationContext(), "No device connected", Toast.LENGTH_SHORT).show();
            return;
        }
        //start timer
        tReferenceTimeMs = System.currentTimeMillis();
        for (int i = 0; i < 30; i++) {
            sendTestData(randomString(512).getBytes(), true);
        }
        sendTestData("ff".getBytes(), true);
    }

    //helper function
    public static String randomString(int size) {
        final String AB = "0123456789qwertyuiopasdfghjklzxcvbnm";
        Random rnd = new Random();

        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    //transmits buffer from audio record through gatt, once a central has connected
    private void sendFrame(byte[] frame) {
        // Frames are dropped silently when nothing is connected. When a central is connected, each
        // frame goes out as an indication with no pacing, and its onNotificationSent callback then
        // goes through sendTestData in removal mode.
        if (null != gattCharacteristicForNotification && !mConnectedDevices.isEmpty()) {
            gattCharacteristicForNotification.setValue(frame);
            mGattServer.notifyCharacteristicChanged(mConnectedDevices.get(0), gattCharacteristicForNotification, true);
        }
    }

    /**
     * Called from GATT server callbacks. A repeated connect or a disconnect of an unknown device
     * changes nothing, and the UI cards are posted to the UI thread by the card methods.
     */
    private void postDeviceChange(BluetoothDevice bluetoothDevice, boolean bConnect) {
        if (bConnect) {
            if (!mConnectedDevices.contains(bluetoothDevice)) {
                mConnectedDevices.add(bluetoothDevice);
                addBleDeviceCard(bluetoothDevice);
                Log.d(TAG, "adding new device to the list " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
            }
        } else {
            if (mConnectedDevices.contains(bluetoothDevice)) {
                mConnectedDevices.remove(bluetoothDevice);
                addMsgCard(bluetoothDevice.getAddress() + " disconnected");
                Log.d(TAG, "removing device from the list " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
            }
        }
    }

    /**
     * Starting is asynchronous: mAdvertising is set later by advertiseCallback. Stopping clears
     * the flag immediately.
     */
    public void advertiseToggle(boolean enable) {
        // There is no advertiser while Bluetooth is off.
        if (bleAdvertiser == null) return;
        if (enable) {
            bleAdvertiser.startAdvertising(advSettings, bleAdvertiseData, advertiseCallback);
        } else {
            bleAdvertiser.stopAdvertising(advertiseCallback);
            mAdvertising = false;
            Log.d(TAG, "advertising stopped");
        }
    }

    //button onclick in xml layout
    public void toggleAdvBtn(View v) {
        // Looks up the clicked view by its own id, which gives back the Button that was tapped.
        Button btn = findViewById(v.getId());
        if (!mAdvertising) {
            advertiseToggle(true);
            btn.setText("Stop Advertising");
        } else {
            advertiseToggle(false);
            btn.setText("Start Advertising");
        }
    }

    /**
     * Builds a CardView that wraps a ConstraintLayout holding one TextView, and appends it to the
     * log list. It posts to the UI thread because its callers include Bluetooth callbacks.
     */
    private void addBleDeviceCard(final BluetoothDevice bluetoothDevice) {
        //update ui wit data received
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //add textview to device log
                LinearLayout deviceLinearLayout = findViewById(R.id.gattServerLinearLayout);
                CardView deviceCardView = new CardView(deviceLinearLayout.getContext());
                ConstraintLayout cardConstraintLayout = new ConstraintLayout(deviceCardView.getContext()); //card layout
                // The same LayoutParams instance is shared by the card, its inner layout and the
                // text view.
                LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                );
                cardLayoutParams.setMargins(10, 10, 10, 10);
                deviceCardView.setLayoutParams(cardLayoutParams);
                cardConstraintLayout.setLayoutParams(cardLayoutParams);
                // Generated ids are needed because ConstraintSet refers to views by id.
                cardConstraintLayout.setId(View.generateViewId());
                deviceCardView.addView(cardConstraintLayout); //add card layout to CardView
                deviceCardView.setId(View.generateViewId());
                //textview
                TextView deviceTextView = new TextView(deviceLinearLayout.getContext());
                deviceTextView.setLayoutParams(cardLayoutParams);
                deviceTextView.setId(View.generateViewId());
                deviceTextView.setText("Address: " + bluetoothDevice.getAddress() + " Name: " + bluetoothDevice.getName());
                cardConstraintLayout.addView(deviceTextView);
                //pin textview to the top of the card layout
                ConstraintSet cardConstraintSet = new ConstraintSet();
                cardConstraintSet.clone(cardConstraintLayout);
                // Pins the text view's top to the card layout's top with a 5-pixel margin.
                cardConstraintSet.connect(deviceTextView.getId(), ConstraintSet.TOP, cardConstraintLayout.getId(), ConstraintSet.TOP, 5);
                cardConstraintSet.applyTo(cardConstraintLayout);
                deviceLinearLayout.addView(deviceCardView);
            }
        });
    }

    /**
     * Same card layout as addBleDeviceCard, but showing an arbitrary message. Transmit reports and
     * disconnect notices use it.
     */
    private void addMsgCard(final String msg) {
        //update ui wit data received
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //add textview to device log
                LinearLayout deviceLinearLayout = findViewById(R.id.gattServerLinearLayout);
                CardView deviceCardView = new CardView(deviceLinearLayout.getContext());
                ConstraintLayout cardConstraintLayout = new ConstraintLayout(deviceCardView.getContext()); //card layout
                LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                );
                cardLayoutParams.setMargins(10, 10, 10, 10);
                deviceCardView.setLayoutParams(cardLayoutParams);
                cardConstraintLayout.setLayoutParams(cardLayoutParams);
                cardConstraintLayout.setId(View.generateViewId());
                deviceCardView.addView(cardConstraintLayout); //add card layout to CardView
                deviceCardView.setId(View.generateViewId());
                //textview
                TextView deviceTextView = new TextView(deviceLinearLayout.getContext());
                deviceTextView.setLayoutParams(cardLayoutParams);
                deviceTextView.setId(View.generateViewId());
                deviceTextView.setText(msg);
                cardConstraintLayout.addView(deviceTextView);
                //pin textview to the top of the card layout
                ConstraintSet cardConstraintSet = new ConstraintSet();
                cardConstraintSet.clone(cardConstraintLayout);
                cardConstraintSet.connect(deviceTextView.getId(), ConstraintSet.TOP, cardConstraintLayout.getId(), ConstraintSet.TOP, 5);
                cardConstraintSet.applyTo(cardConstraintLayout);
                deviceLinearLayout.addView(deviceCardView);
            }
        });
    }

    public void recordBtnClick(View v) {
        Button btn = findViewById(v.getId());
        // Stop branch. Clearing bRecord ends the recorder loop after its current read. The rate is
        // computed the same way as in sendTestData; for example, 51200 bytes over 10000 ms gives
        // 51200 / 10240 = 5.0 kB/s, or 40 kbps.
        if (bRecord) {
            bRecord = false;
            bPlay = false;
            float fPeriodMs = System.currentTimeMillis() - lTrStart;
            float fKBytesPerSec = iTrBytesCount / (fPeriodMs / 1000f * 1024f); //kb per second
            addMsgCard("Transmit. Sent (bytes): " + iTrBytesCount + " period(ms): " + String.format("%.3f", fPeriodMs));
            addMsgCard("Transmit. Data rate " + String.format("%.3f", fKBytesPerSec) + " kB/s or " + String.format("%.3f", fKBytesPerSec * 8f) + " kbps");
            btn.setText("Start");
        } else {
            btn.setText("Stop");
            iTrBytesCount = 0;
            lTrStart = System.currentTimeMillis();
            // Only logs the state of the previous recorder thread; record() is what waits for it.
            if (m_RecThread != null) {
                Log.d(TAG, "thread status " + m_RecThread.toString() + " isAlive" + m_RecThread.isAlive() + " isInterrupted " + m_RecThread.isInterrupted());
            } else Log.d(TAG, "recthread is null");
            record();
        }
    }

    /**
     * Starts m_NoiseGenerator, which writes random bytes to the AudioTrack until bPlay is cleared.
     */
    private void play() {
        try {
            bPlay = true;
            m_PlayThread = new Thread(m_NoiseGenerator);
            m_PlayThread.start();
        } catch (Exception e) {
            Log.d(TAG, "Error during buffer write to AudioTrack. Use debugger for details.");
        }
    }

    /**
     * Runs on the GATT callback thread for each frame the central writes. Checking the playback
     * thread and appending under the same lock keeps a frame from landing in a list whose thread
     * has just exited.
     */
    private void playFrame(byte[] frame) {
        try {
            bPlay = true;
            synchronized (playData) {
                playData.add(frame);
                // Frames are appended to playData. A new playback thread starts only when none is
                // running, and a running one drains the new frame too.
                if (m_PlayThread != null && m_PlayThread.isAlive()) {
                    //do nothing
                    Log.d(TAG, "Play thread alive upon new buffer arrival. Buffer size " + playData.size());
                } else {
                    //run thread
                    m_PlayThread = new Thread(m_PlayFrame);
                    m_PlayThread.start();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error during frame playback. Use debugger for details.");
        }
    }


    private void record() {
        try {
            // A thread left from the last Stop finishes its read first, so only one reads.
            if (m_RecThread != null) m_RecThread.join();
            bRecord = true;
            m_RecThread = new Thread(m_Recorder);
            m_RecThread.start();
        } catch (Exception e) {
            Log.d(TAG, "Error during buffer write to AudioTrack. Use debugger for details.");
        }
    }

    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            Log.d(TAG, "device " + device.getAddress() + " mtu changed " + mtu);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            Log.d(TAG, device.getAddress() + " notifocation sent. status " + status);
            // Runs for every notification sent, including audio frames from sendFrame. Each one
            // adds to iBytesWritten and passes the characteristic's current value as the packet
            // just sent.
            // Under sendTestData's lock, so a packet queued meanwhile does not resend this one.
            synchronized (GattServerActivity.this) {
                bGattWriting = false;
                sendTestData(gattCharacteristicForNotification.getValue(), false);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            Log.i(TAG, "onConnectionStateChange "
                    + BleDeviceProfile.getStatusDescription(status) + " "
                    + BleDeviceProfile.getStateDescription(newState));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                postDeviceChange(device, true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                postDeviceChange(device, false);
            }

        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Log.d(TAG, "onCharacteristicReadRequest " + characteristic.getUuid().toString());
            // Answers with the fixed values "11" or "22" whatever the offset is, and answers any
            // other characteristic with GATT_FAILURE and no value.
            if (BleDeviceProfile.CHARACTERISTIC_1_UUID.equals(characteristic.getUuid())) {
                mGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        "11".getBytes());
                Log.d(TAG, "on1CharacteristicReadRequest " + "11".getBytes());
            } else if (BleDeviceProfile.CHARACTERISTIC_2_UUID.equals(characteristic.getUuid())) {
                mGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        "22".getBytes());
                Log.d(TAG, "on2CharacteristicReadRequest " + "22".getBytes());

            } else {
                //unknown characteristic
                mGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        0,
                        null);
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.d(TAG, "onExecuteWrite Characteristic  requestId " + requestId + " execute " + execute);
            mGattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    0,
                    "".getBytes());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // Only writes to characteristic 2 are handled. A response is sent only when one is
            // requested, which a write-without-response does not do.
            if (BleDeviceProfile.CHARACTERISTIC_2_UUID.equals(characteristic.getUuid())) {
                Log.d(TAG, "WRITE Characteristic  requestId " + requestId + " preparedWrite " + preparedWrite + " responseNeeded " + responseNeeded + " value " + value);
                if (responseNeeded) {
                    mGattServer.sendResponse(device,
                            requestId,
                            BluetoothGatt.GATT_SUCCESS,
                            0,
                            "".getBytes());
                }
                // new String uses the default charset. An exact "ff" value is the end marker and
                // is only logged; every other value goes to playback.
                if (new String(value).equals("ff")) {
                    //received last packet
                    Log.d(TAG, "Last packet with value '" + value + "' arrived. Start reverse notification.");
                } else {
                    //signal value to audiTrack engine
                    playFrame(value);
                }
            }
        }
    };

    /**
     * Success sets mAdvertising; failure only logs the error code, so the flag stays false.
     */
    AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "advertising started " + settingsInEffect.toString());
            super.onStartSuccess(settingsInEffect);
            mAdvertising = true;
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.d(TAG, "errors starting advertising " + errorCode);
            super.onStartFailure(errorCode);
        }
    };

    /**
     * Drains playData frame by frame and writes each one to the AudioTrack.
     */
    Runnable m_PlayFrame = new Runnable() {
        @Override
        public void run() {
            // Plays frames first-in, first-out until the list is empty, then the thread ends. The
            // next frame starts a new thread: the empty list is seen and the thread let go under
            // the list's lock, which playFrame takes too.
            while (true) {
                byte[] frame;
                synchronized (playData) {
                    if (playData.size() == 0) {
                        m_PlayThread = null;
                        break;
                    }
                    frame = playData.remove(0);
                }
                // Written outside the lock, so playFrame can append new frames while a streaming
                // write is blocked waiting for buffer space.
                audioTrack.write(frame, 0, frame.length);
            }
            bPlay = false;
            Log.d(TAG, "Play thread finished. Buffer size " + playData.size());
        }
    };

    /**
     * Fills one reused buffer with random bytes and writes it to the AudioTrack for as long as
     * bPlay stays true.
     */
    Runnable m_NoiseGenerator = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = new byte[Settings.BUFFER_SIZE];
            Random rnd = new Random();
            while (bPlay) {
                rnd.nextBytes(buffer);
                audioTrack.write(buffer, 0, buffer.length);
            }
        }
    };
    Runnable m_Recorder = new Runnable() {
        @Override
        public void run() {
            // Without the microphone permission the recorder is not initialized, and
            // startRecording would throw.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.d(TAG, "Recorder not initialized");
                return;
            }
            recorder.startRecording();
            Log.d(TAG, "recording started");
            while (bRecord) {
                // A fresh array for each read means the array handed to the characteristic by
                // sendFrame is not overwritten by the next read.
                byte[] buffer = new byte[Settings.BUFFER_SIZE];
                int bytesRead = recorder.read(buffer, 0, buffer.length);
                // Only these two error codes stop the loop. Otherwise the whole buffer is sent and
                // counted, whatever count was read.
                if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION || bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                    //stop processing
                    Log.d(TAG, "Error reading audio data!");
                    return;
                }
                // Checked again after the blocking read, so a frame read after Stop is neither
                // sent nor counted.
                if (bRecord) {
                    //no silence skipping
                    sendFrame(buffer);
                    iTrBytesCount += buffer.length;
                }
                Log.d(TAG, "recData size: " + recData.size());
            }
            // Stops the microphone before the thread ends, so a record() that joins this thread
            // can then start recording again.
            recorder.stop();
            Log.d(TAG, "recorder stopped");
        }
    };

}
