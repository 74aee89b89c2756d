/*
 * Drives the drawing screen under Robolectric on a photo made in the library, and checks what
 * saving, undo and redo, text, sharing and leaving do to the pixels and to the stored records.
 * Each test starts from setUp, which resets the phone, creates one 200 by 100 red photo through
 * the library and opens the drawing screen on list position 1. Strokes reach the view as touch
 * events through stroke, and pixels are judged by the loose colour tests white and red rather than
 * by exact values.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.Components.DrawingView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
    LibraryActivity library;
    ro2kimageinfo photo;
    ActivityController<DrawingActivity> controller;
    DrawingActivity drawing;
    DrawingView view;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newPhone();
        library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppTestSupport.photo(library, 200, 100, Color.RED);
        photo = Toni.getIIs(library).get(0);
        // As PreviewActivity's edit starts it: the photo follows its date header.
        controller = Robolectric.buildActivity(DrawingActivity.class, new Intent(library, DrawingActivity.class).putExtra("pos", 1)).setup();
        drawing = controller.get();
        view = (DrawingView) drawing.findViewById(R.id.drawingView);
    }

    /**
     * Sends one down, move and up gesture with event times 0, 10 and 20, so the chosen tool runs
     * from the first point to the second; the points are in view coordinates, not photo
     * coordinates.
     */
    void stroke(float x1, float y1, float x2, float y2) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * Thresholds rather than exact colours leave room for smoothed edges and JPEG loss: a channel
     * over 200 counts as full and one under 60 as empty.
     */
    static boolean white(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200;
    }

    static boolean red(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    @Test
    public void aSavedRectangleChangesThePhotoAlongItOnly() {
        assertEquals(2 * view.getHeight(), view.getWidth(), 2);   // fitted to the photo's aspect
        // Maps photo pixels to view pixels: with a view 400 wide the scale is 2, so the rectangle
        // from (40,25) to (160,75) on the photo is stroked from (80,50) to (320,150) on the view.
        float scale = view.getWidth() / 200f;
        String oldThumbnail = photo.thumbnailURL;
        shadowOf(drawing).clickMenuItem(R.id.action_rect);
        stroke(40 * scale, 25 * scale, 160 * scale, 75 * scale);
        assertTrue(view.isModified());
        shadowOf(drawing).clickMenuItem(R.id.action_save);
        assertFalse(view.isModified());

        // The save overwrites the photo's own file and keeps the photo's 200 by 100 size, not the
        // view's.
        Bitmap saved = BitmapFactory.decodeFile(drawing.getFilesDir() + "/" + photo.fileURL);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        // (100,25) lies on the rectangle's top edge and (40,50) on its left edge, so both turn
        // white, while (100,50) inside and (10,10) outside stay red: only the outline is drawn.
        assertTrue(white(saved.getPixel(100, 25)));
        assertTrue(white(saved.getPixel(40, 50)));
        assertTrue(red(saved.getPixel(100, 50)));
        assertTrue(red(saved.getPixel(10, 10)));

        // Saving replaces the record in place instead of adding one, marks it edited, writes a new
        // thumbnail file and removes the old one.
        ro2kimageinfo edited = Toni.getIIs(library).get(0);
        assertEquals(1, Toni.getIIs(library).size());
        assertTrue(edited.edited);
        assertNotEquals(oldThumbnail, edited.thumbnailURL);
        assertFalse(new File(drawing.getFilesDir(), oldThumbnail).exists());
        assertTrue(white(BitmapFactory.decodeFile(drawing.getFilesDir() + "/" + edited.thumbnailURL).getPixel(32, 12)));

        // A fresh library screen reads the records back from storage, so the edited label on the
        // row at position 1 shows that the flag was stored and not only held in memory.
        ActivityController<LibraryActivity> again = Robolectric.buildActivity(LibraryActivity.class).setup();
        ListView list = (ListView) again.get().findViewById(R.id.library_list);
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) row.findViewById(R.id.ll_date)).getText().toString().startsWith(drawing.getString(R.string.edited) + " "));
    }

    @Test
    public void undoAndRedoStepThroughTheStrokes() {
        shadowOf(drawing).clickMenuItem(R.id.action_rect);
        // Two squares, x 20 to 60 and x 100 to 140; (100,40) is on the second square's left edge
        // and (20,40) on the first's.
        stroke(20, 20, 60, 60);
        stroke(100, 20, 140, 60);
        assertTrue(white(view.getCurrentBitmap().getPixel(100, 40)));
        // Undo takes back only the latest stroke, so the second square's edge returns to red while
        // the first square stays.
        shadowOf(drawing).clickMenuItem(R.id.action_undo);
        assertTrue(red(view.getCurrentBitmap().getPixel(100, 40)));
        assertTrue(white(view.getCurrentBitmap().getPixel(20, 40)));
        shadowOf(drawing).clickMenuItem(R.id.action_redo);
        assertTrue(white(view.getCurrentBitmap().getPixel(100, 40)));
        shadowOf(drawing).clickMenuItem(R.id.action_redo);  // nothing after the last stroke
        assertTrue(white(view.getCurrentBitmap().getPixel(100, 40)));
    }

    @Test
    public void textDrawsTheTypedWords() {
        // The text tool asks for its words in a dialog first; the text is then placed where the
        // next touch lands, here the view's centre.
        shadowOf(drawing).clickMenuItem(R.id.action_text);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("WW");
        AppTestSupport.click(ask, AlertDialog.BUTTON_POSITIVE);
        stroke(view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
        Bitmap bm = view.getCurrentBitmap();
        int whites = 0;
        // Counts white pixels over the whole bitmap instead of testing fixed points, because where
        // the glyphs fall depends on the font; more than 100 shows that the two letters were
        // drawn.
        for (int x = 0; x < bm.getWidth(); x++)
            for (int y = 0; y < bm.getHeight(); y++)
                if (white(bm.getPixel(x, y)))
                    whites++;
        assertTrue("white pixels: " + whites, whites > 100);
    }

    @Test
    public void sharesThePictureThroughTheFileProvider() {
        shadowOf(drawing).clickMenuItem(R.id.action_share);
        // The share goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT; its stream is a content URI under the shared path, named after the photo.
        Intent share = shadowOf(drawing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.Zenritro.Roscopei2000.fileprovider/shared/" + photo.name, uri.toString());
    }

    @Test
    public void backAsksBeforeLosingADrawing() {
        // One pen stroke leaves the drawing modified, and that is what makes back ask instead of
        // finishing at once.
        shadowOf(drawing).clickMenuItem(R.id.action_pen);
        stroke(20, 20, 60, 60);
        drawing.onBackPressed();
        assertFalse(drawing.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(drawing.getString(R.string.save_changes), shadowOf(ask).getMessage().toString());
        // The negative answer leaves without saving: the activity finishes and the stored record
        // is still not edited.
        AppTestSupport.click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(drawing.isFinishing());
        assertFalse(Toni.getIIs(library).get(0).edited);
    }
}
