/*
 * Tests the live view screen under Robolectric against a simulated camera from
 * AppTestSupport.Camera: the camera picker, typed addresses, video frames, the battery level,
 * photos, video recording and the front or side view. A test calls start to run a camera at its
 * own loopback address with three frames and then build the activity, and connects through the
 * picker or through connectWithAddress. It then waits with the waitFor helpers, because frames,
 * records and camera commands arrive from background work. tearDown takes down whatever controller
 * and camera the test left set, so a test that has already destroyed its activity sets controller
 * to null.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.KnownCameras;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each test as needed; tearDown skips any that stay null.
     */
    AppTestSupport.Camera camera;
    ActivityController<LiveViewActivity> controller;
    LiveViewActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newPhone();
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the camera is stopped.
        if (controller != null)
            controller.pause().stop().destroy();
        if (camera != null)
            camera.stop();
    }

    /**
     * The camera serves three generated frames; the activity is only built here and not connected,
     * so each test chooses how to connect.
     */
    void start(String address) throws Exception {
        camera = new AppTestSupport.Camera(address, 77, AppTestSupport.frames(folder.newFolder("frames"), 3), folder.newFolder("files"));
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Video counts as shown once the image holds a BitmapDrawable, meaning at least one frame has
     * reached the screen.
     */
    void waitForVideo() throws Exception {
        final ImageView image = (ImageView) activity.findViewById(R.id.live_image);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        }, 15000);
    }

    void waitForRecords(final int count) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Toni.getIIs(activity).size() == count;
            }
        }, 15000);
    }

    /**
     * Waits until the camera has received the given command line from the app.
     */
    void waitForOutput(final String line) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.output.contains(line);
            }
        }, 10000);
    }

    /**
     * Types into the dialog's edit field and presses OK, returning the dialog that the click leads
     * to, if any.
     */
    AlertDialog answer(AlertDialog ask, String text) {
        ((EditText) shadowOf(ask).getView()).setText(text);
        return AppTestSupport.click(ask, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void picksARememberedCameraAndCancelEnds() throws Exception {
        camera = new AppTestSupport.Camera("127.0.0.12", 50, AppTestSupport.frames(folder.newFolder("frames"), 1), folder.newFolder("files"));
        // The remembered camera is saved after create but before start and resume, so the picker
        // shown on resume already lists it.
        CameraDescriptor known = new CameraDescriptor();
        known.name = "Roscopei:00:23:a7:00:00:12 (127.0.0.12)";
        known.ip = "127.0.0.12";
        known.mac = "00:23:a7:00:00:12";
        List<CameraDescriptor> cameras = new ArrayList<>();
        cameras.add(known);
        controller = Robolectric.buildActivity(LiveViewActivity.class).create();
        KnownCameras.save(cameras, controller.get());
        activity = controller.start().resume().visible().get();

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's custom view is a LinearLayout whose second child is the list of cameras.
        ListView found = (ListView) ((LinearLayout) shadowOf(picker).getView()).getChildAt(1);
        View row = found.getAdapter().getView(0, null, found);
        assertEquals(known.name, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        found.performItemClick(row, 0, 0);
        assertFalse(picker.isShowing());
        waitForVideo();

        // After a pause and resume the picker is offered again, and its negative button ends the
        // activity.
        controller.pause().resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        AppTestSupport.click(again, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectsByTypedAddressAndShowsVideoAndBattery() throws Exception {
        start("127.0.0.11");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog again = answer(AppTestSupport.click(picker, AlertDialog.BUTTON_POSITIVE), "127.0.0.256");   // "With IP"
        assertEquals(activity.getString(R.string.enter_valid_ip), shadowOf(again).getMessage().toString());
        answer(again, "127.0.0.11");
        waitForVideo();

        final TextView battery = (TextView) activity.findViewById(R.id.battery);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return battery.getVisibility() == View.VISIBLE;
            }
        }, 5000);
        assertEquals("Battery 77%", battery.getText().toString());
        // A successful connection stores the address under ipaddress in the UserInfo preferences.
        assertEquals("127.0.0.11", activity.getSharedPreferences("UserInfo", 0).getString("ipaddress", ""));

        // Disconnected: the level is hidden, and a new connection must wait 15 s.
        controller.pause();
        // Idling 100 ms lets the disconnect reach the screen before the battery view is checked.
        AppTestSupport.idleFor(100);
        assertEquals(View.INVISIBLE, battery.getVisibility());
        activity.connectWithAddress("127.0.0.11");
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        // The message counts down the wait, and the OK button stays disabled while it runs.
        assertTrue(shadowOf(wait).getMessage().toString().startsWith("Please wait 1"));
        assertFalse(wait.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Resumed again, so tearDown's pause, stop and destroy start from the resumed state.
        controller.resume();
    }

    @Test
    public void aFailedConnectionOffersThePickerAgain() throws Exception {
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        activity = controller.get();
        activity.connectWithAddress("127.0.0.19");      // nothing listens there
        // Another dialog may be showing first, so the wait also checks the message text; the
        // failure dialog's positive button leads back to the found cameras picker.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d.isShowing() && shadowOf(d).getMessage() != null
                        && shadowOf(d).getMessage().toString().startsWith("The connection to");
            }
        }, 10000);
        AlertDialog picker = AppTestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.title_found_cameras), shadowOf(picker).getTitle().toString());

        // Video pressed with no camera: leaving does not wait for a recording that never began.
        shadowOf(activity).clickMenuItem(R.id.action_video);
        // Destroyed here and controller set to null, so tearDown does not try to pause an activity
        // that is already destroyed.
        controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void takesPhotosFromTheMenuAndTheCameraButton() throws Exception {
        start("127.0.0.13");
        // A GPS last known location set before connecting; the photo stores it in its EXIF, and
        // 47.5, -8.25 must read back within 0.001.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.5);
        location.setLongitude(-8.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        activity.connectWithAddress("127.0.0.13");
        waitForVideo();

        // Photos come from two paths, the menu item and the camera's own capture event, and each
        // adds one record.
        shadowOf(activity).clickMenuItem(R.id.action_take_photo);
        waitForRecords(1);
        ro2kimageinfo photo = Toni.getIIs(activity).get(0);
        assertTrue(photo.isJPEG() && photo.hasLocation);
        ExifInterface exif = new ExifInterface(activity.getFilesDir() + "/" + photo.fileURL);
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(47.5, latLong[0], 0.001);
        assertEquals(-8.25, latLong[1], 0.001);
        Bitmap thumb = BitmapFactory.decodeFile(activity.getFilesDir() + "/" + photo.thumbnailURL);
        // The stored thumbnail is scaled to Toni.ThumbWidth wide.
        assertEquals(Toni.ThumbWidth, thumb.getWidth());

        camera.capture();
        waitForRecords(2);
    }

    @Test
    public void recordsAVideoThatReadsBack() throws Exception {
        start("127.0.0.14");
        activity.connectWithAddress("127.0.0.14");
        waitForVideo();
        shadowOf(activity).clickMenuItem(R.id.action_video);
        final TextView time = (TextView) activity.findViewById(R.id.record_time);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return time.getVisibility() == View.VISIBLE;
            }
        }, 5000);
        // While recording, taking a photo is disabled, but the video item stays enabled so that it
        // can stop the recording.
        assertFalse(activity.optionsMenu.findItem(R.id.action_take_photo).isEnabled());
        assertTrue(activity.optionsMenu.findItem(R.id.action_video).isEnabled());
        // After 2.5 s the shown time must still read 00:0 followed by the seconds.
        AppTestSupport.idleFor(2500);
        assertTrue(time.getText().toString().startsWith("00:0"));
        shadowOf(activity).clickMenuItem(R.id.action_video);
        waitForRecords(1);
        // Idling 700 ms gives the screen time to return to its idle state after the record is
        // saved.
        AppTestSupport.idleFor(700);
        assertTrue(activity.optionsMenu.findItem(R.id.action_take_photo).isEnabled());
        assertEquals(View.INVISIBLE, time.getVisibility());

        ro2kimageinfo video = Toni.getIIs(activity).get(0);
        assertTrue(video.isAVI());
        assertNotNull(BitmapFactory.decodeFile(activity.getFilesDir() + "/" + video.thumbnailURL));
        // The AVI file is little endian; the offsets below follow the standard RIFF layout that
        // the recorder writes.
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(new File(activity.getFilesDir(), video.fileURL).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourCC(avi, 0));
        assertEquals("AVI ", fourCC(avi, 8));
        // The RIFF size field counts the whole file less its first 8 bytes.
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        // Total frames in the main header: about 2.5 s at 17 frames a second gives about 42, so 30
        // to 59 is accepted.
        int frames = avi.getInt(48);
        assertTrue("frames: " + frames, frames >= 30 && frames < 60);    // about 17 a second
        // Frame width and height in the main header, 160 by 120.
        assertEquals(160, avi.getInt(64));
        assertEquals(120, avi.getInt(68));
        // The stream header marks a video stream coded as MJPG, and its rate at 132 is 17 frames a
        // second.
        assertEquals("vids", fourCC(avi, 108));
        assertEquals("MJPG", fourCC(avi, 112));
        assertEquals(17, avi.getInt(132));
        // The compression field of the stream format repeats MJPG.
        assertEquals("MJPG", fourCC(avi, 188));
        // The first frame, and the index: one key frame entry a frame, pointing at its chunk
        assertEquals("movi", fourCC(avi, 220));
        assertEquals("00dc", fourCC(avi, 224));
        // The first 00dc chunk's size; its JPEG data starts at 232 and must decode 160 wide.
        int length = avi.getInt(228);
        assertEquals(160, BitmapFactory.decodeByteArray(avi.array(), 232, length).getWidth());
        // The movi LIST starts at 212, so idx1 follows after its 8 header bytes plus the size
        // stored at 216.
        int index = 8 + avi.getInt(216) + 212;
        assertEquals("idx1", fourCC(avi, index));
        // Each index entry is 16 bytes, one per frame.
        assertEquals(frames * 16, avi.getInt(index + 4));
        int last = index + 8 + (frames - 1) * 16;
        // Flag 0x10 marks the last entry as a key frame, and its offset counts from the movi tag
        // at 220 and lands on a 00dc chunk.
        assertEquals(0x10, avi.getInt(last + 4));
        assertEquals("00dc", fourCC(avi, 220 + avi.getInt(last + 8)));
    }

    /**
     * Reads four bytes as a string; AVI tags are ASCII, so the default charset reads them
     * unchanged.
     */
    static String fourCC(ByteBuffer b, int at) {
        return new String(b.array(), at, 4);
    }

    @Test
    public void switchesBetweenFrontAndSideView() throws Exception {
        start("127.0.0.15");
        activity.connectWithAddress("127.0.0.15");
        waitForVideo();
        // Each view item sends the camera front_side_camera with 1 for the side view and 0 for the
        // front view, checked in the camera's received output.
        shadowOf(activity).clickMenuItem(R.id.action_side_view);
        waitForOutput("front_side_camera 1");
        shadowOf(activity).clickMenuItem(R.id.action_front_view);
        waitForOutput("front_side_camera 0");
    }
}
