package com.bravovio.mvp1;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the radio's side of a scan, the microphone and the speaker, waiting for background threads, the log, and the texts that a screen shows. */
class Radio {

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x1F00));
        return device;
    }

    static ScanCallback activeScan() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    static void advertise(BluetoothDevice device, boolean connectable, int rssi) {
        activeScan().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, connectable ? 1 : 0, 1, 0, 255, 127, rssi, 0,
                ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), 0));
    }

    /** Starts the main screen, scans, and clicks the card of a connectable device: the GATT client screen. */
    static GattActivity openGattClient(BluetoothDevice device) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn1).performClick();
        advertise(device, true, -50);
        shadowOf(main).clearNextStartedActivities();
        ((ViewGroup) main.findViewById(R.id.LinearLayout1)).getChildAt(0).performClick();
        return Robolectric.buildActivity(GattActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Waits up to five seconds for what a background thread does. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /** A microphone whose every frame holds one sample, the next that the supplier gives. */
    static void microphone(IntSupplier sample) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, (byte) sample.getAsInt());
                return sizeInBytes;
            }
        });
    }

    /** Collects what the app writes to its speaker. */
    static List<String> speaker() {
        List<String> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(new String(data)));
        return played;
    }

    /** How often a message was logged under a tag. */
    static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(message)).count();
    }

    /** The text of one TextView. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** All the texts below a view, one a line. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static String texts(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }
}
