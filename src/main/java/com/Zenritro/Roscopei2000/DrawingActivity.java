package com.Zenritro.Roscopei2000;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.Zenritro.Roscopei2000.Components.DrawingView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.DrawingTool;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.FileOutputStream;
import java.util.Date;

/**
 * Draws on a photo of the library, the item at "pos" of Toni.getIIsWithDate, and saves the
 * result over it.
 */
public class DrawingActivity extends BaseActivity {
    private static final String TAG = DrawingActivity.class.getSimpleName();

    DrawingView drawingView;
    ro2kimageinfo ii;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ii = (ro2kimageinfo) Toni.getIIsWithDate(this).get(getIntent().getIntExtra("pos", 0));
        setTitle(ii.name);
        setContentView(R.layout.activity_drawing);
        drawingView = findViewById(R.id.drawingView);
        // The background must be there before the view is laid out.
        drawingView.setBackgroundBitmap(BitmapFactory.decodeFile(getFilesDir() + "/" + ii.fileURL));
        drawingView.init(this);
        Toni.clearHistory(this);
    }

    @Override
    protected void onDestroy() {
        Toni.clearHistory(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_pen)
            drawingView.setTool(DrawingTool.PEN);
        else if (id == R.id.action_circle)
            drawingView.setTool(DrawingTool.CIRCLE);
        else if (id == R.id.action_rect)
            drawingView.setTool(DrawingTool.RECT);
        else if (id == R.id.action_arrow)
            drawingView.setTool(DrawingTool.ARROW);
        else if (id == R.id.action_eraser)
            drawingView.setTool(DrawingTool.ERASER);
        else if (id == R.id.action_text)
            askForText();
        else if (id == R.id.action_color) {
            final int[] colors = getResources().getIntArray(R.array.color_values);
            new AlertDialog.Builder(this).setTitle(R.string.color).setItems(R.array.color_names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    drawingView.setColor(colors[which]);
                }
            }).show();
        } else if (id == R.id.action_size) {
            final String[] sizes = getResources().getStringArray(R.array.tool_sizes);
            new AlertDialog.Builder(this).setTitle(R.string.size).setItems(sizes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    drawingView.setToolSize(Integer.parseInt(sizes[which]));
                }
            }).show();
        } else if (id == R.id.action_undo)
            drawingView.goHistory(-1);
        else if (id == R.id.action_redo)
            drawingView.goHistory(1);
        else if (id == R.id.action_save)
            save();
        else if (id == R.id.action_share)
            Toni.shareBitmap(this, drawingView.getCurrentBitmap(), ii.name);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    void askForText() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.text).setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        drawingView.setDrawingText(input.getText().toString());
                        drawingView.setTool(DrawingTool.TEXT);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Writes the drawing, at the photo's own size, over the photo's file, so that its fileURL
     * stays, and the record over its own file.
     */
    void save() {
        Bitmap bm = Bitmap.createScaledBitmap(drawingView.getCurrentBitmap(), drawingView.getBgbWidth(), drawingView.getBgbHeight(), true);
        try {
            FileOutputStream fos = new FileOutputStream(getFilesDir() + "/" + ii.fileURL);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "exception saving the drawing", e);
            return;
        }
        ii.edited = true;
        ii.editDate = new Date();
        if (ii.thumbnailURL != null)
            deleteFile(ii.thumbnailURL);
        Toni.genThumbnail(this, ii, null);
        Toni.saveII(this, ii, true);
        drawingView.setModified(false);
    }

    @Override
    public void onBackPressed() {
        if (!drawingView.isModified()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this).setMessage(R.string.save_changes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }
}
