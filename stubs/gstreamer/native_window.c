/*
 * Stand-in for the NDK's native window calls: there is no Android window behind a Surface here,
 * so none is given, and GStreamer's video sink opens its own window on the X display.
 */
#include <android/native_window_jni.h>

ANativeWindow *ANativeWindow_fromSurface(JNIEnv *env, jobject surface)
{
    return NULL;
}

void ANativeWindow_release(ANativeWindow *window)
{
}
