/*
 * Uploads a firmware .zip to a device over DFU. The file and device buttons each launch a picker
 * for a result, onActivityResult stores the returned URI or address, and the upload button starts
 * DfuService only once both are set. Progress comes back through mDfuProgressListener, which is
 * registered only between onResume and onPause, so events sent while the screen is paused are not
 * shown. On completion the listener reopens MainActivity and closes this screen.
 */
package com.fenneria.nrfUARTv2;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Обновление прошивки прибора, находящегося в загрузчике: выбор файла (.zip), выбор устройства, запуск DfuService.
 */
public class FWUpdateActivity extends Activity {
    /**
     * The request codes let onActivityResult tell the file picker's answer from the device list's.
     */
    private static final int REQUEST_SELECT_FILE = 1;
    private static final int REQUEST_SELECT_DEVICE = 2;

    /**
     * Both stay null until a picker returns RESULT_OK with data, and each keeps its last value if
     * a later pick is cancelled.
     */
    private Uri mFileUri;
    private String mDeviceAddress;
    private TextView textViewFile;
    private TextView textViewDevice;
    private TextView textViewStatus;
    private ProgressBar progressBar;

    /***********************Ход обновления от DfuService************************/
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            textViewStatus.setText("Подключение…");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            textViewStatus.setText("Запуск обновления…");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // The percentage drives the bar and the status text as is; speed and part counts are
            // not used.
            progressBar.setProgress(percent);
            textViewStatus.setText("Загрузка: " + percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            progressBar.setProgress(100);
            textViewStatus.setText("Обновление завершено");
            Toast.makeText(FWUpdateActivity.this, "Прошивка обновлена", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(FWUpdateActivity.this, MainActivity.class));   //MainActivity закрылась при переходе сюда
            finish();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            textViewStatus.setText("Обновление прервано");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            textViewStatus.setText("Ошибка: " + message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fw_update);
        textViewFile = (TextView) findViewById(R.id.textViewFile);
        textViewDevice = (TextView) findViewById(R.id.textViewDevice);
        textViewStatus = (TextView) findViewById(R.id.textViewStatus);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The library's notification channel is created only on Android 8.0 and later, where
        // notifications need a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        findViewById(R.id.buttonFile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("application/zip");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for a document that can be opened
                // as a stream, limited to the zip MIME type.
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            }
        });
        findViewById(R.id.buttonDevice).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // DeviceListActivity answers with the chosen address in
                // BluetoothDevice.EXTRA_DEVICE.
                startActivityForResult(new Intent(FWUpdateActivity.this, DeviceListActivity.class), REQUEST_SELECT_DEVICE);
            }
        });
        findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The file is checked before the device, so with neither chosen only the file
                // message shows.
                if (mFileUri == null) {
                    Toast.makeText(FWUpdateActivity.this, "Файл прошивки не выбран", Toast.LENGTH_SHORT).show();
                } else if (mDeviceAddress == null) {
                    Toast.makeText(FWUpdateActivity.this, "Устройство не выбрано", Toast.LENGTH_SHORT).show();
                } else {
                    textViewStatus.setText("Запуск обновления…");
                    // The bond is not kept after the update. The null path given to setZip leaves
                    // the URI as the only source of the zip.
                    new DfuServiceInitiator(mDeviceAddress).setKeepBond(false)
                            .setZip(mFileUri, null).start(FWUpdateActivity.this, DfuService.class);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and results without data return early and leave both choices
        // unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == REQUEST_SELECT_FILE) {
            mFileUri = data.getData();
            // Only the last path segment of the URI is shown as the file name.
            textViewFile.setText("Файл: " + mFileUri.getLastPathSegment());
        } else if (requestCode == REQUEST_SELECT_DEVICE) {
            mDeviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
            textViewDevice.setText("Устройство: " + mDeviceAddress);
        }
    }
}
