/*
 * Keeps one GATT connection to a device and exchanges bytes with it over the UART service. A bound
 * client calls initialize and then connect. The GATT callbacks report the connection, discovered
 * services and incoming TX notifications as local broadcasts, with data in EXTRA_DATA.
 * enableTXNotification and writeRXCharacteristic look the characteristics up among the discovered
 * services, and each write also requests an RSSI read whose result lands in rssiDevice.
 * mBluetoothGatt is the shared state: disconnect keeps it, while close, which also runs on unbind,
 * releases it and clears the signal level.
 */
package com.fenneria.nrfUARTv2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Служба связи с прибором по UART поверх Bluetooth LE (GATT).
 * Запись в RX-характеристику, ответы прибора приходят уведомлениями TX-характеристики.
 */
public class UartService extends Service {
    private final static String TAG = UartService.class.getSimpleName();

    /**
     * These actions go through LocalBroadcastManager, so only receivers inside this app process
     * get them.
     */
    public final static String ACTION_GATT_CONNECTED = "com.fenneria.nrfUART.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.fenneria.nrfUART.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.fenneria.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.fenneria.nrfUART.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.fenneria.nrfUART.EXTRA_DATA";
    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.fenneria.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * makes the device send TX notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The RX characteristic, which is written, and the TX characteristic, which notifies, are both
     * looked up inside the service with RX_SERVICE_UUID.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    public int rssiDevice = 0;   //Уровень сигнала прибора, 0 - нет связи

    /***********************Обработчик событий GATT************************/
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Service discovery starts right after connecting, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                // A disconnect only broadcasts; the GATT object stays open until close is called.
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so a client waiting for
            // ACTION_GATT_SERVICES_DISCOVERED is never told.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                // Notifications from any other characteristic are dropped, and the raw bytes are
                // passed on unchanged.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A failed read keeps the previous value.
            if (status == BluetoothGatt.GATT_SUCCESS) rssiDevice = rssi;
        }
    };

    private void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Connection events carry no extra; only data events put bytes in EXTRA_DATA.
        if (data != null) intent.putExtra(EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }

    /**
     * Handed to every client; getService returns this very instance, so clients call its methods
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the connection, so the link lasts only while a client is bound.
        close();
        return super.onUnbind(intent);
    }

    /** Получение адаптера Bluetooth; false, если его нет */
    public boolean initialize() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    /** Подключение к прибору по адресу */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // autoConnect is false, so one direct connection attempt is made. getRemoteDevice throws
        // IllegalArgumentException for a malformed address. Returning true means only that the
        // attempt started; the outcome comes through onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    public void close() {
        // The signal level is cleared even when there is no connection to close.
        rssiDevice = 0;
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /** Включение уведомлений TX-характеристики (дескриптор 0x2902) */
    public void enableTXNotification() {
        if (mBluetoothGatt == null) return;
        BluetoothGattCharacteristic TxChar = uartCharacteristic(TX_CHAR_UUID);
        // A missing service, characteristic or descriptor all end the same way, in
        // DEVICE_DOES_NOT_SUPPORT_UART.
        BluetoothGattDescriptor descriptor = TxChar == null ? null : TxChar.getDescriptor(CCCD);
        if (descriptor == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART, null);
            return;
        }
        // Enabling notification locally is not enough on its own; the descriptor write then tells
        // the device to start sending.
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /** Передача данных прибору; уровень сигнала обновляется при каждой записи */
    public void writeRXCharacteristic(byte[] value) {
        if (mBluetoothGatt == null) return;   //Связь уже закрыта
        BluetoothGattCharacteristic RxChar = uartCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART, null);
            return;
        }
        RxChar.setValue(value);
        // The status only says whether the write was queued; it is logged, not returned.
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
        Log.d(TAG, "write TXchar - status=" + status);
        // The RSSI value arrives later in onReadRemoteRssi, so rssiDevice changes only once that
        // callback runs.
        mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Callers must have checked mBluetoothGatt for null first. Returns null when the service or
     * the characteristic was not found among the discovered services.
     */
    private BluetoothGattCharacteristic uartCharacteristic(UUID uuid) {
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        return RxService == null ? null : RxService.getCharacteristic(uuid);
    }
}
