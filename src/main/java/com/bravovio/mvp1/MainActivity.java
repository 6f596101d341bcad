package com.bravovio.mvp1;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Main screen. It shows Bluetooth and BLE status and asks for missing permissions. It scans for
 * BLE devices and lists each one once as a card. A switch binds and unbinds bleAdvService.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG="MainActivity";

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    private int REQUEST_ENABLE_BT=1;

    private BluetoothLeScanner bleScaner;
    /**
     * This is static so that selectedBleDevice() can return the clicked device to another
     * activity. It is keyed by address, so each device gets one card per scan session. onResume
     * empties it.
     */
    private static  HashMap<String,BluetoothDevice> bleDevices=new HashMap<String,BluetoothDevice>();

    private boolean bleScanning;


    // device selected for connect.
    private static String bleDeviceAddress;

    //views
    private  TextView tvlog;
    private TextView tvBTstatus;
    private TextView tvBLEsupport;
    private LinearLayout linearLayout;
    private Button scanBtn;
    private Switch switchAdvertiser;

    // permissions enums
    private final int REQUEST_PERMISSION_COARSE_BT=11;

    // is an advertiser running?
    private boolean advServiceConnected=false;



    private  bleAdvService.LocalBinder binder;
    /**
     * Set only while the service is bound and reset to null on unbind and disconnect, so
     * getAdvService() can return null.
     */
    public  static bleAdvService advService;

    //connect to service
    private ServiceConnection mConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only holds for the local binder returned by bleAdvService.
            binder = (bleAdvService.LocalBinder)iBinder;
            advService=binder.getService();
            binder.setListener(new bleAdvService.BoundServiceListener() {
                @Override
                public void sendMsg(int msg) {
                    Log.d(TAG,"Got msg from service "+msg);
                }
            });

            // doBindService has already set the flag, so the switch can unbind before this
            // connection arrives.
            advServiceConnected=true;



        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            advService=null;
            advServiceConnected=false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("onCreate", "advertiser is " + advServiceConnected);
        setContentView(R.layout.activity_main);
        tvlog=findViewById(R.id.textViewLog);
        tvlog.setMovementMethod(new ScrollingMovementMethod());
        linearLayout=findViewById(R.id.LinearLayout1);
        tvBLEsupport=findViewById(R.id.textViewble2);
        tvBTstatus=findViewById(R.id.textViewble4);
        scanBtn=findViewById(R.id.btn1);




        bluetoothManager=(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter=bluetoothManager.getAdapter();

        // is BT enabled on phone?
        if (bluetoothAdapter==null||bluetoothAdapter.isEnabled()==false){
            // The adapter is missing or off, so ask the user to enable it. bleScaner stays null
            // until onActivityResult gets RESULT_OK, and scanLeDevices does nothing until then.
            Intent enableBluetooth=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth,REQUEST_ENABLE_BT);
        }
        else
        {
            bleScaner=bluetoothAdapter.getBluetoothLeScanner();
            tvBTstatus.setText("enabled");
        }





        //BLE SUPPORTED
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)==false) {
            tvBLEsupport.setText("NO");
            tvBLEsupport.setTextColor(getColor(R.color.colorNegative));
            Toast.makeText(getApplicationContext(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }
        else {
            tvBLEsupport.setText("Yes");
            tvBLEsupport.setTextColor(getColor(R.color.colorPositive));
        }

        // ask for permissions that are missing
        ArrayList<String> permissionString=new ArrayList<>();
        // request permissions (permissions list)
        if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
            permissionString.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (getApplicationContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) {
            permissionString.add(Manifest.permission.RECORD_AUDIO);
        }


        // Request only when at least one permission is missing. Both permissions share one request
        // code, and onRequestPermissionsResult only logs the outcome.
        if (permissionString.size()>0) {
            String[] permissions=new String[permissionString.size()];
            for (int i=0; i<permissionString.size();i++) {
                permissions[i]=permissionString.get(i);
            }
            ActivityCompat.requestPermissions(this,permissions,REQUEST_PERMISSION_COARSE_BT);
        }
        add2tvLog("Done.");

        // SWITCH: check if service is running and show notification
        switchAdvertiser=findViewById(R.id.switchAdvertiser);
        // The framework may restore the checked state, but onResume then overwrites it from
        // advServiceConnected.
        switchAdvertiser.setSaveEnabled(true);

        // Checking the switch binds only when not yet bound. Any other change unbinds when bound.
        // setChecked() in onResume fires this listener too, but only when the state actually
        // changes.
        switchAdvertiser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked==true && advServiceConnected==false) doBindService();
                else  if (advServiceConnected) doUnbindService();
            }
        });


    }
    void doBindService() {
        // Binding goes through the application context with BIND_AUTO_CREATE, which creates the
        // service if it isn't running. A false return means the service wasn't found or access was
        // refused.
        if (getApplicationContext().bindService(new Intent(MainActivity.this ,bleAdvService.class), mConnection, Context.BIND_AUTO_CREATE) == false) {

            Log.e("MVP","Error: The requested service doesn't exist, or this client isn't allowed access to it.");
        } else advServiceConnected=true;
    }

    void doUnbindService() {
        // Clear the flag and the service here, because onServiceDisconnected is not called for a
        // normal unbind, only when the service dies.
        getApplicationContext().unbindService(mConnection);
        advServiceConnected=false;
        advService=null;
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy",  "advertiser is "+advServiceConnected);
        // Unbind only when bound; unbindService on a connection that isn't bound throws
        // IllegalArgumentException.
        if (advServiceConnected) doUnbindService();
        // A scan left running would keep calling back into this closed screen.
        if (bleScanning) scanLeDevices(false);
        super.onDestroy();


    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause",  "advertiser is "+advServiceConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume forgets the known devices and removes their cards, so the next scan reports
        // every device as new again.
        bleDevices.clear();
        Log.d("onResume",  "advertiser is "+advServiceConnected);
        if (linearLayout.getChildCount()>0) linearLayout.removeAllViews();
        if (advServiceConnected) switchAdvertiser.setChecked(true);
        else switchAdvertiser.setChecked(false);

    }

    /**
     * Toggles scanning on each press.
     */
    public void b_scan(View view) {

        if (bleScanning)scanLeDevices(false);
        else scanLeDevices(true);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i=0; i<permissions.length;i++) {
            // The length check covers the empty result arrays delivered when the permission dialog
            // is interrupted.
            if (grantResults.length>i && grantResults[i]==PackageManager.PERMISSION_GRANTED) Log.d(TAG,"Permission "+permissions[i]+" GRANTED");
            if (grantResults.length>i && grantResults[i]==PackageManager.PERMISSION_DENIED) Log.d(TAG,"Permission "+permissions[i]+" DENIED");

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_ENABLE_BT) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                add2tvLog("bluetooth enabled");
                tvBTstatus.setText("enabled");
                // The scanner can only be obtained once Bluetooth is on.
                if (bluetoothAdapter!=null) bleScaner=bluetoothAdapter.getBluetoothLeScanner();

            }
            else
            {
                add2tvLog("bluetooth enable request rejected");
                tvBTstatus.setText("disabled");
            }
        }
    }


    /**
     * Builds one card per device. The TextView tags (address + "rssi", address + "isconnectable")
     * let onScanResult find the views again with findViewWithTag. Generated ids are needed so the
     * ConstraintSet can reference each view.
     */
    private void addBleDeviceCard(final BluetoothDevice bleDevice, boolean isConnectable){
        LinearLayout l=findViewById(R.id.LinearLayout1);
        CardView card=new  CardView(this);
        ConstraintSet cs=new ConstraintSet();
        ConstraintLayout cl=new  ConstraintLayout(card.getContext());
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10,10,10,10);
        card.setLayoutParams(lp);
        cl.setLayoutParams(lp);
        cl.setId(View.generateViewId());
        card.addView(cl);
        card.setId(View.generateViewId());

        // text views
        TextView tvAddress=new TextView(l.getContext());
        tvAddress.setLayoutParams(lp);
        tvAddress.setId(View.generateViewId());
        tvAddress.setText("Address: "+bleDevice.getAddress()+" Name: "+bleDevice.getName());

        TextView tvType=new  TextView(l.getContext());
        tvType.setLayoutParams(lp);
        tvType.setId(View.generateViewId());
        tvType.setText("Type "+bleDevice.getType()+ " Class: "+bleDevice.getBluetoothClass().toString());

        TextView tvRSSI=new  TextView(l.getContext());
        tvRSSI.setLayoutParams(lp);
        tvRSSI.setId(View.generateViewId());
        tvRSSI.setTag(bleDevice.getAddress()+"rssi");
        tvRSSI.setText("RSSI: ");


        TextView tvConnectable=new  TextView(l.getContext());
        tvConnectable.setLayoutParams(lp);
        tvConnectable.setId(View.generateViewId());
        tvConnectable.setTag(bleDevice.getAddress()+"isconnectable");
        tvConnectable.setText("Is connectable: "+isConnectable);




        cl.addView(tvAddress);
        cl.addView(tvType);
        cl.addView(tvRSSI);
        cl.addView(tvConnectable);
        // Clone only after the children are added, so the set knows them. The views are then
        // chained top to bottom: address (5px below the top), type, RSSI, connectable.
        cs.clone(cl);
        cs.connect(tvAddress.getId(),ConstraintSet.TOP, cl.getId(),ConstraintSet.TOP,5);
        cs.connect(tvType.getId(),ConstraintSet.TOP, tvAddress.getId(),ConstraintSet.BOTTOM);
        cs.connect(tvRSSI.getId(),ConstraintSet.TOP, tvType.getId(),ConstraintSet.BOTTOM);
        cs.connect(tvConnectable.getId(),ConstraintSet.TOP, tvRSSI.getId(),ConstraintSet.BOTTOM);
        cs.applyTo(cl);



        // Only connectable devices are clickable. A click stops the scan and records the address,
        // which GattActivity can read through selectedBleDevice().
        if (isConnectable) card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceAddress=bleDevice.getAddress();
                scanLeDevices(false);
                // this is the gatt client activity
                Intent gattActivity= new Intent(MainActivity.this, com.bravovio.mvp1.GattActivity.class);
                startActivity(gattActivity);

            }
        });

        l.addView(card);

    }

    private void scanLeDevices(boolean start) {
        if (bleScaner == null) {
            // Bluetooth was not switched on, so there is no scanner and no scan.
            add2tvLog("bluetooth disabled, no scan");
            return;
        }
        if (start) {
            // An empty filter matches every advertiser. A report delay of 0 delivers each result
            // at once. setLegacy(false) also reports extended advertisements.
            ScanFilter.Builder filter=new ScanFilter.Builder();

            ScanSettings.Builder settings=new ScanSettings.Builder();
            settings.setScanMode(ScanSettings.SCAN_MODE_BALANCED );
            settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            settings.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
            settings.setLegacy(false);
            settings.setReportDelay(0L);




            bleScanning=true;
            add2tvLog("scanning for BLE devices");
            scanBtn.setText(R.string.btn1stop);

            bleScaner.startScan(Collections.singletonList(filter.build()),settings.build(),leScanCallback);


        } else{
            bleScanning=false;
            bleScaner.stopScan(leScanCallback);
            scanBtn.setText(R.string.btn1);
            add2tvLog("scan finished manualy");
        }
    }

    private void add2tvLog(String text){
        tvlog.append(System.getProperty("line.separator"));
        tvlog.append(text);
        // scroll to end
        if (tvlog.getLayout()!=null) {
            // Example: the last line ends at 900px in a 600px-high view, so scroll by 300 to show
            // it. When the text fits, reset to the top.
            final int scrollAmount = tvlog.getLayout().getLineTop(tvlog.getLineCount()) - tvlog.getHeight();
            // if there is no need to scroll, scrollAmount will be <=0
            if (scrollAmount > 0)
                tvlog.scrollTo(0, scrollAmount);
            else
                tvlog.scrollTo(0, 0);

        }

    }


    private ScanCallback leScanCallback=new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            add2tvLog("scan failed");
        }



        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice btDev=result.getDevice();


            // First sighting: log it, add a card and remember the device. Later sightings log the
            // scan record instead.
            if (bleDevices!=null && btDev!=null )
                if (bleDevices.containsKey( btDev.getAddress() )==false) {
                    add2tvLog("New device detected "+ btDev.getAddress()+" isConnectable "+result.isConnectable()+" / "+((btDev.getName()!=null) ? btDev.getName() : "<no name>"));
                    addBleDeviceCard(result.getDevice(),result.isConnectable());
                    bleDevices.put(btDev.getAddress(),btDev);

                }
                else
                {

                    add2tvLog("From "+btDev.getAddress()+" Message: "+ result.getScanRecord().toString());
                }
            // RSSI is refreshed on every result, including the first, because the card was just
            // added.
            if (btDev!=null){
                TextView tmpRSSI=linearLayout.findViewWithTag(btDev.getAddress()+"rssi");
                if (tmpRSSI!=null ) tmpRSSI.setText("RSSI: "+result.getRssi());}
        }


    };

    public void startAdvertiser(View view) {
        // Stop scanning before leaving.
        scanLeDevices(false);
        Intent advActivity=new Intent(MainActivity.this, advertiserActivity.class);
        startActivity(advActivity);
    }

    public void startGattServerActivity(View view) {

        // this is gatt server activity
        Intent gattServerActivity= new Intent(MainActivity.this, com.bravovio.mvp1.GattServerActivity.class);
        startActivity(gattServerActivity);


    }


    public static String selectedBleDeviceAddress(){
        return  bleDeviceAddress;
    }
    /**
     * Returns null when nothing was selected or onResume has cleared the map since.
     */
    public static BluetoothDevice selectedBleDevice(){
        return  bleDevices.get(bleDeviceAddress);
    }


    public static bleAdvService getAdvService() {
        return advService;
    }


}
