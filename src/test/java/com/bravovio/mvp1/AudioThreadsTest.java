/*
 * Runs the two audio threads against Radio's microphone and speaker. RecThread is started idle and
 * reads nothing until bRun is set; it then keeps one 512-byte frame per microphone read. Setting
 * bChangeSampleRate asks it to change rate, and it clears the flag when done. PlayThread is
 * checked to play queued data before the data passed to play. It is also checked to return from
 * play without error when no track can be built for the sampling rate.
 */
package com.bravovio.mvp1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bravovio.mvp1.Radio.await;
import static com.bravovio.mvp1.Radio.logged;
import static com.bravovio.mvp1.Radio.microphone;
import static com.bravovio.mvp1.Radio.speaker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioThreadsTest {

    @Test
    public void recThreadCollectsWhileRunningAndPlayThreadPlaysTheQueue() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Each read returns the next counter value, and that value fills the frame: the first
        // frame holds 1, the second 2.
        microphone(reads::incrementAndGet);
        RecThread rec = new RecThread();
        rec.start();
        Thread.sleep(150);
        // Started but with bRun still false, the thread makes no reads in 150 ms.
        assertEquals(0, reads.get());
        rec.bRun = true;
        await(() -> rec.arrayListAudio.size() >= 3);
        rec.bRun = false;
        rec.bChangeSampleRate = true;
        // The thread clears bChangeSampleRate itself once the rate change is done, so waiting on
        // the flag waits for the change.
        await(() -> !rec.bChangeSampleRate);
        int kept = rec.arrayListAudio.size();
        Thread.sleep(150);
        // No frames are added after bRun is cleared, even while the thread stays alive.
        assertEquals(kept, rec.arrayListAudio.size());
        assertEquals(512, rec.arrayListAudio.get(0).length);
        assertEquals(1, rec.arrayListAudio.get(0)[0]);
        assertEquals(2, rec.arrayListAudio.get(1)[0]);
        assertEquals(1, logged("RecThread", "Recorder sample rate change finished with Hz 8000"));
        rec.interrupt();
        // Interrupting the thread ends it within two seconds.
        rec.join(2000);
        assertFalse(rec.isAlive());

        List<String> played = speaker();
        PlayThread player = new PlayThread();
        player.addPlayData("one".getBytes());
        player.addPlayData("two".getBytes());
        player.play("three".getBytes());
        // Queued data is played first and in order, then the argument of play.
        assertEquals(Arrays.asList("one", "two", "three"), played);

        // A rate that no track takes: the build fails, and play returns without a track to stop.
        Settings.SAMPLING_RATE = 1;
        try {
            player.play("four".getBytes());
            new PlayThread().play("five".getBytes());
        } finally {
            // SAMPLING_RATE is static and shared with the other tests, so it is restored even if
            // play throws.
            Settings.SAMPLING_RATE = 8000;
        }
    }
}
