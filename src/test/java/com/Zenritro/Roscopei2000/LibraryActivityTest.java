/*
 * Exercises the library list under Robolectric: grouping records by day under date header rows,
 * opening, deleting, sharing, copying to public storage, and downloading from a camera simulated
 * by AppTestSupport.Camera. setUp resets the phone and builds the activity once per test. Tests
 * add records through AppTestSupport.photo or Toni.saveII and then call reload, a pause and
 * resume, before reading rows. Rows are built fresh from the adapter by row, and the actions that
 * work on chosen items go through checkFirstItemWith. Downloads pass through download and then
 * waitForDialog, because the camera's answer comes back later.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * Holds the camera's file and frame folders for one test; JUnit removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ActivityController<LibraryActivity> controller;
    LibraryActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newPhone();
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.library_list);
    }

    /**
     * Builds the row with no recycled view, so each check sees the row exactly as the adapter
     * makes it from nothing.
     */
    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The tests rely on pause and resume to make the list read the stored records again; records
     * saved after setUp show only after this.
     */
    void reload() {
        controller.pause().resume();
    }

    @Test
    public void showsItemsByDayWithThumbnailsAndMarkers() {
        AppTestSupport.photo(activity, 64, 48, Color.RED);
        ro2kimageinfo older = Toni.getIIs(activity).get(0);
        // Two days back puts the older record under its own date header, so the list holds two
        // headers and two items: four rows, with items at positions 1 and 3.
        older.creationDate = new Date(System.currentTimeMillis() - 86400000L * 2);
        older.hasAudio = true;
        Toni.saveII(activity, older, true);
        ro2kimageinfo newer = AppTestSupport.photo(activity, 64, 48, Color.BLUE);
        reload();

        assertEquals(4, list.getAdapter().getCount());
        assertNotNull(((TextView) row(0).findViewById(R.id.ll_dateseparator)).getText());
        View first = row(1);
        assertEquals(older.name, ((TextView) first.findViewById(R.id.ll_title)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.ll_image)).getDrawable());
        // The audio marker shows only for a record with hasAudio; the newer photo's marker is
        // INVISIBLE, keeping its space, while the delete button stays GONE outside delete mode.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_audio).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ll_delete).getVisibility());
        assertTrue(row(2).findViewById(R.id.ll_dateseparator) != null);
        assertEquals(newer.name, ((TextView) row(3).findViewById(R.id.ll_title)).getText().toString());
        assertEquals(View.INVISIBLE, row(3).findViewById(R.id.ll_audio).getVisibility());

        // The camera's files are dated to the minute: records of the same time sort as equal, and
        // one without a date comes first.
        ro2kimageinfo same = new ro2kimageinfo();
        same.creationDate = new Date(newer.creationDate.getTime());
        // compareTo gives 0 for equal times, and a record without a date ranks first: newer
        // against same gives 1, and same against newer gives -1.
        assertEquals(0, newer.compareTo(same));
        same.creationDate = null;
        assertEquals(1, newer.compareTo(same));
        assertEquals(-1, same.compareTo(newer));
    }

    @Test
    public void opensAnItemInThePreview() throws Exception {
        ro2kimageinfo photo = AppTestSupport.photo(activity, 64, 48, Color.RED);
        reload();
        // Position 1 is the photo because position 0 is its date header; the preview gets the
        // record's fileURL under the url extra.
        list.performItemClick(row(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(photo.fileURL, started.getStringExtra("url"));

        // A video from the camera goes to an installed player instead.
        ro2kimageinfo video = new ro2kimageinfo();
        video.name = "VID00002.AVI";
        // The video reuses the photo's stored file, so there is a real file to hand to the player.
        video.fileURL = photo.fileURL;
        video.external = true;
        video.creationDate = new Date();
        Toni.saveII(activity, video);
        // A fake installed player; with checkActivities on, Robolectric refuses a started intent
        // that no installed activity resolves, so the ACTION_VIEW filter for video types is what
        // lets the launch go through.
        PackageInfo player = new PackageInfo();
        player.packageName = "org.videolan.vlc";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        shadowOf(activity.getPackageManager()).installPackage(player);
        // The player opens videos as a phone's does; an intent that it can't take is refused.
        ComponentName playerActivity = new ComponentName(player.packageName, "org.videolan.vlc.StartActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(playerActivity);
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        videos.addDataType("video/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(playerActivity, videos);
        shadowOf(activity.getApplication()).checkActivities(true);
        reload();
        // The video's row shows no thumbnail, also in a view handed back from the photo's row.
        assertNull(((ImageView) list.getAdapter().getView(2, row(1), list).findViewById(R.id.ll_image)).getDrawable());
        // The intent is addressed to the player's package, carries the content URI both as its
        // data and as EXTRA_STREAM, and grants the player read access to that URI.
        list.performItemClick(row(2), 2, 2);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.videolan.vlc", started.getPackage());
        assertEquals("content://com.Zenritro.Roscopei2000.fileprovider/shared/VID00002.AVI", started.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(started.getParcelableExtra(Intent.EXTRA_STREAM), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deletesAnItemWithItsFiles() {
        ro2kimageinfo photo = AppTestSupport.photo(activity, 64, 48, Color.RED);
        reload();
        // Delete mode shows a delete button on item rows; one click removes the record, its file
        // and its thumbnail, and with no records left the header row goes as well, leaving 0 rows.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        View delete = row(1).findViewById(R.id.ll_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(new File(activity.getFilesDir(), photo.fileURL).exists());
        assertFalse(new File(activity.getFilesDir(), photo.thumbnailURL).exists());
        assertTrue(Toni.getIIs(activity).isEmpty());
    }

    /**
     * The first click enters check mode and shows a tick box on item rows, clicking the box picks
     * the item at position 1, and clicking the same menu item again carries out the action and
     * hides the boxes.
     */
    void checkFirstItemWith(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        View check = row(1).findViewById(R.id.ll_checked);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        shadowOf(activity).clickMenuItem(menuItem);
        assertEquals(View.GONE, row(1).findViewById(R.id.ll_checked).getVisibility());
    }

    @Test
    public void sharesTheCheckedItemsThroughTheFileProvider() {
        ro2kimageinfo photo = AppTestSupport.photo(activity, 64, 48, Color.RED);
        AppTestSupport.photo(activity, 64, 48, Color.BLUE);
        reload();
        // Only the red photo is ticked, so exactly one URI is sent although two records exist; its
        // file is copied under shared in the files folder for the provider to serve.
        checkFirstItemWith(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_SEND_MULTIPLE is used even when a single item is ticked.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("content://com.Zenritro.Roscopei2000.fileprovider/shared/" + photo.name, uris.get(0).toString());
        assertTrue(new File(activity.getFilesDir(), "shared/" + photo.name).exists());
    }

    @Test
    public void savesTheCheckedItemsToThePublicFolder() {
        ro2kimageinfo photo = AppTestSupport.photo(activity, 64, 48, Color.RED);
        reload();
        checkFirstItemWith(R.id.action_to_public);
        // The copy lands in a Roscopei2000 folder in external storage, named with an underscore
        // and the record's name at the end, and has the same length as the stored file.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Roscopei2000").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("_" + photo.name));
        assertEquals(new File(activity.getFilesDir(), photo.fileURL).length(), saved[0].length());
    }

    /**
     * Download first asks SelectCameraActivity for a camera; the test answers that request with
     * RESULT_OK and the address, as if the user had chosen it.
     */
    void download(String address) {
        shadowOf(activity).clickMenuItem(R.id.action_download);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectCameraActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().putExtra(SelectCameraActivity.EXTRA_CAMERA_ADDRESS, address));
    }

    /**
     * Polls for up to 15 seconds until the newest alert dialog is showing with the given title,
     * because that dialog appears only once the camera has answered or the connection has failed.
     */
    AlertDialog waitForDialog(final int title) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && activity.getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
            }
        }, 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadsNewFilesFromTheCameraOnce() throws Exception {
        // The camera holds a JPEG, a WAV with the same base name and a video, and reports three
        // new files.
        File files = folder.newFolder("files");
        write(new File(files, "IMG00001.JPG"), AppTestSupport.jpeg(AppTestSupport.picture(320, 240, Color.GREEN)));
        write(new File(files, "IMG00001.WAV"), new byte[2500]);
        write(new File(files, "VID00002.AVI"), new byte[2300000]);   // over 2^31 / 1000 bytes in all
        AppTestSupport.Camera camera = new AppTestSupport.Camera("127.0.0.21", 40, folder.newFolder("frames"), files);
        try {
            download("127.0.0.21");
            AlertDialog found = waitForDialog(R.string.transfer_header);
            assertEquals("Found 3 new files on the camera.", shadowOf(found).getMessage().toString());
            AppTestSupport.click(found, AlertDialog.BUTTON_POSITIVE);
            // Three rows means one date header and two items: the WAV is attached to the JPEG as
            // its audio instead of becoming a record of its own.
            AppTestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getCount() == 3;
                }
            }, 30000);
            // The video alone is 2,300,000 bytes, and that count times 1000 is 2.3 billion, past
            // the int limit of 2,147,483,647; the progress bar must still end at 1000 of 1000.
            assertEquals(1000, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
            ArrayList<ro2kimageinfo> iis = Toni.getIIs(activity);
            // The test does not fix the order of the stored records, so each one is picked by its
            // type.
            ro2kimageinfo jpg = iis.get(0).isJPEG() ? iis.get(0) : iis.get(1);
            ro2kimageinfo avi = iis.get(0).isJPEG() ? iis.get(1) : iis.get(0);
            assertEquals("IMG00001.JPG", jpg.name);
            assertTrue(jpg.external && jpg.hasAudio);
            assertEquals(2500, new File(activity.getFilesDir(), jpg.audioURL).length());
            assertEquals(new File(files, "IMG00001.JPG").length(), new File(activity.getFilesDir(), jpg.fileURL).length());
            assertNotNull(jpg.thumbnailURL);
            assertEquals(2300000, new File(activity.getFilesDir(), avi.fileURL).length());
            assertTrue(avi.needsExternalPlayer());

            AppTestSupport.idleFor(1500);   // the camera is let go
            // Setting LastConnection2 far in the past would make all three files count as new by
            // age, so the transfer_nonew answer shows that files already in the library are
            // skipped.
            activity.getSharedPreferences("UserInfo", 0).edit().putString("LastConnection2", "2000-01-01T00:00:00.000Z").commit();
            download("127.0.0.21");
            AlertDialog none = waitForDialog(R.string.transfer_header);
            assertEquals(activity.getString(R.string.transfer_nonew), shadowOf(none).getMessage().toString());
            AppTestSupport.click(none, AlertDialog.BUTTON_POSITIVE);
        } finally {
            // The camera is stopped in finally so that it also stops when an assertion fails.
            camera.stop();
        }
    }

    @Test
    public void aFailedDownloadConnectionLeavesTheLibraryAsItWas() throws Exception {
        download("127.0.0.29");     // nothing listens there
        // The failure shows a warning dialog, and dismissing it must leave the activity running.
        AlertDialog failed = waitForDialog(R.string.warning);
        AppTestSupport.click(failed, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        assertFalse(failed.isShowing());
    }

    /**
     * Writes the whole array to the file, creating it or replacing what it held.
     */
    static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
