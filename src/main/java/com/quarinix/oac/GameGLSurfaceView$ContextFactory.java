package com.quarinix.oac;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates OpenGL ES 2 contexts that share state with no other context.
 */
public final class GameGLSurfaceView$ContextFactory implements GLSurfaceView.EGLContextFactory {

    @Override
    public final EGLContext createContext(EGL10 egl, EGLDisplay display,
                                        EGLConfig config) {

        // 12440 is EGL_CONTEXT_CLIENT_VERSION
        int[] attrib_list = { 12440, 2, EGL10.EGL_NONE };

        // EGL returns EGL_NO_CONTEXT if creation fails.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
    }

    @Override
    public final void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
