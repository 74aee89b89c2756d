package com.Zenritro.Roscopei2000.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface that the preview pipeline renders into. It takes the largest size that fits its
 * space and keeps the media's aspect ratio; media_width and media_height are set by
 * PreviewActivity, which then asks for a new layout.
 */
public class GStreamerSurfaceView extends SurfaceView {
    public int media_width = 0;
    public int media_height = 0;

    public GStreamerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Before the media's size is known the view fills its space.
        if (media_width > 0 && media_height > 0) {
            if (width * media_height > height * media_width)
                width = height * media_width / media_height;
            else
                height = width * media_height / media_width;
        }
        setMeasuredDimension(width, height);
    }
}
