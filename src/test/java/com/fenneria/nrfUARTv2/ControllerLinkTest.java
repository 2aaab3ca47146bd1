/*
 * Drives MainActivity against the RvaController device through connect, polling, the mode and
 * relay buttons, parameter writes, reset, disconnect and credential changes. Most tests begin with
 * online, which connects and runs five timer seconds so the polled state is on screen. After each
 * command, clickAndPoll waits past the delayed status request and runs one more second. The
 * assertions read the device's fields to see what reached it, and the screen's texts, icons and
 * enabled states to see what the app made of the replies.
 */
package com.fenneria.nrfUARTv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Подключение, состояние, режим, реле, запись, сброс, отключение, логин прибора */
public class ControllerLinkTest extends AppBase {

    private void online() {
        start();
        connect();
        tick(5);   //Опрос GT начинается на третьей секунде
    }

    @Test
    public void connectLogsIn() {
        start();
        connect();
        assertTrue(ShadowToast.showedToast("Подключено"));
        assertTrue(device.loggedIn);
        assertEquals(R.drawable.bluetooth_icon, image(R.id.imageButtonBluetooth));
        assertTrue(enabled(R.id.checkBoxName) && enabled(R.id.checkBoxDelayOn) && enabled(R.id.buttonReset));
    }

    @Test
    public void wrongCredentialsAndDeviceWithoutUartDisconnect() {
        // With a mismatched password the login fails, so the app drops the link and keeps the
        // controls disabled.
        device.pass = "other";
        start();
        connect();
        assertTrue(ShadowToast.showedToast("Неверные Логин/Пароль"));
        assertFalse(linkOpen());
        assertFalse(enabled(R.id.checkBoxName));

        // A new device at the same address is built with zero values and a final false, and
        // connecting to it must end with an error toast and a closed link.
        device = new RvaController(ADDRESS, "RVA-01", DEFAULT, DEFAULT, "1.05", -60, 0, 0, false).switchOn();
        connect();
        assertTrue(ShadowToast.showedToast("Ошибка. Устройство отключено"));
        assertFalse(linkOpen());
    }

    @Test
    public void pollsFillMainScreen() {
        // delayOn 40 and delayOff 25 are expected on screen as 10 and -5 minutes, that is, 30 less
        // than the stored values.
        device.zone = 3;
        device.delayOn = 40;
        device.delayOff = 25;
        device.latitude = 55.75;
        device.longitude = 37.61;
        online();
        // The date line shows the device clock string from its tenth character on.
        assertEquals("Дата: " + device.clock().substring(9), text(R.id.textViewDd));
        // Zone 3 is expected at the end of the time line as "+3".
        assertTrue(text(R.id.textViewTd).matches("Время: \\d\\d:\\d\\d:\\d\\d \\+3"));
        assertEquals("Позиция: 55.750000   37.610000", text(R.id.textViewPd));
        assertEquals("Имя устройства: RVA-01", text(R.id.textViewNameD));
        assertEquals("Версия: 1.05", text(R.id.textViewVer));
        assertEquals("Режим работы: По координатам", text(R.id.textViewModeD));
        assertEquals("Реле: Выключено", text(R.id.textViewRelayD));
        assertEquals("Задержка включения: 10минут", text(R.id.textViewTimeDelayOn));
        assertEquals("Задержка выключения: -5минут", text(R.id.textViewTimeDelayOff));
        assertEquals("18:30", text(R.id.textViewSunDown));
        assertEquals("07:00", text(R.id.textViewSunUp));
        assertTrue(text(R.id.textViewClock).matches("\\d\\d:\\d\\d:\\d\\d"));
        // The device's signal level of -60 is expected to show as the rssi_4 icon.
        assertEquals(R.drawable.rssi_4, image(R.id.imageView_rssi));
        assertEquals("RVA-01", text(R.id.textViewNameConnDev));
    }

    private void clickAndPoll(int button) {
        click(button);
        // Waiting 300 ms lets that delayed request and its reply finish before one more timer
        // second runs.
        idle(300);   //GT через 200 мс после команды
        tick(1);
    }

    @Test
    public void modeButtonsSetDeviceMode() {
        online();
        clickAndPoll(R.id.imageButtonManual);
        // The expected mode codes are 1 for manual, 2 for block and 0 for auto, and the relay
        // button is usable only in manual.
        assertEquals(1, device.mode);
        assertEquals("Режим работы: Управление с мобильного устройства", text(R.id.textViewModeD));
        assertEquals(R.drawable.btn_manual_green, image(R.id.imageButtonManual));
        assertTrue(enabled(R.id.imageButtonControl));
        clickAndPoll(R.id.imageButtonBlock);
        assertEquals(2, device.mode);
        assertEquals("Режим работы: Блокировка", text(R.id.textViewModeD));
        assertFalse(enabled(R.id.imageButtonControl));
        clickAndPoll(R.id.imageButtonAuto);
        assertEquals(0, device.mode);
        assertEquals(R.drawable.btn_auto_green, image(R.id.imageButtonAuto));
        assertFalse(enabled(R.id.imageButtonControl));
    }

