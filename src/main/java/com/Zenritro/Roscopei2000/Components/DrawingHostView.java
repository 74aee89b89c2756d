/*
 * Lays out the single drawing view child so it is as large as the host allows while keeping the
 * background bitmap's width-to-height ratio. The child is centered along whichever axis has space
 * left over.
 */
package com.Zenritro.Roscopei2000.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.Zenritro.Roscopei2000.R;

public class DrawingHostView extends LinearLayout {
    public DrawingHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Fit the drawing view into the host, keeping the background's aspect ratio and centering it
        DrawingView child = findViewById(R.id.drawingView);
        double bgbWidth = child.getBgbWidth();
        double bgbHeight = child.getBgbHeight();
        double w = r - l;
        double h = b - t;
        double ratioX = w/bgbWidth;
        double ratioY = h/bgbHeight;
        double diffX = 0;
        double diffY = 0;
        // If scaling by the width factor leaves spare height, width is the limit and the gap is
        // split above and below; otherwise height is the limit. Example: a 1000x800 host with a
        // 500x500 background gives ratioX 2, and 2*500=1000 is not below 800, so ratioY 1.6 is
        // used and diffX=(1000-800)/2=100, placing the child at 100,0 to 900,800.
        if(ratioX*bgbHeight<h){
            diffY = (h-ratioX*bgbHeight)*0.5d;
            ratioY = ratioX;
        } else {
            diffX = (w-ratioY*bgbWidth)*0.5d;
            ratioX = ratioY;
        }
        child.layout((int)diffX,(int)diffY,(int)(diffX+ratioX*bgbWidth),(int)(diffY+ratioY*bgbHeight));
    }
}
