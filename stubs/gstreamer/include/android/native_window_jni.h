/*
 * Stand-in for the NDK's <android/native_window.h> and <android/native_window_jni.h>: no Android
 * window lies behind a Surface here, so ANativeWindow_fromSurface gives none (native_window.c).
 */
#ifndef STANDIN_ANDROID_NATIVE_WINDOW_JNI_H
#define STANDIN_ANDROID_NATIVE_WINDOW_JNI_H

#include <jni.h>

typedef struct ANativeWindow ANativeWindow;

ANativeWindow *ANativeWindow_fromSurface(JNIEnv *env, jobject surface);
void ANativeWindow_release(ANativeWindow *window);

#endif
