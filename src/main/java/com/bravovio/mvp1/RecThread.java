package com.bravovio.mvp1;

import android.media.AudioRecord;
import android.util.Log;

import java.util.ArrayList;

/**
 * Captures microphone audio into arrayListAudio in BUFFER_SIZE chunks while bRun is true. It idles
 * while bRun is false, and ends on interrupt or on a read error.
 */
public class RecThread extends Thread {

    /**
     * Switched from outside to pause and resume capture without ending the thread.
     */
    public volatile boolean bRun=false;
    private static final String TAG="RecThread";
    volatile boolean bChangeSampleRate=false;



    ArrayList<byte[]> arrayListAudio=null;


    public RecThread(){

    }

    @Override
    public void run() {
        Log.d(TAG,"worker thread "+Thread.currentThread());

        // The list is null until run() starts on the worker thread.
        arrayListAudio=new ArrayList<>();

        AudioRecord audioRecord=new AudioRecord(Settings.AUDIO_SOURCE,Settings.SAMPLING_RATE, Settings.CHANNEL_IN_CONFIG,Settings.AUDIO_ENCODING,Settings.recorderBufferSize());
        try{


            audioRecord.startRecording();


            Log.d(TAG,  "started + isInterrupted: "+ Thread.currentThread().isInterrupted());


            // read until something close the tread
            while (Thread.currentThread().isInterrupted()==false)  {
                // is RUN enabled
                if (bRun==true) {
                    int sizeRead=0;
                    // A new array for each read keeps every stored chunk independent. 512 bytes is
                    // 64 ms at 8 kHz, 8-bit mono.
                    byte[] bytes_tmp=new byte[Settings.BUFFER_SIZE];
                    sizeRead=audioRecord.read(bytes_tmp, 0, bytes_tmp.length);
                    if (sizeRead!=AudioRecord.ERROR_INVALID_OPERATION && sizeRead!=AudioRecord.ERROR_BAD_VALUE) {
                        // Check bRun again because read() blocks, and capture may have been
                        // switched off meanwhile.
                        if (bRun==true)arrayListAudio.add(bytes_tmp);
                    }
                    else {
                        Log.d(TAG,"Error reading audio data!");
                        break;
                    }
                    // TODO: check the read values for valid data sample
                }
                else
                {
                    // if not running reinitialize with the current sample rate from settings
                    if (bChangeSampleRate){
                        audioRecord.release();
                        audioRecord= new AudioRecord(Settings.AUDIO_SOURCE,Settings.SAMPLING_RATE, Settings.CHANNEL_IN_CONFIG,Settings.AUDIO_ENCODING,Settings.recorderBufferSize());
                        audioRecord.startRecording();
                        bChangeSampleRate=false;
                        Log.d(TAG,"Recorder sample rate change finished with Hz "+audioRecord.getSampleRate());
                    }
                    // An interrupt during sleep throws InterruptedException, and the catch below
                    // then ends the thread.
                    sleep(100);

                }
            }

        } catch (Exception e){
            Log.d(TAG,"error "+e.toString());
        }
        finally {
            // stop() throws on a recorder that failed to initialise or was released.
            if (audioRecord.getState()==AudioRecord.STATE_INITIALIZED) audioRecord.stop();
            audioRecord.release();
            Log.d(TAG,"Thread stopped");
        }

    }
}
