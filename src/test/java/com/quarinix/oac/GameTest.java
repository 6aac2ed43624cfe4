/*
 * Drives the game activity and its helpers under Robolectric, mostly through static entry points
 * that the engine calls. Game posts its UI changes to the main thread, so tests call idle() before
 * checking views. Much of the checked state is static (GameRenderer, GLResLoader, Game.sKeyboard,
 * Game.sGravityValue, Device's telephony manager), and each test sets what it depends on:
 * resLoader and renderer destroy the loader first, loading restores the gravity, and device sets
 * its manager back to null. The renderer is fed a recording GL proxy, and keyguard and telephony
 * values come from Robolectric shadows.
 */
package com.quarinix.oac;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.quarinix.oac.GLUtils.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The game activity, its renderer, text input, resource loader and device lookups. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The resolveActivity assertion fails unless the manifest declares Game; setup() then takes it
     * through create, start and resume.
     */
    private static ActivityController<Game> launch() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication().getPackageName(), "com.quarinix.oac.Game");
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(Game.class, intent).setup();
    }

    private static void idle() {
        // Runs every runnable posted to the main thread, which is where keyboard and loading
        // changes take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void key(gEditText field, String typed, int code) {
        // Sets the text first, then sends the key through onKeyPreIme, the path on which Enter and
        // Back hand the text back.
        field.setText(typed);
        field.onKeyPreIme(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Launch: GL view with hidden overlays, listeners, shared keyboard; pause, resume and destroy. */
    @Test
    public void launchPauseResumeDestroy() {
        ActivityController<Game> c = launch();
        Game g = c.get();
        // The content root's first child is the activity's layout; the GL view, loading layout and
        // keyboard frame sit at indexes 0, 1 and 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(g.mGLView, root.getChildAt(0));
        assertSame(g.mLoadingLayout, root.getChildAt(1));
        assertSame(g.mKeyboardFrame, root.getChildAt(2));
        assertSame(g.mEditText, g.mKeyboardFrame.getChildAt(0));
        assertEquals(GONE, g.mLoadingLayout.getVisibility());
        assertEquals(GONE, g.mKeyboardFrame.getVisibility());
        assertTrue(g.mEditText.getOnFocusChangeListener() instanceof KeyboardFocusListener);
        // View has no public getter for its key listener, so it is read from the private listener
        // info.
        Object info = ReflectionHelpers.callInstanceMethod(g.mEditText, "getListenerInfo");
        assertTrue(ReflectionHelpers.getField(info, "mOnKeyListener") instanceof KeyboardKeyListener);
        assertNotNull(Game.sKeyboard);
        assertSame(g.mGLView.getKeyboard(), Game.sKeyboard);
        assertSame(Game.sKeyboard, g.mEditText.mKeyboard);

        List<String> calls = new ArrayList<>();
        // Swapping in a recording subclass shows that pause and resume reach whatever mGLView
        // holds at that moment.
        g.mGLView = new GameGLSurfaceView(g) {
            @Override public void onPause() { calls.add("pause"); super.onPause(); }
            @Override public void onResume() { calls.add("resume"); super.onResume(); }
        };
        c.pause().resume();
        assertEquals(Arrays.asList("pause", "resume"), calls);

        // Loading a resource first makes the null after destroy show that destroy emptied the
        // loader.
        GLResLoader.init();
        assertNotNull(GLResLoader.getResourceFull(R.raw.gi_settings));
        c.pause().stop().destroy();
        assertNull(GameRenderer.sContext);
        assertNull(GLResLoader.getResourceFull(R.raw.gi_settings));
        assertNull(GLResLoader.getResourceFull("map"));
    }

    /** Text input: shown as the engine asks, text handed back on Enter or Back, hidden on request. */
    @Test
    public void textInput() {
        Game g = launch().get();
        gEditText field = g.mEditText;
        // Mode 1 with limit 6, padding 30/40 and field size 200×60; the text " ab cdef" set next
        // is cut to its first six characters, " ab cd".
        GameRenderer.setKeyboard(1, "", 6, 30, 40, 200, 60);
        GameRenderer.setKeyboardText(" ab cdef");
        idle();
        assertEquals(VISIBLE, g.mKeyboardFrame.getVisibility());
        assertEquals(30, g.mKeyboardFrame.getPaddingLeft());
        assertEquals(40, g.mKeyboardFrame.getPaddingTop());
        assertEquals(Arrays.asList(200, 200, 60, 60), Arrays.asList(field.getMinWidth(), field.getMaxWidth(), field.getMinHeight(), field.getMaxHeight()));
        assertTrue(field.isFocused());
        assertTrue(shadowOf(g.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        assertEquals(" ab cd", field.getText().toString());
        key(field, field.getText().toString(), KeyEvent.KEYCODE_ENTER);
        // Enter hands back the text trimmed, " ab cd" becoming "ab cd", sets the return flag to 1
        // and clears the request.
        assertEquals("ab cd", new String(GameRenderer.getKeyboardText()));
        assertEquals(1, GameRenderer.isReturnkeyboard());
        assertEquals(0, GameRenderer.isKeyboardRequired());
        idle();
        assertEquals(GONE, g.mKeyboardFrame.getVisibility());

        // Mode 2 asks for a password field; the height is still 60.
        GameRenderer.setKeyboard(2, "", 6, 0, 0, 200, 60);
        idle();
        assertEquals(VISIBLE, g.mKeyboardFrame.getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(60, field.getMinHeight());
        // Back hands the text back too, trimmed from " pw " to "pw", and hides the frame.
        key(field, " pw ", KeyEvent.KEYCODE_BACK);
        assertEquals("pw", new String(GameRenderer.getKeyboardText()));
        idle();
        assertEquals(GONE, g.mKeyboardFrame.getVisibility());

        GameRenderer.setKeyboard(1, "", 6, 0, 0, 200, 60);
        idle();
        // Returning to mode 1 clears the password variation set by mode 2.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        // Mode 0 hides the frame and leaves no keyboard request.
        GameRenderer.setKeyboard(0, "", 0, 0, 0, 0, 0);
        idle();
        assertEquals(GONE, g.mKeyboardFrame.getVisibility());
        assertEquals(0, GameRenderer.isKeyboardRequired());
    }

    /** Loading: showloading(1) shows the layout with Game.sGravityValue, showloading(0) hides it. */
    @Test
    public void loading() {
        Game g = launch().get();
        Game.sGravityValue = Gravity.BOTTOM | Gravity.RIGHT;
        Game.showloading(1);
        idle();
        assertEquals(VISIBLE, g.mLoadingLayout.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, g.mLoadingLayout.getGravity());
        Game.showloading(0);
        idle();
        assertEquals(GONE, g.mLoadingLayout.getVisibility());
        // The value is static, so it is put back so later tests don't inherit BOTTOM|RIGHT.
        Game.sGravityValue = Gravity.CENTER;
    }

    /** Renderer as the GL thread calls it: start, viewport, view size, keyguard-held frames, FPS bounds. */
    @Test
    public void renderer() {
        Game g = launch().get();
        GameRenderer r = g.mGLView.mRenderer;
        List<String> calls = new ArrayList<>();
        // Records each GL call as its name and arguments; the handler always returns null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (p, m, a) -> calls.add(m.getName() + Arrays.toString(a)) ? null : null);
        // Laying out the view sets the static device size that the renderer reads.
        g.mGLView.layout(0, 0, 300, 200);
        assertEquals(300, GameGLSurfaceView.sDeviceWidth);
        assertEquals(200, GameGLSurfaceView.sDeviceHeight);

        // Emptying the loader first shows that onSurfaceCreated initializes it and shows the
        // loading layout.
        GLResLoader.destroy();
        r.onSurfaceCreated(gl, null);
        idle();
        assertEquals(VISIBLE, g.mLoadingLayout.getVisibility());
        assertNotNull(GLResLoader.getResourceFull(R.raw.gi_settings));

        r.onSurfaceChanged(gl, 300, 200);
        r.onSurfaceChanged(gl, 200, 300);
        shadowOf(Game.sKeyguardManager).setinRestrictedInputMode(true);
        r.onDrawFrame(gl);
        // Both viewports are 300×200 though the second change reported 200×300, and the frame
        // drawn under the keyguard made no GL call.
        assertEquals(Arrays.asList("glViewport[0, 0, 300, 200]", "glViewport[0, 0, 300, 200]"), calls);
        calls.clear();
        shadowOf(Game.sKeyguardManager).setinRestrictedInputMode(false);
        r.onDrawFrame(gl);
        shadowOf(Game.sKeyguardManager).setinRestrictedInputMode(true);
        r.onDrawFrame(gl);
        // One unlocked frame clears the screen, and after it a keyguard frame still clears, so
        // frames are held only before the first unlocked one.
        assertEquals(Arrays.asList("glClear[16384]", "glClear[16384]"), calls);

        GameRenderer.setTargetFPS(30);
        assertEquals(30, GameRenderer.sTargetFPS);
        GameRenderer.setTargetFPS(120);
        GameRenderer.setTargetFPS(29);
        GameRenderer.setTargetFPS(121);
        // 30 and 120 are accepted while 29 and 121 leave 120 in place, so the target stays within
        // 30..120.
        assertEquals(120, GameRenderer.sTargetFPS);
    }

    /** GLResLoader: null before init; after it a raw resource whole, assets by path and by reduced name. */
    @Test
    public void resLoader() throws Exception {
        GLResLoader.destroy();
        // Setting the context directly lets init run without launching the activity; until init,
        // every lookup returns null.
        GameRenderer.sContext = RuntimeEnvironment.getApplication();
        assertNull(GLResLoader.getResourceFull(R.raw.gi_settings));
        assertNull(GLResLoader.loadAssetByPath("map"));
        assertNull(GLResLoader.getResourceFull("map"));
        GLResLoader.init();
        // A raw resource comes back byte for byte as the file in the source tree.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/gi_settings.xml")), GLResLoader.getResourceFull(R.raw.gi_settings));
        assertEquals("t", new String(GLResLoader.loadAssetByPath("d/t")));
        // A path with a leading .//, a folder and an upper-case extension still finds the asset
        // holding "m".
        assertEquals("m", new String(GLResLoader.getResourceFull(".//Data/Map.PNG")));
        assertNull(GLResLoader.loadAssetByPath("none"));
        assertNull(GLResLoader.getResourceFull(".//Data/None.png"));
    }

    private static String telephony() {
        // Roaming, line number, network country, operator, operator name, SIM country, SIM
        // operator and SIM operator name, joined by commas in that order.
        return String.join(",", Device.getIsRoaming(), Device.getLineNumber(), Device.getNetworkCountryIso(), Device.getNetworkOperator(),
                Device.getNetworkOperatorName(), Device.getSimCountryIso(), Device.getSimOperator(), Device.getSimOperatorName());
    }

    /** Device: Android ID and fallbacks, telephony values and fallbacks, user agent, URL encoding. */
    @Test
    public void device() {
        // With no Game instance, both id forms report "no_context".
        Game.sInstance = null;
        assertEquals("no_context", Device.getDeviceId());
        assertEquals("no_context", new String(Device.getDeviceIdBytes()));
        Game g = launch().get();
        // A missing Android ID gives "unknown_device"; once set, its value is returned as it is.
        Settings.Secure.putString(g.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("unknown_device", Device.getDeviceId());
        assertEquals("unknown_device", new String(Device.getDeviceIdBytes()));
        Settings.Secure.putString(g.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", Device.getDeviceId());
        assertEquals("a1b2", new String(Device.getDeviceIdBytes()));

        TelephonyManager tm = g.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager s = shadowOf(tm);
        s.setIsNetworkRoaming(true);
        s.setLine1Number("555");
        s.setNetworkCountryIso("il");
        s.setNetworkOperator("42501");
        s.setNetworkOperatorName("Net");
        s.setSimCountryIso("fr");
        s.setSimOperator("20801");
        s.setSimOperatorName("Sim");
        Device.setTelephonyManager(tm);
        assertEquals("1,555,il,42501,Net,fr,20801,Sim", telephony());
        Device.setTelephonyManager(null);
        // Without a manager, roaming reads 0, the line number "00" and each other value empty.
        assertEquals("0,00,,,,,,", telephony());

        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setModel("Px");
        ShadowBuild.setId("AB1");
        // The agent is built from the release, model and build id.
        assertEquals("Mozilla/5.0 (Linux; Android 15; Px Build/AB1)", Device.getUserAgent());
        assertEquals("", Device.ValidateStringforURL(null));
        // Null becomes an empty string; the rest is form-encoded as UTF-8, so space gives +, &
        // gives %26 and é gives %C3%A9.
        assertEquals("a+b%26c%C3%A9", Device.ValidateStringforURL("a b&c\u00e9"));
    }

    /** GLiveMain opens and closes. */
    @Test
    public void gLiveMain() {
        ActivityController<GLiveMain> c = Robolectric.buildActivity(GLiveMain.class).setup();
        assertFalse(c.get().isFinishing());
        assertTrue(c.pause().stop().destroy().get().isDestroyed());
    }
}
