/*
 * Touch-driven drawing surface with pen, eraser, arrow, rectangle, oval and text tools. While a
 * finger is down the in-progress shape is only previewed in onDraw; on lift it is committed onto
 * an offscreen bitmap drawn above a background image. Each committed state is written as a
 * numbered PNG in app-private storage, and goHistory steps between these files for undo and redo.
 * Tool size and color are kept in shared preferences. init must run before the size or color
 * setters or any touch, and setBackgroundBitmap must run before the first size change, since
 * onSizeChanged scales the background.
 */
package com.Zenritro.Roscopei2000.Components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.Zenritro.Roscopei2000.Utils.DrawingTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawingView extends View {
    private static final String TAG = "DrawingView";

    /**
     * Set to true after every committed stroke; it is only cleared through setModified(false).
     */
    public boolean modified = false;

    DrawingTool currentTool = DrawingTool.PEN;
    float downPosX = 0;
    float downPosY = 0;
    float currentX = 0;
    float currentY = 0;
    String currentText = "";
    int currentToolSize = 0;
    Activity currentActivity = null;
    int currentToolColor = 0;

    private Path drawPath;
    private Paint drawPaint, canvasPaint;
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;
    private Bitmap backgroundBitmap;
    /**
     * The background stretched to the view's current size; this is what gets painted.
     */
    private Bitmap scaledBackgroundBitmap;
    /**
     * Index of the history file that matches the canvas; -1 means nothing has been saved yet.
     */
    int historyPos = -1;
    /**
     * True from touch-down until lift; onDraw previews the current tool only while this holds.
     */
    boolean isMoving = false;


    public DrawingView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public void setDrawingText(String s){
        currentText = s;
    }

    public void setTool(DrawingTool dt){
        currentTool = dt;
    }

    /**
     * Needs init to have run, because it uses drawPaint and currentActivity.
     */
    public void setColor(int clr){
        currentToolColor = clr;
        drawPaint.setColor(currentToolColor);

        SharedPreferences settings = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ToolColor", currentToolColor);
        editor.commit();
    }

    public int getColor(){
         return currentToolColor;
    }

    public void setToolSize(int sz){
        currentToolSize = sz;
        drawPaint.setStrokeWidth(currentToolSize);

        SharedPreferences settings = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ToolSize", currentToolSize);
        editor.commit();
    }

    private String getHistoryFile(int offset){
        return "history"+ Integer.toString(offset)+".png";
    }

    /**
     * Advances historyPos and writes the canvas to the matching file, overwriting any older file
     * at that index.
     */
    private void saveHistory(){
        try {
            historyPos++;
            FileOutputStream fos = currentActivity.openFileOutput(getHistoryFile(historyPos), Context.MODE_PRIVATE);

            canvasBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.close();

            // Drop the next history step so redo can't go past the new state
            String fullPath = currentActivity.getFilesDir() + "/" + getHistoryFile(historyPos+1);
            File file = new File(fullPath);
            if(file.exists()){
                file.delete();
            }

        } catch (IOException e) {
            Log.e(TAG, "Exception saving history: ", e);
        }
    }

    /**
     * An offset of -1 undoes and +1 redoes. The position only moves when the target file exists,
     * so undo at position 0 looks for history-1.png, finds nothing and changes nothing.
     */
    public void goHistory(int offset){
        String fullPath = currentActivity.getFilesDir() + "/" + getHistoryFile(historyPos+offset);
        File file = new File(fullPath);
        if(file.exists()) {
            historyPos += offset;
            Bitmap bmp = BitmapFactory.decodeFile(fullPath);
            if(bmp!=null){
                // Copying gives a mutable bitmap, which the new Canvas needs. If the view was
                // resized since the file was saved, the image is scaled to the current canvas size
                // instead.
                if(bmp.getWidth()==canvasBitmap.getWidth() && bmp.getHeight()==canvasBitmap.getHeight()) {
                    canvasBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    canvasBitmap = Bitmap.createScaledBitmap(bmp, canvasBitmap.getWidth(), canvasBitmap.getHeight(), false);
                }
                drawCanvas = new Canvas(canvasBitmap);
                invalidate();
            }
        }
    }

    public int getToolSize(){ return  currentToolSize;}

    /**
     * The head length is five times the tool size. The unit vector pointing from the tip back to
     * the start is scaled to that length and then rotated by the same fixed angle in both
     * directions, giving two barbs that meet at the tip. Example: size 10 with a drag from (0,0)
     * to (100,0) gives head vector (-50,0), so both barbs reach back 50 pixels' worth from
     * (100,0), one on each side of the shaft.
     */
    public void drawArrow(Canvas canvas){
        double headLength = currentToolSize * 5;  // Length of head in pixels
        double deltaX = downPosX - currentX;
        double deltaY = downPosY - currentY;
        double length = Math.sqrt(deltaX*deltaX+deltaY*deltaY);
        double headX = headLength * deltaX / length;
        double headY = headLength * deltaY / length;
        double sinAngle = Math.sin(0.7867064335197094);
        double cosAngle = Math.cos(0.7867064335197094);
        double deltaX1 = cosAngle * headX - sinAngle * headY;
        double deltaY1 = sinAngle * headX + cosAngle * headY;
        double deltaX2 = cosAngle * headX + sinAngle * headY;
        double deltaY2 = -sinAngle * headX + cosAngle * headY;
        float x1 = (float)(currentX + deltaX1);
        float y1 = (float)(currentY + deltaY1);
        float x2 = (float)(currentX + deltaX2);
        float y2 = (float)(currentY + deltaY2);
        canvas.drawLine(downPosX, downPosY, currentX, currentY, drawPaint);
        canvas.drawLine(x1, y1, currentX, currentY, drawPaint);
        canvas.drawLine(x2, y2, currentX, currentY, drawPaint);
    }

    public void init(Activity activity) {

        currentActivity = activity;

        //get drawing area setup for interaction
        SharedPreferences settings = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // With no saved values, the tool starts at size 10 and white.
        currentToolSize = settings.getInt("ToolSize", 10);
        currentToolColor = settings.getInt("ToolColor", Color.WHITE);

        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(currentToolColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(currentToolSize);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // On the first call the canvas bitmap is blank and transparent. Later calls scale the
        // existing drawing to the new size, so strokes survive a resize. drawCanvas is recreated
        // because the bitmap it wrapped has been replaced.
        if(canvasBitmap==null)
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        else
            canvasBitmap = Bitmap.createScaledBitmap(canvasBitmap, w, h, false);
        scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, false);
        drawCanvas = new Canvas(canvasBitmap);
    }

    public int getBgbWidth(){
        // Returns 1 when there is no background, so the host fits a 1:1 square.
        return (backgroundBitmap!=null) ? backgroundBitmap.getWidth() : 1;
    }

    public int getBgbHeight(){
        return (backgroundBitmap!=null) ? backgroundBitmap.getHeight() : 1;
    }

    public void setBackgroundBitmap(Bitmap bmp){
        backgroundBitmap = bmp;
        // The bitmap stays unscaled until the next onSizeChanged rescales it.
        scaledBackgroundBitmap = backgroundBitmap;
    }

    public void drawCurrentTool(Canvas canvas) {
        switch (currentTool) {
            case PEN:
                canvas.drawPath(drawPath, drawPaint);
                break;
            case ARROW:
                drawArrow(canvas);
                break;
            case CIRCLE:
            case RECT:
                // Orders the corners so that left<=right and top<=bottom whatever direction the
                // drag went. Example: dragging from (200,150) to (50,300) gives the box 50,150 to
                // 200,300.
                float left = downPosX;
                float top = downPosY;
                float right = currentX;
                float bottom = currentY;
                if (currentX < downPosX) {
                    right = downPosX;
                    left = currentX;
                }
                if (currentY < downPosY) {
                    bottom = downPosY;
                    top = currentY;
                }

                if (currentTool == DrawingTool.RECT)
                    canvas.drawRect(new RectF(left,top, right, bottom), drawPaint);
                else
                    canvas.drawOval(new RectF(left,top, right, bottom), drawPaint);
                break;
            case ERASER:
                canvas.drawPath(drawPath, drawPaint);
                break;
            case TEXT:
                drawMultiline(canvas, currentText, currentX, currentY, drawPaint);
                break;
        }
    }

    public void drawMultiline(Canvas canvas, String str, float x, float y, Paint paint)
    {
        // Multi-line text is left-aligned starting at x, and a single line is centered on x. y is
        // the baseline of the first line, and each later line sits lower by ascent plus descent;
        // ascent is negative, so it is negated.
        String lines[] = str.split("\n");
        if (lines.length > 1)
            paint.setTextAlign(Paint.Align.LEFT);
        else
            paint.setTextAlign(Paint.Align.CENTER);

        float lineHeight = -paint.ascent() + paint.descent();
        for (String line : lines)
        {
            canvas.drawText(line, x, y, paint);
            y += lineHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the background goes first, then the committed layer, then the live
        // preview on top.
        canvas.drawBitmap(scaledBackgroundBitmap, 0, 0, canvasPaint);
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        if(isMoving) {
            drawCurrentTool(canvas);
        }
    }

    private void onDown(float eventX, float eventY) {
        currentX = eventX;
        currentY = eventY;
        if(currentTool == DrawingTool.TEXT)
        {
            // Text size is four times the tool size, and stroke width uses integer division by 5,
            // so size 12 gives width 2.
            drawPaint.setTextSize(currentToolSize*4);
            drawPaint.setStrokeWidth(currentToolSize/5);
            drawPaint.setStyle(Paint.Style.FILL);
        }
        else
        {
            drawPaint.setStrokeWidth(currentToolSize);
            drawPaint.setStyle(Paint.Style.STROKE);
        }
        if(currentTool == DrawingTool.ARROW)
        {
            drawPaint.setStrokeJoin(Paint.Join.ROUND);
            drawPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        else
        {
            drawPaint.setStrokeJoin(Paint.Join.MITER);
            drawPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        if(currentTool == DrawingTool.ERASER)
        {
            // CLEAR turns touched pixels transparent in the canvas bitmap, which lets the
            // background show through.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        else
        {
            drawPaint.setXfermode(null);
        }
        // Only pen and eraser build a path; the other tools are drawn from the down and current
        // points.
        if (currentTool == DrawingTool.ERASER || currentTool == DrawingTool.PEN)
            drawPath.moveTo(eventX, eventY);
        downPosX = eventX;
        downPosY = eventY;
        isMoving = true;
    }

    private void onMove(float eventX, float eventY) {
        currentX = eventX;
        currentY = eventY;
        switch (currentTool) {
            case ERASER:
            case PEN:
                drawPath.lineTo(eventX, eventY); }
    }

    private void onUp(float eventX, float eventY) {
        // The first commit also saves the blank canvas, so the first stroke can be undone.
        // Example: the first stroke writes history0 (blank) and history1 (with the stroke),
        // leaving historyPos at 1.
        if (historyPos==-1) {
            saveHistory();
        }
        // drawCurrentTool uses currentX and currentY from the last down or move, not the lift
        // coordinates.
        drawCurrentTool(drawCanvas);
        drawPath.reset();
        isMoving = false;
        saveHistory();
        setModified();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        // getAction is not masked, so pointer actions and cancel reach the default branch and
        // return false. Returning true for a down is what lets the view receive the following
        // moves and the lift.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDown(eventX, eventY);
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(eventX, eventY);
                break;
            case MotionEvent.ACTION_UP:
                onUp(eventX, eventY);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }


    public boolean isModified() {
        return modified;
    }

    public Bitmap getCurrentBitmap(){
        // Flattens the background and the drawing into a new bitmap the size of the canvas,
        // leaving the view's own bitmaps unchanged.
        Bitmap composite = Bitmap.createBitmap(canvasBitmap.getWidth(),canvasBitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(composite);
        Paint linePaint = new Paint();
        cnv.drawBitmap(scaledBackgroundBitmap, 0, 0, linePaint);
        cnv.drawBitmap(canvasBitmap, 0, 0, linePaint);
        return  composite;
    }

    private void setModified() {
        setModified(true);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
