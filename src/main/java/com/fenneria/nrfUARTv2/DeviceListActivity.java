/*
 * Lists nearby Bluetooth LE devices and returns the address of the tapped one to the caller. A
 * scan started in onCreate feeds the callback. The callback appends each new address to
 * deviceAddresses and a "name\naddress" row to the adapter at the same index, so a list position
 * maps straight to its address. onDestroy stops the scan.
 */
package com.fenneria.nrfUARTv2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Поиск приборов Bluetooth LE. Выбранный адрес возвращается в BluetoothDevice.EXTRA_DEVICE.
 */
public class DeviceListActivity extends Activity {
    public static final String TAG = "DeviceListActivity";

    private BluetoothLeScanner mScanner;
    /**
     * Runs in step with deviceAdapter: entry i here is the address shown in row i of the list.
     */
    private final List<String> deviceAddresses = new ArrayList<String>();
    private ArrayAdapter<String> deviceAdapter;

    /***********************Обработчик результатов поиска************************/
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (deviceAddresses.contains(device.getAddress())) return;   //Каждый прибор в списке один раз
            deviceAddresses.add(device.getAddress());
            // Devices that report no name are listed under a placeholder label, with their address
            // below it.
            String name = device.getName() != null ? device.getName() : "Неизвестное устройство";
            deviceAdapter.add(name + "\n" + device.getAddress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position indexes deviceAddresses directly, which stays valid because rows
                // are only ever appended together with their address.
                result.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceAddresses.get(position));
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or no LE scanner (as when Bluetooth is off), no scan starts, the list
        // stays empty and only an error is logged.
        mScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        } else {
            Log.e(TAG, "Bluetooth LE scanner is not available");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScanner != null) mScanner.stopScan(mScanCallback);   //Поиск останавливается при закрытии
    }
}
