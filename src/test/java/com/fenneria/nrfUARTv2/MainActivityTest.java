/*
 * Robolectric tests that drive MainActivity through its startup checks, screen navigation, dialogs
 * and GPS display. Each test builds the activity (directly or through the AppBase helpers), then
 * acts through Robolectric shadows: main-looper idling, toasts, alert dialogs, started-activity
 * results, permissions and the location service. The test then checks the visible text fields, the
 * saved preferences or whether the activity is finishing.
 */
package com.fenneria.nrfUARTv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Старт, экраны, логин/пароль, о приложении, GPS */
public class MainActivityTest extends AppBase {

    /**
     * Application-level LocationManager; its Robolectric shadow lets a test switch the GPS
     * provider off, read registered requests and inject fixes.
     */
    private LocationManager gps() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void startShowsPhoneClockEverySecond() throws Exception {
        // setup() runs the full create/start/resume sequence, so the first check sees the screen
        // as shown after launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Child 1 is the middle of the three screens; the swipe test below reaches 0 and 2 from
        // it.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild());
        // Up to 50 rounds of 100 ms give the real-time timer about 5 seconds to fill the date
        // field; idling the main looper runs the UI updates it posted.
        for (int i = 0; i < 50 && text(R.id.textViewDm).isEmpty(); i++) {   //Таймер приложения идёт в реальном времени
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(R.id.textViewDm).startsWith("Дата: "));
        assertTrue(text(R.id.textViewTm).startsWith("Время: "));
        // With no fix yet, both coordinates print as zeros in this fixed layout.
        assertEquals("Позиция: 00.000000   00.000000", text(R.id.textViewPm));
        assertFalse(enabled(R.id.buttonWrParam));
        assertFalse(ShadowToast.showedToast("GPS Выключен!"));
        controller.pause().stop().destroy();   //После выхода таймер остановлен
        // After destroy the timer must be cancelled, so scheduling on it again throws; the
        // 60-second delay keeps the task from running inside the test.
        assertThrows(IllegalStateException.class, () -> activity.pTimer.schedule(activity.new TimerOneSecTask(), 60_000));
    }

    @Test
    public void startWithoutAdapterCloses() {
        // The adapter reports no Bluetooth support, so the activity gets no default adapter and
        // must close during create().
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        // Support is restored before this build, so the second activity gets an adapter and is
        // destroyed straight after create().
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        Robolectric.buildActivity(MainActivity.class).create().destroy();   //Выход до подключения к службе
    }

    @Test
    public void bluetoothOffAsksAndRefusalCloses() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        // A disabled adapter makes the activity ask the user via ACTION_REQUEST_ENABLE for a
        // result.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Delivering RESULT_CANCELED stands for the user declining; the activity must toast and
        // finish.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Проблема с включением bluetooth ", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsOffIsReported() {
        // The provider is disabled before start(), so the startup GPS check already sees it off.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertTrue(ShadowToast.showedToast("GPS Выключен!"));
    }

    /**
     * Sends a down, move and up sequence over 100 ms at height 120, moving dx pixels sideways; a
     * negative dx shows the lower-numbered screen, then 500 ms of idling lets the flip finish
     * before the caller checks.
     */
    private void swipe(float dx) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 120, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150 + dx, 120, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150 + dx, 120, 0));
        idle(500);
    }

    @Test
    public void swipesAndBackMoveBetweenScreens() {
        start();
        ViewFlipper screens = activity.findViewById(R.id.viewflipper);
        // Trace: 1, left to 0, left stays 0, right to 1, right to 2, back to 1, left to 0, back to
        // 1.
        swipe(-100);
        assertEquals(0, screens.getDisplayedChild());
        swipe(-100);
        assertEquals(0, screens.getDisplayedChild());   //Левее первого экрана ничего нет
        swipe(100);
        assertEquals(1, screens.getDisplayedChild());
        swipe(100);
        assertEquals(2, screens.getDisplayedChild());
        activity.onBackPressed();
        assertEquals(1, screens.getDisplayedChild());
        swipe(-100);
        activity.onBackPressed();
        assertEquals(1, screens.getDisplayedChild());

        // Back on screen 1 no longer flips; it shows the exit question, and its positive button
        // must finish the activity.
        activity.onBackPressed();   //На главном экране - вопрос о выходе
        AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Закрыть приложение?", shadowOf(quit).getMessage().toString());
        press(quit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginDialogSavesAndCancelKeeps() {
        start();
        // The first dialog is confirmed with user/secret, the second is cancelled with
        // other/wrong, so the stored pair must still be the first one.
        press(credentialsDialog(R.id.log_pass_settings, R.id.editTextLogin, R.id.editTextPass, "user", "secret"),
                DialogInterface.BUTTON_POSITIVE);
        press(credentialsDialog(R.id.log_pass_settings, R.id.editTextLogin, R.id.editTextPass, "other", "wrong"),
                DialogInterface.BUTTON_NEGATIVE);
        SharedPreferences settings = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        assertEquals("user", settings.getString("Login", null));
        assertEquals("secret", settings.getString("Password", null));

        // The device is given the same pair so that connecting with the saved credentials is
        // accepted.
        device.login = "user";   //Следующий вход - с сохранёнными логином и паролем
        device.pass = "secret";
        connect();
        assertTrue(ShadowToast.showedToast("Подключено"));
    }

    @Test
    public void aboutDialog() {
        start();
        shadowOf(activity).clickMenuItem(R.id.about);
        ShadowAlertDialog about = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("О приложении", about.getTitle().toString());
        assertEquals("ООО «Компания Пример»", about.getMessage().toString());
    }

    @Test
    public void gpsFixShowsAndDisabledProviderGivesZeros() {
        // Permission is denied before start, so the activity must request it and register no GPS
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();   //Первый запуск: разрешения ещё нет
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(gps()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());   //Без разрешения телефон отказал бы
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission callback is invoked directly with request code 1 and a granted result, as
        // the system would after the user allows it.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        fix.setTime(System.currentTimeMillis());
        // The fix 55.7558, 37.6173 must appear after one timer tick with six decimals: 55.755800
        // and 37.617300.
        shadowOf(gps()).simulateLocation(fix);
        tick(1);
        assertEquals("Позиция: 55.755800   37.617300", text(R.id.textViewPm));
        // Turning the provider off must reset the display to zeros on the next tick.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tick(1);
        assertEquals("Позиция: 00.000000   00.000000", text(R.id.textViewPm));
    }
}
