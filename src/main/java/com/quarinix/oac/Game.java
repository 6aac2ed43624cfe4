/*
 * Hosts the native game library: onCreate stacks the engine's GL view, a hidden loading layout and
 * a hidden text-input frame in one root frame, and publishes the instance, keyboard and keyguard
 * manager as statics. Other code reaches the activity through these statics; showloading, for
 * example, goes through sInstance to the handler. Pause and resume go to both the GL view and its
 * native side. onDestroy tears down the renderer and resource loader before the activity itself.
 */
package com.quarinix.oac;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quarinix.oac.GLUtils.Device;
import com.quarinix.oac.iab.InAppBilling;

/**
 * The game's activity: the engine's GL view as content, with the loading layout and the text input
 * frame over it. The statics are what the renderer, the handler and the engine reach it through.
 */
public class Game extends Activity
{
    public static Game sInstance;
    public static Keyboard sKeyboard;
    public static int sGravityValue = Gravity.CENTER;
    public static KeyguardManager sKeyguardManager;
    public static int sLanguageIndex;

    public GameHandler mHandler;
    public GameGLSurfaceView mGLView;
    public LinearLayout mLoadingLayout;
    public FrameLayout mKeyboardFrame;
    public gEditText mEditText;

    static
    {
        // Runs when the class is initialized, so the library is loaded before nativeInit or
        // setDataPath can be called.
        System.loadLibrary("game");
    }

    public static Context getActivityContext()
    {
        return sInstance;
    }

    /**
     * 1 shows the loading layout, any other value hides it.
     */
    public static void showloading(int show)
    {
        Game instance = sInstance;
        if (instance != null && instance.mHandler != null)
        {
            // showloading(1) sends message 0 and any other value sends message 1. Calls made
            // before onCreate has assigned the handler are dropped.
            instance.mHandler.sendEmptyMessage(show == 1 ? 0 : 1);
        }
    }

    public static native void nativeInit();

    public static native void setDataPath(String path);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned first so getActivityContext works from here on.
        sInstance = this;
        sKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mHandler = new GameHandler();
        mHandler.mGame = this;
        InAppBilling.init(this);
        Device.init();

        mGLView = new GameGLSurfaceView(this);
        // The keyboard comes from the GL view, so the view must exist first; the edit text below
        // shares the same keyboard object.
        sKeyboard = mGLView.getKeyboard();

        mLoadingLayout = new LinearLayout(this);
        mLoadingLayout.addView(new ProgressBar(this));
        mLoadingLayout.setVisibility(View.GONE);

        mEditText = new gEditText(this);
        mEditText.mKeyboard = sKeyboard;
        mEditText.setOnFocusChangeListener(new KeyboardFocusListener());
        mEditText.setOnKeyListener(new KeyboardKeyListener());
        mKeyboardFrame = new FrameLayout(this);
        mKeyboardFrame.addView(mEditText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mKeyboardFrame.setVisibility(View.GONE);

        FrameLayout root = new FrameLayout(this);
        // Add order sets drawing order, so the keyboard frame is drawn over the loading layout,
        // which is drawn over the GL view.
        root.addView(mGLView);
        root.addView(mLoadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(mKeyboardFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mGLView.onPause();
        mGLView.nativePause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mGLView.onResume();
        mGLView.nativeResume();
    }

    @Override
    public void onDestroy()
    {
        // Renderer and loader state is released before super.onDestroy runs.
        GameRenderer.destroy();
        GLResLoader.destroy();
        super.onDestroy();
    }
}
