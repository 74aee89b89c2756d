package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.content.Intent;
import android.graphics.Color;

import com.Zenritro.Roscopei2000.Components.GStreamerSurfaceView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.MJPEG.AviVideoStream;
import com.Zenritro.Roscopei2000.Utils.MJPEG.AviWriter;
import com.Zenritro.Roscopei2000.Utils.MJPEG.BinaryWriter;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.lang.reflect.Field;
import java.util.Date;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    Activity host;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newPhone();
        host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }

    ActivityController<PreviewActivity> open(ro2kimageinfo ii) {
        Intent intent = new Intent(host, PreviewActivity.class).putExtra("url", ii.fileURL);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup();
    }

    PreviewActivity waitUntilShown(ActivityController<PreviewActivity> controller, final String title) throws Exception {
        final PreviewActivity preview = controller.get();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(preview.getTitle().toString());
            }
        }, 10000);
        return preview;
    }

    boolean menuItemVisible(PreviewActivity preview, int id) {
        return preview.mOptionsMenu.findItem(id).isVisible();
    }

    @Test
    public void showsAPhotoAtItsOwnSizeAndEndsItsPipelineOnLeaving() throws Exception {
        ro2kimageinfo ii = AppTestSupport.photo(host, 200, 100, Color.RED);
        ActivityController<PreviewActivity> controller = open(ii);
        PreviewActivity preview = waitUntilShown(controller, ii.name);
        final GStreamerSurfaceView view = (GStreamerSurfaceView) preview.findViewById(R.id.previewViewVideo);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.media_width != 0;
            }
        }, 10000);
        assertEquals(200, view.media_width);
        assertEquals(100, view.media_height);
        assertEquals(view.getMeasuredWidth() / 2, view.getMeasuredHeight());
        assertTrue(menuItemVisible(preview, R.id.action_record));
        assertTrue(menuItemVisible(preview, R.id.action_edit));

        controller.pause().stop().destroy();
        Field data = PreviewActivity.class.getDeclaredField("native_custom_data");
        data.setAccessible(true);
        assertEquals(0L, data.getLong(preview));
    }

    @Test
    public void playsAVideoRecordedByTheApp() throws Exception {
        AviWriter writer = new AviWriter(host.getFilesDir() + "/video.avi");
        writer.framesPerSecond = 17;
        AviVideoStream stream = writer.AddVideoStream();
        stream.Width = 160;
        stream.Height = 120;
        stream.StreamCodec = BinaryWriter.FourCC("MJPG");
        stream.BitsPerPixel = 32;
        byte[] frame = AppTestSupport.jpeg(AppTestSupport.picture(160, 120, Color.BLUE));
        for (int i = 0; i < 34; i++)
            stream.WriteFrame(true, frame, 0, frame.length);
        writer.Close();
        ro2kimageinfo ii = new ro2kimageinfo();
        ii.name = "IMG0001.avi";
        ii.fileURL = "video.avi";
        ii.creationDate = new Date();
        Toni.saveII(host, ii);

        ActivityController<PreviewActivity> controller = open(ii);
        final PreviewActivity preview = waitUntilShown(controller, ii.name);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return preview.getDuration() > 0 && preview.getCurrentPosition() > 0;
            }
        }, 10000);
        assertEquals(2000, preview.getDuration(), 100);
        assertFalse(menuItemVisible(preview, R.id.action_record));
        controller.pause().stop().destroy();
    }

    @Test
    public void swipesToTheNextAndPreviousItem() throws Exception {
        ro2kimageinfo first = AppTestSupport.photo(host, 200, 100, Color.RED);
        ro2kimageinfo second = AppTestSupport.photo(host, 100, 100, Color.BLUE);
        ActivityController<PreviewActivity> controller = open(first);
        PreviewActivity preview = waitUntilShown(controller, first.name);
        swipe(preview, 300, 20);
        assertEquals(second.name, preview.getTitle().toString());
        swipe(preview, 20, 300);
        assertEquals(first.name, preview.getTitle().toString());
        swipe(preview, 20, 300);     // nothing before the first
        assertEquals(first.name, preview.getTitle().toString());
        controller.pause().stop().destroy();
    }

    static void swipe(PreviewActivity preview, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        preview.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        preview.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        preview.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void recordsACommentThatThenPlays() throws Exception {
        ro2kimageinfo ii = AppTestSupport.photo(host, 200, 100, Color.RED);
        ActivityController<PreviewActivity> controller = open(ii);
        PreviewActivity preview = waitUntilShown(controller, ii.name);
        shadowOf(preview).clickMenuItem(R.id.action_record);
        AlertDialog recording = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(preview.getString(R.string.action_recording), shadowOf(recording).getTitle().toString());
        AppTestSupport.click(recording, AlertDialog.BUTTON_POSITIVE);    // Stop

        ro2kimageinfo saved = Toni.getIIs(host).get(0);
        assertTrue(saved.hasAudio);
        assertTrue(saved.audioURL.endsWith(".mp4"));
        assertEquals(1, Toni.getIIs(host).size());
        assertTrue(preview.isPlaying());
        assertEquals(1000, preview.getDuration());

        // A second recording asks before it replaces the first.
        new java.io.File(host.getFilesDir(), saved.audioURL).createNewFile();
        shadowOf(preview).clickMenuItem(R.id.action_record);
        assertEquals(preview.getString(R.string.action_overwrite_audio), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void editStartsTheDrawingWithTheItemsPosition() throws Exception {
        ro2kimageinfo ii = AppTestSupport.photo(host, 200, 100, Color.RED);
        ActivityController<PreviewActivity> controller = open(ii);
        PreviewActivity preview = waitUntilShown(controller, ii.name);
        shadowOf(preview).clickMenuItem(R.id.action_edit);
        Intent started = shadowOf(preview).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("pos", -1));
        controller.pause().stop().destroy();
    }
}
