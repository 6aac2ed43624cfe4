/*
 * Stand-in for the native engine, libgame: every native method of the Java code, each doing
 * nothing, so that the Java side can load the library and run. The engine itself is not rebuilt.
 */
#include <jni.h>

#define CLS(name) Java_com_quarinix_oac_##name

JNIEXPORT void JNICALL CLS(GameRenderer_nativeSetLostContext)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL CLS(GameRenderer_onKeyboardFinish)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL CLS(GameRenderer_nativeDestroy)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL CLS(GameRenderer_nativeInit)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL CLS(GameRenderer_nativeRender)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL CLS(GameRenderer_nativeResize)(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void JNICALL CLS(GameRenderer_nativeStart)(JNIEnv *env, jclass cls, jint p1, jint p2, jint p3, jint lang) {}
JNIEXPORT void JNICALL CLS(GameGLSurfaceView_nativeResume)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL CLS(GameGLSurfaceView_nativePause)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL CLS(Game_nativeInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL CLS(Game_setDataPath)(JNIEnv *env, jclass cls, jstring path) {}
JNIEXPORT void JNICALL CLS(GLUtils_Device_nativeInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL CLS(GLResLoader_nativeInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL CLS(iab_InAppBilling_nativeInit)(JNIEnv *env, jclass cls, jobject context) {}
