/*
 * Tests GameGLSurfaceView.ConfigChooser against an EGL10 fake whose configs exist only in this
 * class. Each test declares configs through config(), which stores one int per entry of ATTRS, and
 * choose() runs the chooser set up as the view sets it up. The fake's eglChooseConfig filters that
 * table the way a minimum-size request does, and eglGetConfigAttrib reads it back, so the chooser
 * sees only the declared values. The table is per instance and fills as a test goes, so a test
 * clears it to leave out configs declared earlier.
 */
package com.quarinix.oac;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import javax.microedition.khronos.egl.*;

@RunWith(RobolectricTestRunner.class)
public class EglSetupTest {
    /** config()'s values: red, green, blue, alpha, depth, stencil, renderable type, 12512. */
    private static final List<Integer> ATTRS = List.of(12324, 12323, 12322, 12321, 12325, 12326, 12352, 12512);
    /**
     * LinkedHashMap keeps declaration order, so eglChooseConfig lists matches in the order the
     * test made them.
     */
    private final Map<EGLConfig, int[]> table = new LinkedHashMap<>();

    private EGLConfig config(int... values) {
        // An empty anonymous subclass gives each config its own identity, which assertSame checks.
        EGLConfig config = new EGLConfig() {};
        table.put(config, values);
        return config;
    }

    private int attr(EGLConfig config, int key) {
        // Keys outside ATTRS read as 0; for example, key 12512 maps to index 7, the last value
        // passed to config().
        int i = ATTRS.indexOf(key);
        return i < 0 ? 0 : table.get(config)[i];
    }

    /** EGL as the GL thread hands it over; not a Proxy, which initializes EGL10, whose natives the sandbox lacks. */
    private EGL10 egl() {
        return new EGL10() {
            public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int n, int[] count) {
                List<EGLConfig> found = new ArrayList<>();
                next:
                for (EGLConfig c : table.keySet()) {
                    // Specs are key/value pairs ended by EGL_NONE; a config passes only if every
                    // requested attribute is at least the requested value, so a key unknown to
                    // ATTRS fails any request above 0.
                    for (int i = 0; spec[i] != EGL_NONE; i += 2) {
                        if (attr(c, spec[i]) < spec[i + 1]) {
                            continue next;
                        }
                    }
                    found.add(c);
                }
                // With out null, the call only reports the match count; with an array, the first n
                // matches are copied into it.
                if (out != null) {
                    System.arraycopy(found.toArray(), 0, out, 0, n);
                }
                count[0] = found.size();
                return true;
            }
            public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int k, int[] v) { v[0] = attr(c, k); return true; }
            public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
            public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o) { return false; }
            public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
            public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
            public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
            public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
            public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
            public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
            public EGLContext eglGetCurrentContext() { return null; }
            public EGLDisplay eglGetCurrentDisplay() { return null; }
            public EGLSurface eglGetCurrentSurface(int i) { return null; }
            public EGLDisplay eglGetDisplay(Object o) { return null; }
            public int eglGetError() { return 0; }
            public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
            public boolean eglMakeCurrent(EGLDisplay d, EGLSurface a, EGLSurface b, EGLContext c) { return false; }
            public boolean eglQueryContext(EGLDisplay d, EGLContext c, int i, int[] v) { return false; }
            public String eglQueryString(EGLDisplay d, int i) { return null; }
            public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int i, int[] v) { return false; }
            public boolean eglReleaseThread() { return false; }
            public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
            public boolean eglTerminate(EGLDisplay d) { return false; }
            public boolean eglWaitGL() { return false; }
            public boolean eglWaitNative(int i, Object o) { return false; }
        };
    }

    /** Configured as GameGLSurfaceView configures it. */
    private EGLConfig choose() {
        GameGLSurfaceView.ConfigChooser c = new GameGLSurfaceView.ConfigChooser();
        c.mValue = new int[1];
        c.mRedSize = 5;
        c.mGreenSize = 6;
        c.mBlueSize = 5;
        c.mDepthSize = 16;
        c.mStencilSize = 8;
        return c.chooseConfig(egl(), null);
    }

    /** ConfigChooser: the colour config closest to 5/6/5/0 among those with depth 16 and stencil 8. */
    @Test
    public void choosesClosestConfigMeetingDepthAndStencil() {
        // Fails on stencil, the next on depth, and the 8/8/8/8 one qualifies but is further from
        // 5/6/5/0 on every channel than best.
        config(5, 6, 5, 0, 16, 0, 4, 0);
        config(5, 6, 5, 0, 8, 8, 4, 0);
        config(8, 8, 8, 8, 16, 8, 4, 0);
        EGLConfig best = config(5, 6, 5, 0, 16, 8, 4, 0);
        assertSame(best, choose());
    }

    /** ConfigChooser: 24-bit depth, then the extra attribute, win when offered; null if none qualifies, an error if none matches. */
    @Test
    public void preferredSpecsAndNoConfig() {
        config(5, 6, 5, 0, 16, 8, 4, 0);
        EGLConfig extra = config(8, 8, 8, 8, 16, 8, 4, 12513);
        // The config with 12513 as its last value beats the exact 5/6/5/0 match that has 0 there.
        assertSame(extra, choose());
        EGLConfig deep = config(8, 8, 8, 0, 24, 8, 4, 0);
        // Depth 24 then wins over the extra attribute, even though deep carries 0 in that slot.
        assertSame(deep, choose());
        table.clear();
        config(5, 6, 5, 0, 16, 0, 4, 0);
        // Only a stencil-0 config remains, so nothing meets depth 16 and stencil 8.
        assertNull(choose());
        table.clear();
        // Renderable type 0 makes this config the case where choose() must throw.
        config(5, 6, 5, 0, 16, 8, 0, 0);
        assertThrows(IllegalArgumentException.class, this::choose);
    }
}
