/*
 * Builds the OpenGL ES 2 surface that hosts the game's GameRenderer. The constructor installs a
 * context factory that requests a version 2 context. It also installs a config chooser that picks
 * a config with at least 16-bit or 24-bit depth and an 8-bit stencil, closest to 5/6/5/0 colour.
 * The EGL context is kept across pause. Every size change is written to the static sDeviceWidth
 * and sDeviceHeight.
 */
package com.quarinix.oac;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GameGLSurfaceView extends GLSurfaceView
{
    public native void nativeResume();
    public native void nativePause();

    /**
     * Hold the last size seen by any instance; -1 means no layout has happened yet.
     */
    public static int sDeviceWidth = -1;
    public static int sDeviceHeight = -1;
    public final GameRenderer mRenderer;

    public GameGLSurfaceView(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // setRenderer below must come after every EGL setter, because GLSurfaceView throws if they
        // are called once a renderer is set.
        mRenderer = new GameRenderer(context, this);
        setEGLContextClientVersion(2);
        setEGLContextFactory(new ContextFactory());
        ConfigChooser configChooser = new ConfigChooser();
        // mValue is the scratch array that findConfigAttrib writes into, so it must be set before
        // the chooser runs.
        configChooser.mValue = new int[1];
        // Target colour sizes for the distance score. Depth and stencil act as minimums, and
        // chooseConfig may raise the depth minimum to 24.
        configChooser.mRedSize = 5;
        configChooser.mGreenSize = 6;
        configChooser.mBlueSize = 5;
        configChooser.mAlphaSize = 0;
        configChooser.mDepthSize = 16;
        configChooser.mStencilSize = 8;
        setEGLConfigChooser(configChooser);
        setRenderer(this.mRenderer);
        setPreserveEGLContextOnPause(true);
    }

    public final Keyboard getKeyboard()
    {
        // Returns the static keyboard from GameRenderer; the check only looks at whether this view
        // has a renderer.
        if(this.mRenderer != null)
            return GameRenderer.getKeyboard();
        else
            return null;
    }

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldwidth, int oldheight)
    {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        GameGLSurfaceView.sDeviceWidth = width;
        GameGLSurfaceView.sDeviceHeight = height;
    }

    /**
     * Picks a config in two stages: first it chooses the attribute spec, then it scores every
     * config that matches it.
     */
    public static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        public int mRedSize;
        public int mGreenSize;
        public int mBlueSize;
        public int mAlphaSize;
        public int mDepthSize;
        public int mStencilSize;
        /**
         * One-element output buffer shared by all eglGetConfigAttrib queries.
         */
        public int[] mValue;

        public static final int[] CONFIG_SPEC_BASE =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };

        /**
         * The base spec plus one extra attribute/value pair.
         */
        public static final int[] CONFIG_SPEC_WITH_EXTRA_ATTRS =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        12512, 12513,
                        EGL10.EGL_NONE
                };

        public static final int[] CONFIG_SPEC_DEPTH_24 =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_DEPTH_SIZE, 24,            // 24-bit depth buffer
                        EGL10.EGL_NONE
                };

        @Override
        public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Fall back to the basic config
            int[] configSpec = CONFIG_SPEC_BASE;

            // Prefer the spec with extra attributes if any config matches it
            int[] numConfigs = new int[1];
            // Each probe passes a null config array, so it only counts matches.
            int[] configSpecExtra = CONFIG_SPEC_WITH_EXTRA_ATTRS;
            egl.eglChooseConfig(display, configSpecExtra, null, 0, numConfigs);
            if (numConfigs[0] > 0)
                configSpec = configSpecExtra;

            // Try with 24-bit depth
            int[] numDepthConfigs = new int[1];
            int[] configSpecDepth = CONFIG_SPEC_DEPTH_24;
            egl.eglChooseConfig(display, configSpecDepth, null, 0, numDepthConfigs);
            // The 24-bit depth spec wins over the extra-attribute spec when both match, and
            // mDepthSize is raised to 24 for the filter below. That raise stays for later calls on
            // the same chooser.
            if (numDepthConfigs[0] > 0) {
                configSpec = configSpecDepth;
                mDepthSize = 24;
            }

            // Get all matching configurations
            int[] numMatchingConfigs = new int[1];
            egl.eglChooseConfig(display, configSpec, null, 0, numMatchingConfigs);
            int numConfig = numMatchingConfigs[0];

            // No match for the chosen spec throws, while an empty result from the filter below
            // returns null instead.
            if (numConfig <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfig];
            egl.eglChooseConfig(display, configSpec, configs, numConfig, numMatchingConfigs);

            EGLConfig config = null;
            int bestDist = 1000;  // A large number for initial distance

            for (int i = 0; i < numConfig; i++) {
                EGLConfig candidate = configs[i];
                int depth = findConfigAttrib(egl, display, candidate, EGL10.EGL_DEPTH_SIZE);
                int stencil = findConfigAttrib(egl, display, candidate, EGL10.EGL_STENCIL_SIZE);
                // Configs below the depth or stencil minimums are skipped. An attribute that
                // cannot be read counts as 0, so it fails the stencil minimum of 8.
                if ((depth >= mDepthSize) && (stencil >= mStencilSize)) {
                    int r = findConfigAttrib(egl, display, candidate, EGL10.EGL_RED_SIZE);
                    int g = findConfigAttrib(egl, display, candidate, EGL10.EGL_GREEN_SIZE);
                    int b = findConfigAttrib(egl, display, candidate, EGL10.EGL_BLUE_SIZE);
                    int a = findConfigAttrib(egl, display, candidate, EGL10.EGL_ALPHA_SIZE);

                    // Calculate color channel distance
                    int dist = Math.abs(r - mRedSize)
                            + Math.abs(g - mGreenSize)
                            + Math.abs(b - mBlueSize)
                            + Math.abs(a - mAlphaSize);

                    // Strict less-than keeps the earliest config among equal scores.
                    if (dist < bestDist) {
                        bestDist = dist;
                        config = candidate;
                    }
                }
            }
            return config;
        }

        public final int findConfigAttrib(EGL10 egl, EGLDisplay display,
                                     EGLConfig config, int attribute) {
            int[] value = mValue;
            if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                return value[0];
            }
            return 0;
        }
    }

    public static final class ContextFactory implements GLSurfaceView.EGLContextFactory {

        @Override
        public final EGLContext createContext(EGL10 egl, EGLDisplay display,
                                            EGLConfig config) {

            // Asks for an ES 2 context that shares objects with no other context.
            int[] attribList = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList);
        }

        @Override
        public final void destroyContext(EGL10 egl, EGLDisplay display,
                                       EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }
}
