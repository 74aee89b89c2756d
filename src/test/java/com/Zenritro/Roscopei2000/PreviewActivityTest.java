/*
 * Drives PreviewActivity under Robolectric, one item at a time: each test builds a LibraryActivity
 * as host, opens the preview with only the item's fileURL in the intent, and waits until the title
 * shows the item's name before checking anything. The tests cover a photo's sizing and pipeline
 * teardown, playback and the screen-on wake lock for an AVI written by the app's own writer, swipe
 * navigation, recording a spoken comment, coming back after the surface is lost, and the hand-off
 * to editing. Helper methods create touch gestures and poll playback positions. Each test ends by
 * taking its controller through pause, stop and destroy.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.SurfaceHolder;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * Built fresh in setUp; it serves as the intent's source context and as the context for files
     * and saved items (getFilesDir, Toni.saveII, Toni.getIIs).
     */
    Activity host;

    @Before
    public void setUp() throws Exception {
        // Called before the host is built, so whatever it prepares is in place when
        // LibraryActivity starts.
        AppTestSupport.newPhone();
        host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }

    /**
     * Only fileURL travels, under the extra "url"; the item's name and other fields reach the
     * activity only through what was saved. setup() takes the new activity through create, start
     * and resume before it is returned.
     */
    ActivityController<PreviewActivity> open(ro2kimageinfo ii) {
        Intent intent = new Intent(host, PreviewActivity.class).putExtra("url", ii.fileURL);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup();
    }

    /**
     * The title equal to the item's name is taken as the sign that the item is loaded; the
     * activity is polled through AppTestSupport.waitFor with a limit of 10000.
     */
    PreviewActivity waitUntilShown(ActivityController<PreviewActivity> controller, final String title) throws Exception {
        final PreviewActivity preview = controller.get();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(preview.getTitle().toString());
            }
        }, 10000);
        return preview;
    }

    /**
     * Reads the activity's mOptionsMenu field directly, so it needs the options menu to have been
     * created; findItem gives null for an id the menu lacks, and the call on it would then throw.
     */
    boolean menuItemVisible(PreviewActivity preview, int id) {
        return preview.mOptionsMenu.findItem(id).isVisible();
    }

    @Test
    public void showsAPhotoAtItsOwnSizeAndEndsItsPipelineOnLeaving() throws Exception {
        ro2kimageinfo ii = AppTestSupport.photo(host, 200, 100, Color.RED);
        ActivityController<PreviewActivity> controller = open(ii);
        PreviewActivity preview = waitUntilShown(controller, ii.name);
        final GStreamerSurfaceView view = (GStreamerSurfaceView) preview.findViewById(R.id.previewViewVideo);
        // Polled until nonzero so that the size checks below run only after the view has been
        // given the photo's size.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.media_width != 0;
            }
        }, 10000);
        assertEquals(200, view.media_width);
        assertEquals(100, view.media_height);
        // The 200 by 100 photo is 2:1, so the measured height must be half the measured width in
        // integer division, for example 480 wide gives 240 high.
        assertEquals(view.getMeasuredWidth() / 2, view.getMeasuredHeight());
        assertTrue(menuItemVisible(preview, R.id.action_record));
        assertTrue(menuItemVisible(preview, R.id.action_edit));

        // After destroy, the private long native_custom_data is read by reflection; the test takes
        // 0 there as the pipeline having been released.
        controller.pause().stop().destroy();
        Field data = PreviewActivity.class.getDeclaredField("native_custom_data");
        data.setAccessible(true);
        assertEquals(0L, data.getLong(preview));
    }

    @Test
    public void playsAVideoRecordedByTheApp() throws Exception {
        // The file goes under getFilesDir as video.avi, the same name given as fileURL below; 34
        // frames at 17 per second make 2 seconds, the 2000 ms duration checked with a tolerance of
        // 100.
        AviWriter writer = new AviWriter(host.getFilesDir() + "/video.avi");
        writer.framesPerSecond = 17;
        AviVideoStream stream = writer.AddVideoStream();
        stream.Width = 160;
        stream.Height = 120;
        stream.StreamCodec = BinaryWriter.FourCC("MJPG");
        stream.BitsPerPixel = 32;
        // One blue 160 by 120 JPEG, matching the stream's width and height, is written 34 times as
        // key frames.
        byte[] frame = AppTestSupport.jpeg(AppTestSupport.picture(160, 120, Color.BLUE));
        for (int i = 0; i < 34; i++)
            stream.WriteFrame(true, frame, 0, frame.length);
        writer.Close();
        ro2kimageinfo ii = new ro2kimageinfo();
        ii.name = "IMG0001.avi";
        ii.fileURL = "video.avi";
        // A creation time one second back, with the red photo made after it; the swipe further
        // down expects that photo to be the next item.
        ii.creationDate = new Date(System.currentTimeMillis() - 1000);
        Toni.saveII(host, ii);
        AppTestSupport.photo(host, 100, 100, Color.RED);

        ActivityController<PreviewActivity> controller = open(ii);
        final PreviewActivity preview = waitUntilShown(controller, ii.name);
        // Both duration and position above zero mean playback has actually begun.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return preview.getDuration() > 0 && preview.getCurrentPosition() > 0;
            }
        }, 10000);
        assertEquals(2000, preview.getDuration(), 100);
        // The most recent wake lock created is taken as the preview's screen-on lock; it must be
        // held while the video plays.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        assertFalse(menuItemVisible(preview, R.id.action_record));
        // The controller's rewind, 5 s back, goes to the start.
        preview.pause();
        // The position is at most 2000, so this asks for a negative time, for example 300 - 5000 =
        // -4700, and the wait below expects exactly 0.
        preview.seekTo(preview.getCurrentPosition() - 5000);
        waitForPosition(preview, 0, 0);
        // Played to its end, it waits at the start, paused, and play plays it again.
        preview.start();
        // First waits until playback nears the end (1500 to 2000 ms), then until it is back at 0
        // and no longer playing.
        waitForPosition(preview, 1500, 2000);
        waitForPosition(preview, 0, 0);
        assertFalse(preview.isPlaying());
        preview.start();
        // A position from 1 to 2000 shows that play, started from 0, moved forward again.
        waitForPosition(preview, 1, 2000);
        // The photo beside it lets the screen turn off, and so does leaving while it plays.
        swipe(preview, 300, 20);
        assertFalse(screenOn.isHeld());
        swipe(preview, 20, 300);
        assertTrue(screenOn.isHeld());
        // Pausing and stopping while the video plays must release the lock, checked before
        // destroy.
        controller.pause().stop();
        assertFalse(screenOn.isHeld());
        controller.destroy();
    }

    /**
     * Both bounds are inclusive, so from and to both 0 wait for a position of exactly 0.
     */
    static void waitForPosition(final PreviewActivity preview, final int from, final int to) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return preview.getCurrentPosition() >= from && preview.getCurrentPosition() <= to;
            }
        }, 10000);
    }

    @Test
    public void swipesToTheNextAndPreviousItem() throws Exception {
        ro2kimageinfo first = AppTestSupport.photo(host, 200, 100, Color.RED);
        ro2kimageinfo second = AppTestSupport.photo(host, 100, 100, Color.BLUE);
        ActivityController<PreviewActivity> controller = open(first);
        PreviewActivity preview = waitUntilShown(controller, first.name);
        // The finger moving left, 300 to 20, shows the next item; the opposite move at 160 returns
        // to the first.
        swipe(preview, 300, 20);
        assertEquals(second.name, preview.getTitle().toString());
        swipe(preview, 20, 300);
        assertEquals(first.name, preview.getTitle().toString());
        swipe(preview, 20, 300);     // nothing before the first
        assertEquals(first.name, preview.getTitle().toString());
        controller.pause().stop().destroy();
    }

    /**
     * Sends down, move and up events with one down time t, 10 ms apart and all at y 200; the move
     * lies halfway, so swipe(preview, 300, 20) goes 300, 160, 20. A short move such as 20 to 30
     * serves as a touch rather than a swipe.
     */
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
        // Record opens a dialog titled with action_recording, and its positive button stops the
        // recording.
        shadowOf(preview).clickMenuItem(R.id.action_record);
        AlertDialog recording = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(preview.getString(R.string.action_recording), shadowOf(recording).getTitle().toString());
        AppTestSupport.click(recording, AlertDialog.BUTTON_POSITIVE);    // Stop

        // Only one item exists, so get(0) is the photo itself; the size of 1 shows the recording
        // was added to that item rather than saved as a new one.
        ro2kimageinfo saved = Toni.getIIs(host).get(0);
        assertTrue(saved.hasAudio);
        assertTrue(saved.audioURL.endsWith(".mp4"));
        assertEquals(1, Toni.getIIs(host).size());
        // Once stopped, the new comment plays at once, with a duration of 1000 reported by the
        // player.
        assertTrue(preview.isPlaying());
        assertEquals(1000, preview.getDuration());

        // A second recording asks before it replaces the first.
        new java.io.File(host.getFilesDir(), saved.audioURL).createNewFile();
        // The file is created first so that an earlier recording exists at audioURL under
        // getFilesDir; only the dialog's title is checked, not its answer.
        shadowOf(preview).clickMenuItem(R.id.action_record);
        assertEquals(preview.getString(R.string.action_overwrite_audio), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void comingBackShowsTheItemAgainAndPlaysItsComment() throws Exception {
        ro2kimageinfo ii = AppTestSupport.photo(host, 200, 100, Color.RED);
        // As on a phone, the comment's player throws when it is called after its release.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            }
        });
        ActivityController<PreviewActivity> controller = open(ii);
        final PreviewActivity preview = waitUntilShown(controller, ii.name);
        shadowOf(preview).clickMenuItem(R.id.action_record);
        AppTestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        final GStreamerSurfaceView view = (GStreamerSurfaceView) preview.findViewById(R.id.previewViewVideo);
        // The comment is recorded and stopped, and the photo's width of 200 is awaited before edit
        // is pressed.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.media_width == 200;
            }
        }, 10000);

        // Edit covers the preview and its surface goes; back, the window hands a surface over again.
        shadowOf(preview).clickMenuItem(R.id.action_edit);
        // The surface's loss and return are played by hand through the fake holder's callbacks,
        // destroyed before the activity stops and created again after it resumes.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
        controller.pause().stop();
        // Reset to 0 so the wait below sees the width set again after resuming, not the value left
        // from before.
        view.media_width = 0;
        controller.restart().resume();
        swipe(preview, 20, 30);     // a touch shows the controller
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // A 480 by 240 surface, the same 2:1 as the photo; the preview must show the photo again
        // and play its comment.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 240);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.media_width == 200 && preview.isPlaying();
            }
        }, 10000);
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
        // The extra "pos" must be 1 for this item; -1 is only the default getIntExtra gives if the
        // extra is absent.
        assertEquals(1, started.getIntExtra("pos", -1));
        controller.pause().stop().destroy();
    }
}
