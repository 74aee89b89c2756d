/*
 * The native side of PreviewActivity: a GStreamer playbin pipeline on its own thread with a GLib
 * main loop. It reports back to the activity through setMessage, onGStreamerInitialized,
 * setCurrentPosition and onMediaSizeChanged, and keeps its data in native_custom_data.
 */
#include <jni.h>
#include <string.h>
#include <stdint.h>
#include <pthread.h>
#include <gst/gst.h>
#include <gst/video/video.h>
#include <android/native_window_jni.h>

#define GST_LOG_TAG "PreviewActivity"

typedef struct {
    jobject app;                /* global reference to the PreviewActivity */
    GstElement *pipeline;
    GMainContext *context;
    GMainLoop *main_loop;
    pthread_t thread;
    ANativeWindow *native_window;
    GstState state;
    GstState target_state;
    gint64 duration;
    gint64 desired_position;    /* a seek asked for before the pipeline could take it */
    gboolean initialized;       /* onGStreamerInitialized reported since the surface last changed */
} CustomData;

static JavaVM *java_vm;
static pthread_key_t current_jni_env;
static jfieldID custom_data_field_id;
static jmethodID set_message_method_id;
static jmethodID on_gstreamer_initialized_method_id;
static jmethodID set_current_position_method_id;
static jmethodID on_media_size_changed_method_id;

static void detach_current_thread(void *env)
{
    (*java_vm)->DetachCurrentThread(java_vm);
}

/* Native threads attach to the JVM the first time they call back, and detach when they end. */
static JNIEnv *get_jni_env(void)
{
    JNIEnv *env;
    if ((env = pthread_getspecific(current_jni_env)) == NULL) {
        if ((*java_vm)->GetEnv(java_vm, (void **) &env, JNI_VERSION_1_4) == JNI_OK)
            return env;
        JavaVMAttachArgs args = {JNI_VERSION_1_4, "GStreamer", NULL};
        if ((*java_vm)->AttachCurrentThread(java_vm, (void **) &env, &args) != JNI_OK)
            return NULL;
        pthread_setspecific(current_jni_env, env);
    }
    return env;
}

static void check_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static CustomData *get_custom_data(JNIEnv *env, jobject thiz)
{
    return (CustomData *) (intptr_t) (*env)->GetLongField(env, thiz, custom_data_field_id);
}

static void set_ui_message(const gchar *message, CustomData *data)
{
    JNIEnv *env = get_jni_env();
    jstring jmessage = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, data->app, set_message_method_id, jmessage);
    check_exception(env);
    (*env)->DeleteLocalRef(env, jmessage);
}

/* Sets the pipeline's state and keeps it as the one that nativeSetUri goes back to. */
static void set_target_state(CustomData *data, GstState state)
{
    data->target_state = state;
    gst_element_set_state(data->pipeline, state);
}

static void execute_seek(gint64 position, CustomData *data)
{
    data->desired_position = GST_CLOCK_TIME_NONE;
    gst_element_seek_simple(data->pipeline, GST_FORMAT_TIME, GST_SEEK_FLAG_FLUSH | GST_SEEK_FLAG_KEY_UNIT, position);
}

/* Position and duration in milliseconds, a few times a second while playing or paused. */
static gboolean refresh_ui(CustomData *data)
{
    gint64 current = -1;
    if (data->state < GST_STATE_PAUSED)
        return TRUE;
    if (!GST_CLOCK_TIME_IS_VALID(data->duration)
            && !gst_element_query_duration(data->pipeline, GST_FORMAT_TIME, &data->duration))
        data->duration = GST_CLOCK_TIME_NONE;
    if (gst_element_query_position(data->pipeline, GST_FORMAT_TIME, &current)) {
        JNIEnv *env = get_jni_env();
        gint64 duration = GST_CLOCK_TIME_IS_VALID(data->duration) ? data->duration : 0;
        (*env)->CallVoidMethod(env, data->app, set_current_position_method_id,
                               (jint) (current / GST_MSECOND), (jint) (duration / GST_MSECOND));
        check_exception(env);
    }
    return TRUE;
}

static void check_media_size(CustomData *data)
{
    GstPad *pad = NULL;
    GstCaps *caps;
    GstVideoInfo info;
    g_signal_emit_by_name(data->pipeline, "get-video-pad", 0, &pad);
    if (pad == NULL)
        return;
    caps = gst_pad_get_current_caps(pad);
    if (caps != NULL) {
        if (gst_video_info_from_caps(&info, caps)) {
            JNIEnv *env = get_jni_env();
            (*env)->CallVoidMethod(env, data->app, on_media_size_changed_method_id,
                                   (jint) info.width, (jint) info.height);
            check_exception(env);
        }
        gst_caps_unref(caps);
    }
    gst_object_unref(pad);
}

