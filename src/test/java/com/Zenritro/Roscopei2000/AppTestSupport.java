package com.Zenritro.Roscopei2000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import android.support.v4.content.FileProvider;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests share: the camera stand-in as a process, the main looper run until a condition
 * holds, and pictures to feed the app.
 */
class AppTestSupport {

    /** The camera stand-in, started as its README says. */
    static class Camera {
        Process process;
        final List<String> output = new CopyOnWriteArrayList<>();

        Camera(String address, int battery, File frames, File files) throws Exception {
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/camera/CameraStandIn.java",
                    address, String.valueOf(battery), frames.getPath(), files.getPath()).redirectErrorStream(true).start();
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            new Thread() {
                public void run() {
                    try {
                        String line;
                        while ((line = out.readLine()) != null)
                            output.add(line);
                    } catch (Exception ignored) {
                    }
                }
            }.start();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !output.isEmpty();
                }
            }, 20000);
            if (!output.get(0).startsWith("camera listening"))
                throw new IllegalStateException(output.toString());
        }

        void capture() throws Exception {
            OutputStream in = process.getOutputStream();
            in.write("capture\n".getBytes());
            in.flush();
        }

        void stop() {
            process.destroy();
        }
    }

    /** Runs the main looper, its clock beside the real one, until the condition holds. */
    static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            if (Looper.myLooper() == Looper.getMainLooper())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dialog's button pressed; the dialog that shows after it. */
    static AlertDialog click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idleFor(long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        }, ms + 1000);
    }

    /** A picture of one colour, so that its pixels tell where they come from. */
    static Bitmap picture(int width, int height, int color) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(color);
        return bm;
    }

    static byte[] jpeg(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static File frames(File folder, int count) throws Exception {
        folder.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < count; i++) {
            FileOutputStream out = new FileOutputStream(new File(folder, "frame" + i + ".jpg"));
            out.write(jpeg(picture(160, 120, colors[i % colors.length])));
            out.close();
        }
        return folder;
    }

    /** A photo in the library, saved as the app saves one from the camera. */
    static ro2kimageinfo photo(Activity activity, int width, int height, int color) {
        byte[] data = jpeg(picture(width, height, color));
        return Toni.saveCurrentImage(activity, data, data.length, null, "");
    }

    /**
     * A new phone for each test: its sounds and recordings play as a phone's MediaPlayer would,
     * a second long, and FileProvider forgets the files folder of the test before (a phone's
     * stays where it is, Robolectric gives each test its own).
     */
    static void newPhone() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }
}
