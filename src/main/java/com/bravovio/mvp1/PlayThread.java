package com.bravovio.mvp1;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;

/**
 * Plays 8-bit PCM chunks through an AudioTrack. run() only creates, starts and then stops a track.
 * play() does the playback on the caller's thread.
 */
public class PlayThread extends Thread {

    private static final String TAG="PlayThread";

    private AudioTrack audioTrack;

    public PlayThread(){

    }



    ArrayList<byte[]> playData=new ArrayList<>();



    @Override
    public void run() {
        Log.d(TAG,"worker thread "+Thread.currentThread());
        try {



            audioTrack=new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
                    .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(Settings.AUDIO_ENCODING)
                    .setSampleRate(Settings.SAMPLING_RATE)
                    .setChannelMask(Settings.CHANNEL_OUT_CONFIG)
                    .build())
                    .setBufferSizeInBytes(Settings.BUFFER_SIZE)
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
            audioTrack.play(); // requires play before write
            Log.d(TAG,  "AudioTrack initialized in thread "+ Thread.currentThread());



        }catch (Exception e){
            Log.d(TAG,"Error occurred. Use debugger.");
        }
        finally {
            // No track when building it failed; a released one from an earlier call can't stop.
            if (audioTrack!=null && audioTrack.getState()==AudioTrack.STATE_INITIALIZED) audioTrack.stop();
            if (audioTrack!=null) audioTrack.release();
            Log.d(TAG,"thread finished");
        }
    }

    void addPlayData(byte[] data) {

        playData.add(data);

    }

    /**
     * Blocks the caller until the queue is empty, and creates and releases a new track on every
     * call.
     */
    void play(byte[] data)
    {
        Log.d(TAG,"thread started"+Thread.currentThread());
        playData.add(data);
        try {


            audioTrack=new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
                    .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(Settings.AUDIO_ENCODING)
                    .setSampleRate(Settings.SAMPLING_RATE)
                    .setChannelMask(Settings.CHANNEL_OUT_CONFIG)
                    .build())
                    .setBufferSizeInBytes(Settings.BUFFER_SIZE).build();
            audioTrack.play(); // requires play before write
            Log.d(TAG,  "AudioTrack initialized in thread "+ Thread.currentThread());

            // loop through array till end / cleared by another thread
            while (playData.isEmpty()==false){
                byte[] d=playData.get(0);
                audioTrack.write(d,0,d.length);
                playData.remove(d);
            }

        }catch (Exception e){
            Log.d(TAG,"Error occurred. Use debugger.");
        }
        finally {
            // No track when building it failed; a released one from an earlier call can't stop.
            if (audioTrack!=null && audioTrack.getState()==AudioTrack.STATE_INITIALIZED) audioTrack.stop();
            if (audioTrack!=null) audioTrack.release();
            Log.d(TAG,"thread finished");
        }
    }


}