static gboolean on_bus_message(GstBus *bus, GstMessage *msg, CustomData *data)
{
    switch (GST_MESSAGE_TYPE(msg)) {
    case GST_MESSAGE_ERROR: {
        GError *err;
        gchar *debug_info, *message;
        gst_message_parse_error(msg, &err, &debug_info);
        message = g_strdup_printf("Error received from element %s: %s", GST_OBJECT_NAME(msg->src), err->message);
        g_clear_error(&err);
        g_free(debug_info);
        set_ui_message(message, data);
        g_free(message);
        set_target_state(data, GST_STATE_NULL);
        break;
    }
    case GST_MESSAGE_EOS:
        /* at the end: back to the start, paused, so that play plays it again */
        set_target_state(data, GST_STATE_PAUSED);
        execute_seek(0, data);
        break;
    case GST_MESSAGE_DURATION_CHANGED:
        data->duration = GST_CLOCK_TIME_NONE;
        break;
    case GST_MESSAGE_STATE_CHANGED:
        if (GST_MESSAGE_SRC(msg) == GST_OBJECT(data->pipeline)) {
            GstState old_state, new_state, pending_state;
            gst_message_parse_state_changed(msg, &old_state, &new_state, &pending_state);
            data->state = new_state;
            if (old_state == GST_STATE_READY && new_state == GST_STATE_PAUSED) {
                check_media_size(data);
                if (GST_CLOCK_TIME_IS_VALID(data->desired_position))
                    execute_seek(data->desired_position, data);
            }
        }
        break;
    default:
        break;
    }
    return TRUE;
}

/* Once the loop runs, and again once a surface is handed over after the last one went. */
static gboolean notify_initialized(CustomData *data)
{
    if (!data->initialized) {
        JNIEnv *env = get_jni_env();
        data->initialized = TRUE;
        (*env)->CallVoidMethod(env, data->app, on_gstreamer_initialized_method_id);
        check_exception(env);
    }
    return G_SOURCE_REMOVE;
}

static gboolean quit_loop(CustomData *data)
{
    g_main_loop_quit(data->main_loop);
    return G_SOURCE_REMOVE;
}

/* Runs the function on the pipeline's thread, as soon as its loop runs. */
static void run_in_loop(GSourceFunc function, CustomData *data)
{
    GSource *source = g_idle_source_new();
    g_source_set_callback(source, function, data, NULL);
    g_source_attach(source, data->context);
    g_source_unref(source);
}

