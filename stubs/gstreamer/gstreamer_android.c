/*
 * Stand-in for GStreamer's Android SDK library libgstreamer_android: here GStreamer is Debian's,
 * with its plugins installed on the machine, so init only calls gst_init.
 */
#include <jni.h>
#include <gst/gst.h>

JNIEXPORT void JNICALL Java_org_freedesktop_gstreamer_GStreamer_nativeInit(JNIEnv *env, jclass klass, jobject context)
{
    GError *error = NULL;
    if (!gst_init_check(NULL, NULL, &error)) {
        jclass exception = (*env)->FindClass(env, "java/lang/Exception");
        (*env)->ThrowNew(env, exception, error ? error->message : "GStreamer initialization failed");
        g_clear_error(&error);
    }
}
