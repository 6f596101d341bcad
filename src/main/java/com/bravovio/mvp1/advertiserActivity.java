package com.bravovio.mvp1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Starts and stops a non-connectable BLE advertisement that carries 13 bytes of service data under
 * a random service UUID.
 */
public class advertiserActivity extends AppCompatActivity {


    public AdvertiseSettings advSettings;
    public AdvertiseData bleData;
    public ParcelUuid pUuid;
    public String tmp="aaa";
    public BluetoothLeAdvertiser bleAdvertiser;
    public  boolean mAdvertising=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertiser);
        // The toast is only informational; advertise() still attempts to advertise either way.
        if (BluetoothAdapter.getDefaultAdapter().isMultipleAdvertisementSupported()==false){
            Toast.makeText(this,"Multiple advertisement NOT supported",Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(this,"Multiple advertisement supported",Toast.LENGTH_SHORT).show();

        bleAdvertiser= BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();




        // Timeout 0 means no time limit: advertising continues until stopAdvertising.
        advSettings=new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // A new random UUID is made each time the screen is created, so scanners see a different
        // service UUID every time.
        pUuid= new ParcelUuid(UUID.randomUUID());
        Log.d("BLE",  "pUuid " + pUuid.toString() + " size in bytes " + pUuid.toString().getBytes().toString());
        // The service-data field alone is 1 length byte + 1 type byte + 16 UUID bytes + 13 data
        // bytes = 31 bytes, the full size of a legacy advertising payload.
        bleData=new AdvertiseData.Builder()
                .addServiceData(pUuid,"1234567890123".getBytes(Charset.forName("UTF-8")))
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();

        Log.d("BLE","advData: "+bleData.getServiceData() + "  bytes " +(bleData.getServiceData().get(pUuid).length));

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Advertising has no time limit, so it stops with the screen.
        if (mAdvertising) bleAdvertiser.stopAdvertising(advertiseCallback);
        super.onDestroy();
    }

    public void readBroadcast(View view) {
        Toast.makeText(getApplicationContext(),"Reading broadcast",Toast.LENGTH_LONG).show();
    }


    public void advertise(View view) {
        // mAdvertising becomes true only in onStartSuccess. A failed start leaves it false, so the
        // next press tries to start again.
        if (bleAdvertiser==null){
            // there is no advertiser while Bluetooth is off
            Toast.makeText(getApplicationContext(),"Bluetooth is off",Toast.LENGTH_SHORT).show();
        }
        else if (mAdvertising==false){
            bleAdvertiser.startAdvertising(advSettings,bleData,advertiseCallback);

        }
        else {
            // Stopping has no callback, so the flag and the button label are reset here.
            bleAdvertiser.stopAdvertising(advertiseCallback);
            mAdvertising=false;
            Button btn=findViewById(R.id.btnAdvertise);
            btn.setText("Advertise");
        }
    }


    AdvertiseCallback advertiseCallback= new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d("BLE","advertising started");
            super.onStartSuccess(settingsInEffect);
            mAdvertising=true;
            Button btn=findViewById(R.id.btnAdvertise);
            btn.setText("Stop advertise");
            Log.d("BLE",settingsInEffect.toString());
            Log.d("BLE",""+settingsInEffect.describeContents());
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.d("BLE","erros advertising "+errorCode);

            super.onStartFailure(errorCode);
            Toast.makeText(getApplicationContext(),"Error on advertising start. ErrorCode: "+errorCode,Toast.LENGTH_SHORT).show();
        }


    };
}