static void *app_function(void *userdata)
{
    CustomData *data = (CustomData *) userdata;
    GstBus *bus;
    GSource *source;

    g_main_context_push_thread_default(data->context);

    data->pipeline = gst_element_factory_make("playbin", NULL);
    if (data->pipeline == NULL) {
        set_ui_message("Unable to build pipeline: playbin is missing", data);
        g_main_context_pop_thread_default(data->context);
        return NULL;
    }
    if (data->native_window)
        gst_video_overlay_set_window_handle(GST_VIDEO_OVERLAY(data->pipeline), (guintptr) data->native_window);
    set_target_state(data, GST_STATE_READY);

    bus = gst_element_get_bus(data->pipeline);
    source = gst_bus_create_watch(bus);
    g_source_set_callback(source, (GSourceFunc) on_bus_message, data, NULL);
    g_source_attach(source, data->context);
    g_source_unref(source);
    gst_object_unref(bus);

    source = g_timeout_source_new(250);
    g_source_set_callback(source, (GSourceFunc) refresh_ui, data, NULL);
    g_source_attach(source, data->context);
    g_source_unref(source);

    run_in_loop((GSourceFunc) notify_initialized, data);
    g_main_loop_run(data->main_loop);

    g_main_context_pop_thread_default(data->context);
    set_target_state(data, GST_STATE_NULL);
    gst_object_unref(data->pipeline);
    data->pipeline = NULL;
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeClassInit(JNIEnv *env, jclass klass)
{
    custom_data_field_id = (*env)->GetFieldID(env, klass, "native_custom_data", "J");
    set_message_method_id = (*env)->GetMethodID(env, klass, "setMessage", "(Ljava/lang/String;)V");
    on_gstreamer_initialized_method_id = (*env)->GetMethodID(env, klass, "onGStreamerInitialized", "()V");
    set_current_position_method_id = (*env)->GetMethodID(env, klass, "setCurrentPosition", "(II)V");
    on_media_size_changed_method_id = (*env)->GetMethodID(env, klass, "onMediaSizeChanged", "(II)V");
    if (!custom_data_field_id || !set_message_method_id || !on_gstreamer_initialized_method_id
            || !set_current_position_method_id || !on_media_size_changed_method_id) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeInit(JNIEnv *env, jobject thiz)
{
    CustomData *data = g_new0(CustomData, 1);
    data->duration = GST_CLOCK_TIME_NONE;
    data->desired_position = GST_CLOCK_TIME_NONE;
    data->app = (*env)->NewGlobalRef(env, thiz);
    /* made here, so that a quit from nativeFinalize lands however early it comes */
    data->context = g_main_context_new();
    data->main_loop = g_main_loop_new(data->context, FALSE);
    (*env)->SetLongField(env, thiz, custom_data_field_id, (jlong) (intptr_t) data);
    pthread_create(&data->thread, NULL, app_function, data);
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeFinalize(JNIEnv *env, jobject thiz)
{
    CustomData *data = get_custom_data(env, thiz);
    if (!data)
        return;
    run_in_loop((GSourceFunc) quit_loop, data);
    pthread_join(data->thread, NULL);
    g_main_loop_unref(data->main_loop);
    g_main_context_unref(data->context);
    if (data->native_window)
        ANativeWindow_release(data->native_window);
    (*env)->DeleteGlobalRef(env, data->app);
    g_free(data);
    (*env)->SetLongField(env, thiz, custom_data_field_id, (jlong) 0);
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeSetUri(JNIEnv *env, jobject thiz, jstring uri)
{
    CustomData *data = get_custom_data(env, thiz);
    const gchar *char_uri;
    if (!data || !data->pipeline)
        return;
    char_uri = (*env)->GetStringUTFChars(env, uri, NULL);
    if (data->target_state >= GST_STATE_READY)
        gst_element_set_state(data->pipeline, GST_STATE_READY);
    g_object_set(data->pipeline, "uri", char_uri, NULL);
    (*env)->ReleaseStringUTFChars(env, uri, char_uri);
    data->duration = GST_CLOCK_TIME_NONE;
    if (data->target_state > GST_STATE_READY)
        gst_element_set_state(data->pipeline, data->target_state);
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativePlay(JNIEnv *env, jobject thiz)
{
    CustomData *data = get_custom_data(env, thiz);
    if (!data || !data->pipeline)
        return;
    set_target_state(data, GST_STATE_PLAYING);
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativePause(JNIEnv *env, jobject thiz)
{
    CustomData *data = get_custom_data(env, thiz);
    if (!data || !data->pipeline)
        return;
    set_target_state(data, GST_STATE_PAUSED);
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeSetPosition(JNIEnv *env, jobject thiz, jint milliseconds)
{
    CustomData *data = get_custom_data(env, thiz);
    gint64 position = MAX((gint64) milliseconds, 0) * GST_MSECOND;
    if (!data || !data->pipeline)
        return;
    if (data->state >= GST_STATE_PAUSED)
        execute_seek(position, data);
    else
        data->desired_position = position;
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeSurfaceInit(JNIEnv *env, jobject thiz, jobject surface)
{
    CustomData *data = get_custom_data(env, thiz);
    ANativeWindow *new_window;
    if (!data)
        return;
    new_window = ANativeWindow_fromSurface(env, surface);
    if (new_window != data->native_window)
        data->initialized = FALSE;
    if (data->native_window)
        ANativeWindow_release(data->native_window);
    data->native_window = new_window;
    if (data->pipeline)
        gst_video_overlay_set_window_handle(GST_VIDEO_OVERLAY(data->pipeline), (guintptr) new_window);
    run_in_loop((GSourceFunc) notify_initialized, data);
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeSurfaceFinalize(JNIEnv *env, jobject thiz)
{
    CustomData *data = get_custom_data(env, thiz);
    if (!data)
        return;
    if (data->pipeline) {
        gst_video_overlay_set_window_handle(GST_VIDEO_OVERLAY(data->pipeline), (guintptr) NULL);
        gst_element_set_state(data->pipeline, GST_STATE_READY);
    }
    if (data->native_window)
        ANativeWindow_release(data->native_window);
    data->native_window = NULL;
    data->initialized = FALSE;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    java_vm = vm;
    pthread_key_create(&current_jni_env, detach_current_thread);
    return JNI_VERSION_1_4;
}
