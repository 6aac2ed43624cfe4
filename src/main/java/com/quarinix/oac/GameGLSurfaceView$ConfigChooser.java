package com.quarinix.oac;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2 config that meets the depth and stencil minimums and whose colour sizes are
 * closest to the requested ones.
 */
public final class GameGLSurfaceView$ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    public int mRedSize;
    public int mGreenSize;
    public int mBlueSize;
    public int mAlphaSize;
    public int mDepthSize;
    public int mStencilSize;
    /**
     * One-element output buffer reused by every findConfigAttrib call.
     */
    public int[] mValue;

    public static final int[] CONFIG_SPEC_BASE =
            {
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_RENDERABLE_TYPE, 4,        // EGL_OPENGL_ES2_BIT
                    EGL10.EGL_NONE
            };

    public static final int[] CONFIG_SPEC_WITH_EXTRA_ATTRS =
            {
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_RENDERABLE_TYPE, 4,        // EGL_OPENGL_ES2_BIT
                    12512, 12513,
                    EGL10.EGL_NONE
            };

    public static final int[] CONFIG_SPEC_DEPTH_24 =
            {
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_RENDERABLE_TYPE, 4,        // EGL_OPENGL_ES2_BIT
                    EGL10.EGL_DEPTH_SIZE, 24,            // 24-bit depth buffer
                    EGL10.EGL_NONE
            };

    /**
     * Later checks override earlier ones. The 24-bit depth spec wins over the extra-attribute spec
     * whenever the device offers any such config.
     */
    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Fall back to the basic config
        int[] configSpec = CONFIG_SPEC_BASE;

        // Prefer the spec with extra attributes if any config matches it
        int[] numConfigs = new int[1];
        int[] configSpecExtra = CONFIG_SPEC_WITH_EXTRA_ATTRS;
        egl.eglChooseConfig(display, configSpecExtra, null, 0, numConfigs);
        if (numConfigs[0] > 0)
            configSpec = configSpecExtra;

        // Try with 24-bit depth
        int[] numDepthConfigs = new int[1];
        int[] configSpecDepth = CONFIG_SPEC_DEPTH_24;
        egl.eglChooseConfig(display, configSpecDepth, null, 0, numDepthConfigs);
        if (numDepthConfigs[0] > 0) {
            configSpec = configSpecDepth;
            // Raising the minimum makes the filter below reject configs with less than 24 bits of
            // depth.
            mDepthSize = 24;
        }

        // Get all matching configurations
        int[] numMatchingConfigs = new int[1];
        // This first call only counts the matches, so the array can be sized.
        egl.eglChooseConfig(display, configSpec, null, 0, numMatchingConfigs);
        int numConfig = numMatchingConfigs[0];

        if (numConfig <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfig];
        egl.eglChooseConfig(display, configSpec, configs, numConfig, numMatchingConfigs);

        EGLConfig config = null;
        // Every real distance is below 1000, so the first qualifying config is always taken.
        int bestDist = 1000;  // A large number for initial distance

        for (int i = 0; i < numConfig; i++) {
            EGLConfig candidate = configs[i];
            int depth = findConfigAttrib(egl, display, candidate, EGL10.EGL_DEPTH_SIZE);
            int stencil = findConfigAttrib(egl, display, candidate, EGL10.EGL_STENCIL_SIZE);
            // Configs short of the depth or stencil minimum are skipped. If none qualify, null is
            // returned.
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

                // Strict less-than keeps the earliest of equally close configs. The requested
                // 5/6/5/0 scores 0, while 8/8/8/8 scores 3+2+3+8 = 16.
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
        // A failed query counts as 0, so a config with no depth or stencil value fails the filter.
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return value[0];
        }
        return 0;
    }
}
