/*
 * ЗАГЛУШКА (stand-in) прибора «Бриз РВА»: контроллер реле с Bluetooth LE UART.
 * Это не настоящий прибор и не его прошивка, а простая замена устройства для Robolectric
 * (тесты и пример запуска): он виден при поиске под своим именем и адресом, принимает каждое
 * GATT-подключение приложения (ShadowBluetoothDevice.setGattConnectionInterceptor), предлагает
 * службу UART и отвечает на команды приложения из своего собственного состояния.
 */
package com.fenneria.nrfUARTv2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Simulates a relay controller for Robolectric tests. switchOn registers the device name, a scan
 * result and a GATT interceptor with the phone's adapter. When the app connects, accept builds the
 * service list and wraps the app's GATT callback, so every characteristic write the app makes also
 * reaches execute. execute decodes the command as UTF-8 and ignores all commands except L: until a
 * matching login; it then updates the public state fields and answers through Reply. Reply posts
 * its notifications on the main looper and drops them unless the app has enabled the TX
 * descriptor. A disconnect clears the login, and RESET or BOOT_UPD_MODE counts a restart and posts
 * a disconnection.
 */
public class RvaController {
    static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String version;
    public final int rssi;
    public final boolean uart;   //false - прибор без службы UART
    // Состояние прибора
    public String name, login, pass;
    public int mode, relay, zone, restarts;
    public int delayOn = 30, delayOff = 30;   //Задержки + 30 минут, как их пишет приложение
    public int sunset, sunrise;               //Минуты от полуночи
    public double latitude, longitude;
    public long clockOffset;                  //Часы прибора относительно часов телефона, мс
    public boolean loggedIn, bootloader;

    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss&dd.MM.yyyy", Locale.US);
    private final Handler air = new Handler(Looper.getMainLooper());   //Ответы и обрыв связи приходят позже, как по радио

    public RvaController(String address, String name, String login, String pass, String version,
                         int rssi, int sunset, int sunrise, boolean uart) {
        this.address = address;
        this.name = name;
        this.login = login;
        this.pass = pass;
        this.version = version;
        this.rssi = rssi;
        this.sunset = sunset;
        this.sunrise = sunrise;
        this.uart = uart;
    }

    /** Включение прибора рядом с телефоном (Bluetooth телефона уже включён) */
    public RvaController switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        return this;
    }

    /** Часы прибора в формате команды T */
    public String clock() {
        return clockFormat.format(new Date(System.currentTimeMillis() + clockOffset));
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uart ? UART : BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (uart) {
            service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            link.allowCharacteristicNotification(tx);
        }
        link.addDiscoverableService(service);
        link.setRssi(rssi);
        final BluetoothGattCallback app = link.getGattCallback();
        // Прибор видит каждую запись приложения; остальное передаётся приложению как есть
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) loggedIn = false;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                execute(c.getValue().clone(), new Reply(gatt, tx, app));
            }
        });
        air.post(() -> link.notifyConnection(address));
    }

    /** Уведомления TX, если приложение их включило (дескриптор 0x2902) */
    private class Reply {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic tx;
        final BluetoothGattCallback app;

        Reply(BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.tx = tx;
            this.app = app;
        }

        void send(final byte[] value) {
            if (!Arrays.equals(tx.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
            air.post(() -> {
                tx.setValue(value);
                app.onCharacteristicChanged(gatt, tx);
            });
        }

        void send(String text) {
            send(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void execute(byte[] command, Reply reply) {
        String text = new String(command, StandardCharsets.UTF_8);
        if (text.startsWith("L:")) {
            loggedIn = text.equals("L:" + login + "&" + pass);
            reply.send(loggedIn ? "ACCESS_OK" : "ACCESS_DENIED");
            return;
        }
        if (!loggedIn) return;   //До входа прибор команд не выполняет
        if (text.equals("GT")) {
            reply.send("T" + clock());
            reply.send(ByteBuffer.allocate(11).put((byte) 'D').put((byte) ':').putShort((short) delayOn).put((byte) '&')
                    .putShort((short) delayOff).put((byte) '&').put((byte) mode).put((byte) '&').put((byte) relay).array());
            reply.send(ByteBuffer.allocate(6).put((byte) 'Z').put((byte) zone).putShort((short) sunset).putShort((short) sunrise).array());
            reply.send("N:" + name);
            reply.send("V:" + version);
            reply.send(ByteBuffer.allocate(19).put((byte) 'P').put((byte) ':').putDouble(latitude).put((byte) '&')
                    .putDouble(longitude).array());
        } else if (text.startsWith("M:")) {
            mode = Integer.parseInt(text.substring(2));
        } else if (text.startsWith("C:")) {
            relay = Integer.parseInt(text.substring(2));
        } else if (text.startsWith("N:")) {
            name = text.substring(2);
        } else if (text.startsWith("T")) {
            try {
                clockOffset = clockFormat.parse(text.substring(1)).getTime() - System.currentTimeMillis();
            } catch (ParseException ignore) {
            }
        } else if (text.startsWith("Z:")) {
            zone = Integer.parseInt(text.substring(2, 5));   //"+0300" - часы пояса
        } else if (text.startsWith("P:") && command.length >= 19) {
            latitude = ByteBuffer.wrap(command, 2, 8).getDouble();
            longitude = ByteBuffer.wrap(command, 11, 8).getDouble();
        } else if (text.startsWith("D:")) {
            String[] delays = text.substring(2).split("&");
            delayOn = Integer.parseInt(delays[0]);
            delayOff = Integer.parseInt(delays[1]);
        } else if (text.startsWith("A:")) {
            String[] credentials = text.substring(2).split("&", 2);
            login = credentials[0];
            pass = credentials[1];
            reply.send("EDIT_LOG_PASS");
        } else if (text.equals("RESET") || text.equals("BOOT_UPD_MODE")) {
            bootloader = text.startsWith("B");   //Перезапуск в загрузчик для обновления
            restarts++;
            air.post(() -> shadowOf(reply.gatt).notifyDisconnection(address));   //Перезапуск обрывает связь
        }
    }
}
