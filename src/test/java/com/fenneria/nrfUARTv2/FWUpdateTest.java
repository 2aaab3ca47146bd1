/*
 * Covers the firmware-update entry from MainActivity's menu and FWUpdateActivity itself. When
 * connected, the menu item puts the device into boot mode, which restarts it and drops the link,
 * before the update screen opens and MainActivity finishes. When disconnected, the menu opens the
 * screen at once. The last test walks the file and device pickers with supplied results, checks
 * the intent that starts DfuService, and sends the library's progress broadcasts to check what the
 * screen shows.
 */
package com.fenneria.nrfUARTv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Обновление прошивки */
public class FWUpdateTest extends AppBase {

    @Test
    public void menuWhileConnectedSendsBootModeThenOpensUpdate() {
        start();
        connect();
        shadowOf(activity).clickMenuItem(R.id.fw_upd);
        idle(0);
        // The device must have recorded the boot-mode request and exactly one restart, and the
        // app's link must be gone.
        assertTrue(device.bootloader);
        assertEquals(1, device.restarts);
        assertFalse(linkOpen());
        assertEquals(FWUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuWhileDisconnectedOpensUpdateAtOnce() {
        start();
        shadowOf(activity).clickMenuItem(R.id.fw_upd);
        assertEquals(FWUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Without a link nothing is sent, so the device never enters the bootloader.
        assertFalse(device.bootloader);
    }

    /**
     * Sends the same local broadcast that DfuBaseService uses for progress, so the listener
     * FWUpdateActivity registered in onResume receives it through DfuServiceListenerHelper.
     */
    private void progress(int value) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, value)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
        idle(0);
    }

    @Test
    public void fileAndDeviceStartDfuServiceAndProgressShows() {
        Activity update = Robolectric.buildActivity(FWUpdateActivity.class).setup().get();
        // With nothing chosen, the upload button only reports the missing file.
        update.findViewById(R.id.buttonUpload).performClick();
        assertEquals("Файл прошивки не выбран", ShadowToast.getTextOfLatestToast());

        Uri firmware = Uri.parse("content://downloads/rva_fw.zip");
        update.findViewById(R.id.buttonFile).performClick();
        Intent pickFile = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pickFile.getAction());
        // The picker's result carries the zip's URI as its data, which onActivityResult stores.
        shadowOf(update).receiveResult(pickFile, Activity.RESULT_OK, new Intent().setData(firmware));
        update.findViewById(R.id.buttonDevice).performClick();
        Intent pickDevice = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pickDevice.getComponent().getClassName());
        shadowOf(update).receiveResult(pickDevice, Activity.RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, ADDRESS));
        update.findViewById(R.id.buttonUpload).performClick();

        // No upload runs; the test only reads the service start intent that DfuServiceInitiator
        // built.
        Intent dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(firmware, dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));

        progress(42);
        assertEquals(42, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
        assertEquals("Загрузка: 42%", ((TextView) update.findViewById(R.id.textViewStatus)).getText().toString());
        // The library's completed value is delivered as onDfuCompleted, which must reopen
        // MainActivity and finish the update screen.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("Обновление завершено", ((TextView) update.findViewById(R.id.textViewStatus)).getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());
    }
}
