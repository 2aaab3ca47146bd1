/*
 * Runs MainActivity once under Robolectric as a phone with Bluetooth on, fine location granted and
 * a switched-on RvaController at a fixed address. It then feeds one GPS fix and lets about 2.5 s
 * of real time pass, so the app's timer and the work it posts can run. Afterwards it stops the
 * timer, prints the texts on screen through the recursive print helper and renders the decor view
 * into a PNG. Nothing is asserted; the result is the console text and the image.
 */
package com.fenneria.nrfUARTv2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Пример запуска: Robolectric в роли телефона (Bluetooth включён, разрешение на геопозицию дано, есть
 * координаты GPS, рядом включённый прибор-заглушка из stubs/) открывает MainActivity, печатает тексты
 * показанного экрана и пишет его снимок в target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new RvaController("C4:4F:33:12:34:56", "RVA-01", "DEFAULT_CREDENTIAL", "DEFAULT_CREDENTIAL", "1.05", -60, 1110, 420, true)
                .switchOn();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Each pass sleeps 100 ms of real time and then runs everything due on the paused main
        // looper, so 25 passes give the timer about 2.5 s.
        for (int i = 0; i < 25; i++) {   //Секундный таймер приложения идёт в реальном времени
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cancelling keeps the timer from firing after the screen is captured and the test ends.
        activity.pTimer.cancel();

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the laid-out size of the decor view; on the configured 360×640 dp xhdpi
        // screen (density 2) that is about 720×1280 pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Снимок экрана: " + png.getAbsolutePath());
    }

    /** Тексты видимых элементов; у ViewFlipper - только показанного экрана */
    private static void print(View view) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextView subclasses such as buttons print here too, and a TextView with empty text
        // prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewFlipper) {
            print(((ViewFlipper) view).getCurrentView());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
