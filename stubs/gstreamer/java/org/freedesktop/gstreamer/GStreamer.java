/*
 * Stand-in for GStreamer's Android SDK class org.freedesktop.gstreamer.GStreamer, which is not
 * served here. init(Context) initialises GStreamer through the stand-in libgstreamer_android,
 * built from gstreamer_android.c beside this folder against Debian's GStreamer.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
    private static native void nativeInit(Context context) throws Exception;

    public static void init(Context context) throws Exception {
        nativeInit(context);
    }
}