    @Test
    public void relayButtonSwitchesBothWays() {
        online();
        clickAndPoll(R.id.imageButtonManual);
        clickAndPoll(R.id.imageButtonControl);
        // In manual mode each press of the control button flips the relay, from 0 to 1 and back.
        assertEquals(1, device.relay);
        assertEquals("Реле: Включено", text(R.id.textViewRelayD));
        assertEquals(R.drawable.bp_on, image(R.id.imageButtonControl));
        clickAndPoll(R.id.imageButtonControl);
        assertEquals(0, device.relay);
        assertEquals("Реле: Выключено", text(R.id.textViewRelayD));
    }

    private void tickBox(int id) {
        // The box must be enabled, so a disabled box fails here instead of silently staying
        // unchecked.
        assertTrue(enabled(id));
        click(id);
        assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
    }

    @Test
    public void writeParametersReachDevice() throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9386);
        fix.setLongitude(30.3141);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        online();
        // The fix arrives only after connecting, so the position box stays disabled until a timer
        // second has seen it.
        shadowOf(gps).simulateLocation(fix);
        idle(0);
        Thread timer = new Thread(activity.timerOneSecTask);   //Секунда таймера в его собственном потоке
        timer.start();
        timer.join();
        assertFalse(enabled(R.id.checkBoxPos));   //Экран меняется только в потоке интерфейса
        idle(0);   //С координатами GPS можно записать позицию
        // The device clock is set one hour behind so that the date/time write shows: afterwards
        // the offset must be under 2 s.
        device.clockOffset = -3600_000;
        tickBox(R.id.checkBoxName);
        ((EditText) activity.findViewById(R.id.editTextName)).setText("Склад");
        tickBox(R.id.checkBoxDateTime);
        tickBox(R.id.checkBoxPos);
        tickBox(R.id.checkBoxDelayOn);
        tickBox(R.id.checkBoxDelayOff);
        ((SeekBar) activity.findViewById(R.id.seekBar2)).setProgress(45);
        ((SeekBar) activity.findViewById(R.id.seekBar3)).setProgress(20);
        click(R.id.buttonWrParam);
        // Four seconds gives the queued writes and their replies time to finish.
        idle(4000);
        assertEquals("Склад", device.name);
        assertTrue(Math.abs(device.clockOffset) < 2000);
        // The zone written is the phone's current UTC offset in whole hours; for example,
        // 10,800,000 ms gives 3.
        assertEquals(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600_000, device.zone);
        assertEquals(59.9386, device.latitude, 1e-9);
        assertEquals(30.3141, device.longitude, 1e-9);
        assertEquals(45, device.delayOn);
        assertEquals(20, device.delayOff);
        // After a successful write every box is unticked again.
        for (int box : new int[]{R.id.checkBoxName, R.id.checkBoxDateTime, R.id.checkBoxPos, R.id.checkBoxDelayOn, R.id.checkBoxDelayOff}) {
            assertFalse(((CheckBox) activity.findViewById(box)).isChecked());
        }
        assertEquals("Успешно", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetRestartsDevice() {
        online();
        // Reset must restart the device once and close the link; the second idle runs the
        // disconnect handling.
        click(R.id.buttonReset);
        idle(0);
        assertEquals(1, device.restarts);
        assertFalse(linkOpen());
        assertEquals("Отключено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothButtonDisconnects() {
        online();
        // While connected, the Bluetooth button disconnects instead of opening the device list.
        click(R.id.imageButtonBluetooth);
        assertFalse(linkOpen());
        assertEquals("Отключено", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bluetooth_icon_dark, image(R.id.imageButtonBluetooth));
        assertEquals(R.drawable.clock_grey, image(R.id.imageViewClock));
        assertEquals(R.drawable.btn_auto_grey, image(R.id.imageButtonAuto));
        assertEquals(R.drawable.rssi_0, image(R.id.imageView_rssi));
        // All parameter controls and the write and reset buttons must be disabled again.
        assertFalse(enabled(R.id.checkBoxName) || enabled(R.id.buttonWrParam) || enabled(R.id.buttonReset));
    }

    @Test
    public void deviceCredentialsChange() {
        online();
        // The advanced menu's dialog writes admin/1234 to the device, and the confirmation toast
        // is expected within 1.1 s.
        press(credentialsDialog(R.id.advance, R.id.editTextLoginRva, R.id.editTextPassRva, "admin", "1234"),
                DialogInterface.BUTTON_POSITIVE);
        idle(1100);
        assertEquals("Логин и пароль изменены", ShadowToast.getTextOfLatestToast());
        click(R.id.imageButtonBluetooth);
        connect();   //Новые логин и пароль подходят
        assertEquals("Подключено", ShadowToast.getTextOfLatestToast());
        // Disconnect, then set only the app's saved credentials back to the defaults through the
        // login settings dialog.
        click(R.id.imageButtonBluetooth);
        press(credentialsDialog(R.id.log_pass_settings, R.id.editTextLogin, R.id.editTextPass, DEFAULT, DEFAULT),
                DialogInterface.BUTTON_POSITIVE);
        connect();   //Старые - нет
        assertTrue(ShadowToast.showedToast("Неверные Логин/Пароль"));
    }
}
