/*
 * Drives the advertiser screen under Robolectric, always opening it the way a user would: from the
 * main screen, while a scan runs. The first test follows the advertise button from start to stop
 * to start again. Along the way it checks that the advertisement carries 13 bytes of service data,
 * that it is not connectable, and that destroying the screen leaves no advertisement running. The
 * second test sets the adapter to report no multiple-advertisement support, makes the advertise
 * callback fail, and checks that the error is shown and the button can start again.
 */
package com.bravovio.mvp1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AdvertiserActivityTest {

    /**
     * Robolectric shadows the default adapter, so every call on it and on its scanner and
     * advertiser can be set up and inspected through shadowOf.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bluetoothOn() {
        // Runs before each test, so each test starts with Bluetooth on unless it changes the
        // shadow itself.
        shadowOf(adapter).setEnabled(true);
    }

    /** Opens the advertiser screen with the main screen's button, while a scan runs. */
    private ActivityController<advertiserActivity> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the scan button starts a scan, which startAdvertiser is then expected to stop.
        main.findViewById(R.id.btn1).performClick();
        // Clears the activities started so far, so the next started activity is the advertiser
        // screen and not anything setup launched.
        shadowOf(main).clearNextStartedActivities();
        main.startAdvertiser(null);
        // No scan callbacks left shows that opening the advertiser screen stopped the running
        // scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return Robolectric.buildActivity(advertiserActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void advertisesThirteenBytesOfServiceDataUntilStopped() {
        ActivityController<advertiserActivity> controller = open();
        advertiserActivity screen = controller.get();
        // The creation toast reports multiple advertisement as supported because the shadow
        // adapter is left at its default here.
        assertEquals("Multiple advertisement supported", ShadowToast.getTextOfLatestToast());
        Button button = screen.findViewById(R.id.btnAdvertise);

        button.performClick();
        // Idling the main looper runs work the click posted before the label is read.
        idleMainLooper();
        assertEquals("Stop advertise", button.getText().toString());
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        // Takes the first service data entry, whatever its UUID, and checks its length.
        assertEquals(13, data.getServiceData().values().iterator().next().length);
        assertFalse(screen.advSettings.isConnectable());
        // One request while advertising and zero after the next click shows the button starts and
        // stops a single advertisement.
        assertEquals(1, advertiser.getAdvertisementRequestCount());

        button.performClick();
        assertEquals("Advertise", button.getText().toString());
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        // Passing null as the view is enough, because only the toast is checked.
        screen.readBroadcast(null);
        assertEquals("Reading broadcast", ShadowToast.getTextOfLatestToast());

        button.performClick();
        idleMainLooper();
        // Advertising was started again just before, so zero requests after destroy shows destroy
        // stops it.
        controller.destroy();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void failedStartShowsTheErrorAndLetsTheButtonTryAgain() {
        // Set before opening the screen, because the support toast is shown when the screen is
        // created.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        advertiserActivity screen = open().get();
        assertEquals("Multiple advertisement NOT supported", ShadowToast.getTextOfLatestToast());
        Button button = screen.findViewById(R.id.btnAdvertise);

        // the radio refuses the start
        screen.advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        // The error code in the text is the numeric value of
        // ADVERTISE_FAILED_TOO_MANY_ADVERTISERS, 2.
        assertEquals("Error on advertising start. ErrorCode: 2", ShadowToast.getTextOfLatestToast());
        // The label stays at "Advertise" after a failure, so a single click makes a fresh start
        // attempt, which the next lines check.
        assertEquals("Advertise", button.getText().toString());
        button.performClick();
        idleMainLooper();
        assertEquals("Stop advertise", button.getText().toString());
    }
}
