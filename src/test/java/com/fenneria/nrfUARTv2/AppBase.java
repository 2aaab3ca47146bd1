/*
 * Shared setup for the app tests: each test gets a phone with Bluetooth enabled, fine location
 * granted, cleared MyLocationListener coordinates and a switched-on RvaController at ADDRESS.
 * start builds MainActivity and cancels its own timer, so tests drive time explicitly with tick
 * and idle. connect walks the real device-list screen to pick the device and waits out the delayed
 * login. The other helpers click views, fill and press dialogs, and read texts, enabled states and
 * drawable ids.
 */
package com.fenneria.nrfUARTv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Телефон с включённым Bluetooth, разрешением на геопозицию и прибором рядом */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {
    /**
     * This is the address the device is switched on at, and connect and linkOpen both rely on it.
     */
    static final String ADDRESS = "C4:4F:33:12:34:56";
    static final String DEFAULT = "DEFAULT_CREDENTIAL";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    RvaController device;

    @Before
    public void phone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without this reset, a fix stored in these static fields by one test would carry into the
        // next.
        MyLocationListener.imLatitude = 0;
        MyLocationListener.imLongitude = 0;
        device = new RvaController(ADDRESS, "RVA-01", DEFAULT, DEFAULT, "1.05", -60, 1110, 420, true).switchOn();
    }

    @After
    public void stopTimer() {
        // Tests that never call start leave activity null.
        if (activity != null) activity.pTimer.cancel();
    }

    /** Запуск приложения; секундный таймер тест ведёт сам (tick) */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Cancelling the real timer right after setup keeps it from running seconds the test did
        // not ask for.
        activity.pTimer.cancel();
        idle(0);
        return activity;
    }

    /** Секунды таймера приложения */
    void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // The timer task runs on the test thread, then one second of main-looper time passes
            // so the work it posted and any delayed messages get run.
            activity.timerOneSecTask.run();
            idle(1000);
        }
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs everything due by then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Кнопка Bluetooth, выбор прибора в списке, вход */
    void connect() {
        click(R.id.imageButtonBluetooth);
        // The Bluetooth button must have started DeviceListActivity for a result, and that request
        // intent is used to build a real DeviceListActivity.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup();
        ListView devices = list.get().findViewById(R.id.new_devices);
        // Row 0 must be the device at ADDRESS, in DeviceListActivity's "name\naddress" form.
        assertEquals("RVA-01\n" + ADDRESS, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        Intent result = shadowOf(list.get()).getResultIntent();
        // Destroying the list must stop its scan, which the next line checks through the shadow
        // scanner's registered callbacks.
        list.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The list's result intent, carrying the address, is handed back to MainActivity as if the
        // list had just closed.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        idle(1600);   //Логин уходит через 1,5 с после подключения
    }

    static boolean linkOpen() {
        // Every GATT ever opened to ADDRESS is checked, so the link counts as open if any of them
        // is still connected.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().stream()
                .anyMatch(gatt -> shadowOf(gatt).isConnected());
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** Диалог логина/пароля из меню с новыми значениями в полях */
    AlertDialog credentialsDialog(int item, int login, int pass, String newLogin, String newPass) {
        shadowOf(activity).clickMenuItem(item);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(login)).setText(newLogin);
        ((EditText) dialog.findViewById(pass)).setText(newPass);
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    int image(int id) {
        // Returns the resource id the drawable was created from, for comparison with R.drawable
        // constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
