package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Utils.KnownCameras;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Wi-Fi scans. They run in a network namespace of their own (src/test/netns), where the
 * phone is 10.223.7.2 and the camera stand-in 10.223.7.9 with a camera's MAC.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
    static final String CAMERA = "10.223.7.9";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AppTestSupport.Camera camera;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newPhone();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.223.7.2"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        camera = new AppTestSupport.Camera(CAMERA, 60, AppTestSupport.frames(folder.newFolder("frames"), 2), folder.newFolder("files"));
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void thePickersSearchFindsTheCameraAndConnects() throws Exception {
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        final LiveViewActivity activity = controller.get();
        AppTestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);   // Search
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return KnownCameras.get(activity).size() == 1;
            }
        }, 15000);
        CameraDescriptor found = KnownCameras.get(activity).get(0);
        assertEquals(CAMERA, found.ip);
        assertEquals("00:23:a7:12:34:56", found.mac);

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) ((LinearLayout) shadowOf(picker).getView()).getChildAt(1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final ImageView image = (ImageView) activity.findViewById(R.id.live_image);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        }, 15000);
        controller.pause().stop().destroy();
    }

    @Test
    public void theSearchScreenReturnsTheCamerasAddress() throws Exception {
        SelectCameraActivity activity = Robolectric.buildActivity(SelectCameraActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.title_new_devices).getVisibility());
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.button_scan).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.discovered_cameras);
        // The sweep, with its 1 s probes, runs beside the UI thread, which shows that it searches.
        assertTrue(System.currentTimeMillis() - start < 900);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.searching), activity.getTitle().toString());
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        }, 15000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_new_devices).getVisibility());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(CAMERA, shadowOf(activity).getResultIntent().getStringExtra(SelectCameraActivity.EXTRA_CAMERA_ADDRESS));
    }
}
