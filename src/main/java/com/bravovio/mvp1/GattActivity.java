/*
 * Connects to one selected BLE device as a GATT client and uses it both for throughput tests and
 * for a two-way voice link. After each connect, the client asks for a larger MTU and a high
 * connection priority. When the first MTU change is reported it discovers services, then queues
 * reads of the primary service's characteristics, picks the characteristic that data is written to
 * and enables notifications on another. Outgoing payloads, either generated test packets or
 * microphone frames from a recorder thread, go through a write queue guarded by the activity's
 * lock that keeps one GATT write in flight. Notified payloads are counted and handed to a playback
 * thread that feeds an 8-bit mono AudioTrack.
 */
package com.bravovio.mvp1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GattActivity extends AppCompatActivity {

    private BluetoothDevice bleDevice;
    public bleAdvService advService;
    public boolean mConnected=false;
    public boolean mServerServiceConnected = false;
    public TextView tvName;
    public TextView tvAddress;
    public TextView tvRssi;
    public Button btnSendData;
    public Button btnSetMtu;
    public LinearLayout logLinearLayout;

    private TextView tvMtu;
    private EditText etMtu;

    private EditText etPayload;
    private EditText etPacketNumber;



    private BluetoothGatt gattClient;
    /**
     * Takes the raw newState from onConnectionStateChange; the three constants below have the same
     * values as BluetoothProfile's disconnected, connecting and connected states.
     */
    private int gattClientConnectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private String TAG = "GattActivity";
    /**
     * Characteristics waiting to be read; the head is the one being read while bGattReading is
     * true.
     */
    private List<BluetoothGattCharacteristic> characteristics2read = new ArrayList<>();
    private  boolean bGattReading = false;
    /**
     * Outgoing payloads in send order; the head is the one in flight while bGattWriting is true.
     * Guarded by the activity's lock.
     */
    private List<byte[]> data2write = new ArrayList<>();
    private boolean bGattWriting = false;
    private BluetoothGattCharacteristic gattCharacteristicToWrite;
    /**
     * Set for each new client so that requestTrParameters acts once per connection.
     */
    boolean bTrParametersUpdRequired = true;
    /**
     * Start of a sendData test; mWriteCharacteristic measures the elapsed time from here when the
     * end marker completes.
     */
    private long tReferenceTimeMs = System.currentTimeMillis();
    private int iBytesWritten = 0;
    /**
     * Lets only the first MTU change of a connection start service discovery.
     */
    private boolean bFirstRun = true;
    /**
     * Requested on connect. ATT write payloads are at most MTU minus 3 bytes, so 517 leaves room
     * for the 512-byte default packet.
     */
    private int iMtuSize = 517;
    private int iBytePerPacket = 512;
    private int iPacketsPerTest = 30;

    /**
     * Counters for one incoming notification run, which ends when an "ff" payload arrives.
     */
    private int iOnChangePacketCounter = 0;
    private int iOnChangeBytesRecieved = 0;
    private long tOnChangeReferenceTimeMs = 0;


    private AudioRecord recorder;
    /**
     * Volatile because the UI thread clears it to stop the recorder thread's loop.
     */
    private volatile boolean bRecord = false;
    private boolean bPlay = false;
    private ArrayList<byte[]> recData = new ArrayList<byte[]>();
    /**
     * Frames waiting for playback; its monitor also guards m_PlayThread's hand-over.
     */
    private ArrayList<byte[]> playData = new ArrayList<byte[]>();
    private AudioTrack audioTrack;
    private Thread m_PlayThread;
    private Thread m_RecThread;

    /**
     * Start time and byte count of the current microphone transmission, reported when btnTrClick
     * stops it.
     */
    private long lTrStart = 0;
    private int iTrBytesCount = 0;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatt);

        tvName = findViewById(R.id.tvGattDeviceName);
        tvAddress = findViewById(R.id.tvGattDeviceAddress);
        tvRssi = findViewById(R.id.tvGattRssiValue);
        btnSendData = findViewById(R.id.btnSendData);
        btnSetMtu = findViewById(R.id.btnSetMtu);
        btnSetMtu.setFocusedByDefault( true );
        logLinearLayout = findViewById(R.id.llGattClient);
        tvMtu = findViewById(R.id.tvMtuValue);
        etMtu = findViewById(R.id.editTextMtu);
        etPayload = findViewById(R.id.editTextPayloadSize);
        etPacketNumber = findViewById(R.id.editTextPacketsNumber);

        // Shows the field defaults so the user edits from known values; sendData reads them back.
        etMtu.setText(String.valueOf(iMtuSize));
        etPayload.setText(String.valueOf(iBytePerPacket));
        etPacketNumber.setText(String.valueOf(iPacketsPerTest));

        advService= MainActivity.getAdvService();
        bleDevice = MainActivity.selectedBleDevice();


        if (bleDevice!=null){
            tvName.setText(bleDevice.getName());
            tvAddress.setText(bleDevice.getAddress());
            // Send stays disabled until findR2Services finds the write characteristic.
            btnSendData.setEnabled(false);
        }

        // The AudioTrack is started here, so later frames are written to a track that is already
        // playing.
        initAudioTrack();
        initRecorder();

    }


    @Override
    protected void onDestroy() {
        if (gattClient != null) {
            gattClient.close();
        }
        // Transmitting ends and its thread finishes before the audio devices are released.
        bRecord = false;
        try {
            if (m_RecThread != null) m_RecThread.join();
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted while waiting for the recorder thread");
        }
        recorder.release();
        audioTrack.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connects on every resume; startGattClient does nothing while a connection is open or
        // starting.
        startGattClient();
    }

    @Override
    protected void onPause() {
        // Disconnecting on pause pairs with the connect in onResume. The BluetoothGatt object is
        // kept until the next connect or onDestroy closes it.
        if (gattClient != null) {
            gattClient.disconnect();
            // The disconnect callback may come after onResume, which must still reconnect.
            gattClientConnectionState = STATE_DISCONNECTED;
        }
        super.onPause();
    }

    private void initAudioTrack(){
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
        // In stream mode the track plays whatever m_PlayFrame writes, as it arrives.
        audioTrack.play();
        Log.d(TAG, "AudioTrack initialized");
    }

    private void initRecorder(){
        // Same format as the AudioTrack, so received frames can be written straight to it. The
        // buffer is 512 bytes, or the device's minimum where that is larger.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, Settings.SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_8BIT, Settings.recorderBufferSize());
        Log.d(TAG, "Recorder initialized");
    }

    //---------------------------------------------Gatt Server
    void doBindService() {
        // Binds through the application context with auto-create; mGattServerConnection sets
        // advService once the binding completes.
        if (getApplicationContext().bindService(new Intent(this, bleAdvService.class), mGattServerConnection, Context.BIND_AUTO_CREATE)) {
            Log.d("doBindToService", "seems like done");
        } else {
            Log.e("MVP", "Error: The requested service doesn't " +
                    "exist, or this client isn't allowed access to it.");
        }
    }

    void doUnbindService()
    {
        // Unbinds only when a service reference is held; the connected flag is cleared either way.
        if (advService!=null)
        {
            getApplicationContext().unbindService(mGattServerConnection);
            Log.d("doUnbindToService", "seems like unbinded");
        }
        mServerServiceConnected = false;
    }

    private ServiceConnection mGattServerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the service's local binder, so the service must run in this
            // process.
            advService = ((bleAdvService.LocalBinder) iBinder).getService();
            advService.writeLog("tttttttttttttttttttttttttt");
            mServerServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            advService = null;
            Log.d("GattClient", "Service did not connected");
            mServerServiceConnected = false;
        }
    };

    //---------------------------------------------Gatt Client

    private void startGattClient (){
        // Without a device nothing connects on this call; the device is fetched, and the
        // connection is made on the next call, such as the next onResume.
        if (bleDevice==null){
            Log.d(TAG, "bleDevice null");
            bleDevice = MainActivity.selectedBleDevice();
        } else {
            // A client that is connecting or connected is left alone, so repeated resumes do not
            // open parallel connections.
            if(gattClientConnectionState == STATE_DISCONNECTED) {
                Log.d(TAG, "GattClient connecting to device");
                // The client of an earlier connection is released, and the new one asks for the
                // MTU and discovers the services again. A read or write that the old one left
                // unanswered no longer holds up its queue.
                if (gattClient != null) gattClient.close();
                bTrParametersUpdRequired = true;
                bFirstRun = true;
                synchronized (this) {
                    bGattWriting = false;
                    bGattReading = false;
                    characteristics2read.clear();
                }
                // autoConnect is false, so this is a direct connection attempt; the results arrive
                // on gattClientCallback.
                gattClient = bleDevice.connectGatt(getApplicationContext(), false, gattClientCallback);
            }
        }
    }

    private final BluetoothGattCallback gattClientCallback = new BluetoothGattCallback() {
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.d(TAG, "GattClient phy update: status "+status+" txphy"+txPhy);
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.d(TAG, "GattClient phy read: status "+status+" txphy"+txPhy);
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "GattClient connection state changed: status "+status+" state "+newState);
            super.onConnectionStateChange(gatt, status, newState);
            // Stored before anything else, so startGattClient sees a dropped link as
            // STATE_DISCONNECTED and reconnects on the next resume.
            gattClientConnectionState = newState;
            if (newState==BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "GattClient connected");
                // Setup runs as a chain of callbacks: MTU request here, then discovery in
                // onMtuChanged, then findR2Services in onServicesDiscovered.
                requestTrParameters();
            }
            if (newState==BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "GattClient disconnected...");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "GattClient service discovered: status "+status);
            super.onServicesDiscovered(gatt, status);
            findR2Services(gattClient.getServices());

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Clears the busy flag so that the add=false call below can start the next queued
            // read.
            bGattReading = false;

            Log.d(TAG, "onCharacteristicRead(): " + characteristic.getUuid() + " Value: " + new String(characteristic.getValue()) +
                    " Permissions: " + characteristic.getPermissions() +
                    " Properties: " + characteristic.getProperties());
            addScreenLogLine("onCharacteristicRead(): " + characteristic.getUuid() + " Value: " + new String(characteristic.getValue()) +
                    " Permissions: " + characteristic.getPermissions() +
                    " Properties: " + characteristic.getProperties());

            // add=false drops the characteristic just read and issues a read for the next one, if
            // any.
            mReadCharacteristic(characteristic,false);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG," Write characteristic: status "+status+" value length: "+characteristic.getValue().length);
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The busy flag is cleared before advancing the write queue for the same reason, under
            // the queue's lock, so the recorder thread cannot resend the packet just written.
            synchronized (GattActivity.this) {
                bGattWriting = false;
                mWriteCharacteristic(characteristic.getValue(), false);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(TAG, "onChangeCharacteristic with bytes.size: " + characteristic.getValue().length );
            // The first packet of a run records the start time and logs the start.
            if (iOnChangePacketCounter==0){
                addScreenLogLine("onCharacteristicChange started");
                tOnChangeReferenceTimeMs = System.currentTimeMillis();
            }
            iOnChangeBytesRecieved += characteristic.getValue().length;
            ++iOnChangePacketCounter;
            // "ff" marks the end of a run: counts are logged and reset, and the marker is not
            // played. For example, 40 frames followed by "ff" are logged as 41 packets.
            if (new String(characteristic.getValue()).equals("ff")) {
                addScreenLogLine("onCharacteristicChange finished. Packets got: " + iOnChangePacketCounter + " bytes: " + iOnChangeBytesRecieved);
                iOnChangeBytesRecieved = 0;
                iOnChangePacketCounter = 0;
            } else {
                // Every other payload is treated as an audio frame in the AudioTrack's 8-bit
                // format.
                playFrame(characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "GattClient descriptor read: status "+status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "GattClient descriptor write: status "+status);
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.d(TAG, "GattClient reliable write completed: status "+status);
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "GattClient read remote rssi: status "+status+" rssi "+rssi);
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, "GattClient MTU changed: status "+status+" mtu "+mtu);
            super.onMtuChanged(gatt, mtu, status);
            addScreenLogLine("MTU changed: status "+status+" mtu "+mtu);
            // The UI shows the value the stack reports, which can be lower than the one requested.
            setMtuValue(mtu);

            //Starting discovery after MTU is set negotiated
            if (bFirstRun){
                // Only the first MTU change of a connection starts discovery, so MTU changes later
                // requested through setMtu do not repeat it.
                Log.d(TAG, "Attempting to start service discovery:" +
                        gattClient.discoverServices());
                bFirstRun = false;
            }

        }
    };

    /**
     * Keeps one GATT read in flight: add=true queues a characteristic, add=false removes the
     * finished one, and in both cases the head is read when no read is pending.
     */
    public void mReadCharacteristic(BluetoothGattCharacteristic characteristic,boolean add){

        if (add) {
            characteristics2read.add(characteristic);
        } else {
            characteristics2read.remove(characteristic);
        }
        // The stack runs one GATT operation at a time, so a read starts only after the previous
        // one has been answered.
        if (!bGattReading && characteristics2read.size()>0){
            bGattReading = true;
            gattClient.readCharacteristic(characteristics2read.get(0));
        }

    }

    /**
     * Same one-at-a-time scheme for writes: add=true queues a payload, add=false counts the
     * finished payload's length into iBytesWritten and starts the next write. Nothing is sent
     * until gattCharacteristicToWrite is known. The UI, recorder and callback threads all call it.
     */
    public synchronized void mWriteCharacteristic(byte [] payload,boolean add){

        // On add=false the completed payload's length is counted, including the two bytes of the
        // end marker.
        if (add) {
            data2write.add(payload);
            Log.d(TAG,"adding data to queue "+data2write.size());
        } else {
            iBytesWritten+=payload.length;
            data2write.remove(payload);
            Log.d(TAG,"Removing data from queue");
        }
        // A write starts only when none is pending and the target characteristic is known;
        // otherwise the payload waits in the queue.
        if (!bGattWriting && data2write.size()>0 && gattCharacteristicToWrite!=null){
            bGattWriting = true;
            gattCharacteristicToWrite.setValue(data2write.get(0));
            gattClient.writeCharacteristic(gattCharacteristicToWrite);

        }

        // Reports only when the "ff" marker itself has completed and nothing is left. For example,
        // 30 packets of 512 bytes plus "ff" make 15362 bytes; over 1000 ms that is 15362/1024 ≈
        // 15.002 kB/s, or about 120.016 kbps.
        if (new String(payload).equals("ff") && data2write.size()==0) {
            float dtMs = System.currentTimeMillis()-tReferenceTimeMs;
            float rate = iBytesWritten/(1024 * (dtMs/1000));
            addScreenLogLine("Transmit. Sent (bytes): " + iBytesWritten + " period(ms): " + String.format("%.3f",dtMs));
            addScreenLogLine("Transmit. Data rate "+ String.format("%.3f",rate) + " kB/s or "+ String.format("%.3f",8*rate) + " kbps");
            data2write.clear();
        }

    }


    private void findR2Services(List<BluetoothGattService> gattServices) {

        // Null or empty lists are possible when discovery fails, and then nothing is set up.
        if (gattServices == null || gattServices.size()==0) {
            Log.d(TAG, "No services in getServices list");
            return;
        }
        for (int i = 0; i<gattServices.size(); ++i) {
            BluetoothGattService gattService = gattServices.get(i);
            Log.d(TAG, "Service: "+gattService.getUuid()+" "
                    + gattService.getType() + " "
                    + gattService.getInstanceId() + " " + "number of characteristics " +
                    gattService.getCharacteristics().size());
                // Only the primary service is used; its characteristics are each queued for
                // reading, and two of them get extra roles below.
                if (gattService.getUuid().equals(BleDeviceProfile.SERVICE_PRIMARY_UUID)) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (int h = 0; h < gattCharacteristics.size(); ++h) {
                        BluetoothGattCharacteristic characteristic = gattCharacteristics.get(h);
                        Log.d(TAG, "found characteristic: " + characteristic.getUuid());
                        // Queueing one after another is safe because mReadCharacteristic issues a
                        // read only while none is pending.
                        mReadCharacteristic(characteristic, true);
                        // characteristic 2 is the one data is written to
                        if (characteristic.getUuid().equals(BleDeviceProfile.CHARACTERISTIC_2_UUID)){
                            // Runs on the GATT callback thread, so the button is enabled through
                            // the UI thread.
                            setViewEnabled(btnSendData,true);
                            gattCharacteristicToWrite = characteristic;
                        }
                        // enabling notifications for characteristic 1
                        if (characteristic.getUuid().equals(BleDeviceProfile.CHARACTERISTIC_1_UUID)){
                            gattClient.setCharacteristicNotification(characteristic,true);
                            addScreenLogLine("Characteristic "+characteristic.getUuid()+" Notifications enabled");
                        }
                    }
                } else {
                    Log.d(TAG,"skipping service. Not interested");
                }

        }
    }

    /**
     * Runs once per connection: startGattClient sets the flag again for each new client.
     */
    private void requestTrParameters(){

        if (bTrParametersUpdRequired){
            // Asks for iMtuSize; the negotiated value arrives in onMtuChanged, which continues the
            // setup.
            boolean mtuSet = gattClient.requestMtu(iMtuSize);
            Log.d(TAG, "MTU requested: " + mtuSet);
            // A high priority shortens the connection interval, which raises throughput.
            gattClient.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            bTrParametersUpdRequired = false;
        } else {
            Log.d(TAG,"Tr parameters update required flag: "+bTrParametersUpdRequired);
        }

    }


    public void setMtu(View view){

        // Does nothing before the first connect, when gattClient is still null.
        if(etMtu!=null && gattClient!=null){
            // The new value is applied in onMtuChanged.
            try {
                // A false result means the request was not sent, and nothing is logged; iMtuSize
                // is not changed, so the next connection asks for the default again.
                if (gattClient.requestMtu(Integer.parseInt(etMtu.getText().toString()))){
                    Log.d(TAG,"MTU requested "+etMtu.getText().toString());
                    addScreenLogLine("MTU requested "+etMtu.getText().toString());
                };
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), "MTU must be a number", Toast.LENGTH_SHORT).show();
            }
        }else {
            Log.d(TAG,"editText for MTU value or GATT client is null");
        }

    }

    public void sendData(View view){
        // Counters and queue are reset before the input is checked, so a rejected input still
        // clears the previous test's state.
        iBytesWritten = 0;
        iOnChangeBytesRecieved = 0;
        iOnChangePacketCounter = 0;
        data2write.clear();
        addScreenLogLine("Starting test write..");

        if (gattCharacteristicToWrite!=null){
            // Timing starts before the packets are generated, so the time to build them is part of
            // the reported rate.
            tReferenceTimeMs = System.currentTimeMillis();

            try {
                iPacketsPerTest = Integer.parseInt(etPacketNumber.getText().toString());
                iBytePerPacket = Integer.parseInt(etPayload.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), "Packets and payload must be numbers", Toast.LENGTH_SHORT).show();
                // Returns before anything is queued, so no partial test is sent.
                return;
            }

            for (int i=0;i<iPacketsPerTest;i++){
                // The first call starts a write right away when none is pending; the rest wait and
                // go out as each write completes.
                mWriteCharacteristic(randomString(iBytePerPacket).getBytes(),true);
            }
            // Queued last as the end marker that mWriteCharacteristic and the peer's notification
            // handler look for.
            mWriteCharacteristic("ff".getBytes(),true);
        }else{
            Toast.makeText(getApplicationContext(),
                    "Characteristic to send data is null",
                    Toast.LENGTH_SHORT).show();
        }

    }

    public static String randomString(int length){

        // 36 ASCII characters, so each character becomes one byte and a string of length n gives
        // an n-byte packet.
        String ab = "0123456789" + "qwertyuiopasdfghjklzxcvbnm";
        Random rnd = new Random();

        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i){
            sb.append(ab.charAt(rnd.nextInt(ab.length())));
        }
        return sb.toString();
    }

    private void setViewEnabled(final View v,final boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(flag);
            }
        });
    }

    /**
     * Callable from any thread; the line is built and added on the UI thread.
     */
    private void addScreenLogLine(final String msg){

    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 5, 0, 5);
            TextView tvLine = new TextView(logLinearLayout.getContext());
            tvLine.setLayoutParams(params);
            tvLine.setId(View.generateViewId());
            tvLine.setBackgroundColor(getResources().getColor(R.color.colorAlmostWhite,getTheme()));
            tvLine.setText(msg);
            logLinearLayout.addView(tvLine);

            final ScrollView sv = findViewById(R.id.scrollViewGattClient);

            // Scrolling is put off by 150 ms so the new line is laid out first and the scroll
            // reaches the real bottom.
            sv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sv.fullScroll(View.FOCUS_DOWN);
                }
            }, 150);

        }
    });

    }

    private void setMtuValue(final int mtu){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMtu.setText(String.valueOf(mtu));
            }
        });
    }

    /**
     * Drains the playback queue in arrival order and then exits. playFrame starts a new thread
     * when none is running. The queue is taken and the thread let go under the queue's lock, so a
     * frame that arrives as the loop ends starts a new thread.
     */
    Runnable m_PlayFrame = new Runnable() {
        public void run() {

            byte [] currentBuffer;
            int i=0;
            while (true) {
                // Checking the queue and letting go of m_PlayThread under one lock means playFrame
                // either finds this thread still draining or starts a new one.
                synchronized (playData) {
                    if (playData.size()==0) {
                        m_PlayThread = null;
                        break;
                    }
                    currentBuffer = playData.remove(0);
                }
                Log.d(TAG,"frame "+i);
                // Written outside the lock, so new frames can be queued while this write waits for
                // room in the track.
                audioTrack.write(currentBuffer,0,currentBuffer.length);
                i++;
            }
            // Runs after each drain, also when a new play thread has already set the flag again.
            bPlay = false;


            Log.d(TAG,"Play thread finished");
        }
    };

    Runnable m_Recorder = new Runnable(){
        public void run(){
            // Without the microphone permission the recorder is not initialized, and
            // startRecording would throw.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.d(TAG,"Recorder not initialized");
                return;
            }
            recorder.startRecording();
            Log.d(TAG,"recording started");
            int sz;
            while (bRecord)
            {
                // A new array for each read, because the queued array is sent later and must not
                // be overwritten by the next read.
                byte[] buffer = new byte[Settings.BUFFER_SIZE];
                sz = recorder.read(buffer,0,buffer.length);

                // Other negative results are not checked here and fall through to the queueing
                // below.
                if (sz == AudioRecord.ERROR_INVALID_OPERATION || sz == AudioRecord.ERROR_BAD_VALUE) {
                    Log.d(TAG,"Error reading audio data!");
                    return;
                } else {
                    // Checked again after the blocking read, so a frame read after Stop is not
                    // queued.
                    if (bRecord) {
                        mWriteCharacteristic(buffer,true);
                        iTrBytesCount += buffer.length;
                    }
                }
                Log.d(TAG,"recData size: "+ recData.size());

            }

            // Reached when Stop clears bRecord; the two error returns above leave the recorder
            // running.
            recorder.stop();
            Log.d(TAG,"recorder stopped");
        }
    };

    private void record(){
        try {
            // A thread left from the last Stop finishes its read first, so only one reads.
            if (m_RecThread != null) m_RecThread.join();
            bRecord = true;
            m_RecThread = new Thread(m_Recorder);
            m_RecThread.start();

        } catch (Exception e){
            Log.d(TAG,"Error during buffer write to AudioTrack. Use debugger for details.");
        }
    }

    private void playFrame(byte [] newBuffer){
        // play() starts a thread when none is running; under the queue's lock, as m_PlayFrame
        // lets go of its thread under it.
        synchronized (playData) {
            playData.add(newBuffer); //queue frame for playback
            play();
        }
    }

    private void play(){
        try {
            bPlay = true;

            // A thread that has ended, or was never started, is replaced; a live one will reach
            // the new frame.
            if (m_PlayThread == null || !m_PlayThread.isAlive()) {
                Log.d(TAG,"Play thread dead Starting new");
                m_PlayThread = new Thread(m_PlayFrame);
                m_PlayThread.start();
            } else {
                Log.d(TAG,"Play thread alive upon new buffer arrival");
            }
        } catch (Exception e){
            Log.d(TAG,"Error during frame playback. Use debugger for details.");
        }
    }


    public void btnTrClick(View v){

        final Button btn = findViewById(v.getId());

        // The flag works as the toggle: clearing it makes the recorder thread leave its loop after
        // its current read.
        if (bRecord) {
            bRecord = false;
            btn.setText("Start Tr");
            float dtMs = System.currentTimeMillis()-lTrStart;
            // For example, 51200 bytes in 5000 ms give 51200/(1024*5) = 10 kB/s, or 80 kbps. With
            // dtMs of 0, float division yields Infinity rather than throwing.
            float rate = iTrBytesCount/(1024 * (dtMs/1000));
            addScreenLogLine("Transmit. Sent (bytes): " + iTrBytesCount + " period(ms): " + String.format("%.3f",dtMs));
            addScreenLogLine("Transmit. Data rate "+ String.format("%.3f",rate) + " kB/s or "+ String.format("%.3f",8*rate) + " kbps");
            recData.clear();

        } else {
            // Counters are reset before record() starts the thread, so every byte it counts
            // belongs to this run.
            lTrStart = System.currentTimeMillis();
            iTrBytesCount = 0;
            btn.setText("Stop Tr");
            if (m_RecThread!=null) {
                Log.d(TAG, "Rec thread status " + m_RecThread.toString() + " isAlive " + m_RecThread.isAlive() + " isInterrupted " + m_RecThread.isInterrupted());
            } else {
                Log.d(TAG, "recThread is null");
            }
            record();
        }
    }


}
