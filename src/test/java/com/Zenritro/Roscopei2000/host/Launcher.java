/*
 * Runs as a single JUnit test, so a build can start the app and capture its screen without a
 * device. The media info provider has to be set before the activity is built. Waiting alternates
 * 50 ms of main-looper time with 50 ms of real sleep, and the result is one bitmap: the decor
 * view, then every other root window centred over a dim.
 */
package com.Zenritro.Roscopei2000.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in starting the app, as a phone's launcher does: the package's launch intent,
 * its activity started, the main looper run for launch.seconds, then what is on screen, the
 * activity with any dialog over it, saved as the PNG launch.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The phone's media framework knows the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source gets a duration of 500 ms and no preparation delay, so any
                // sound the app loads can prepare and play.
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        // The launch intent's component names the entry activity; its class is loaded by name and
        // cast unchecked, so it must be an Activity subclass.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(activity, launch).setup().get();

        // launch.seconds is read as whole seconds, default 5, giving an end 5000 ms from now.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("launch.seconds", "5"));
        while (System.currentTimeMillis() < end) {
            // idleFor runs the main looper's tasks due within the next 50 ms, and the sleep gives
            // other threads real time to work between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        View screen = started.getWindow().getDecorView();
        // The bitmap takes the decor view's size after the wait, so windows drawn later are
        // clipped to it.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        for (String name : windows.getViewRootNames()) {
            View window = windows.getRootView(name);
            if (window == screen)
                continue;
            // Each extra window adds its own dim, alpha 0x99 black, so two dialogs darken what
            // lies under them twice.
            canvas.drawColor(0x99000000);   // the dim behind a dialog
            canvas.save();
            // Centres the window on the screen, for example a 320-wide dialog on a 480-wide screen
            // is shifted by (480 - 320) / 2 = 80.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // Defaults to target/screen.png relative to the working directory; the stream is closed
        // only after compress returns.
        String png = System.getProperty("launch.png", "target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("The screen is in " + png);
    }
}
