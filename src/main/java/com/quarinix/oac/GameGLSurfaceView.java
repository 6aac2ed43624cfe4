package com.quarinix.oac;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GameGLSurfaceView extends GLSurfaceView
{
    public native void nativeResume();
    public native void nativePause();

    /**
     * Stays -1 until the first onSizeChanged records the view size.
     */
    public static int sDeviceWidth = -1;
    public static int sDeviceHeight = -1;
    public final GameRenderer mRenderer;

    public GameGLSurfaceView(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mRenderer = new GameRenderer(context, this);
        // These EGL settings must come before setRenderer, because GLSurfaceView rejects them once
        // a renderer is set.
        setEGLContextClientVersion(2);
        setEGLContextFactory(new GameGLSurfaceView$ContextFactory());
        GameGLSurfaceView$ConfigChooser configChooser = new GameGLSurfaceView$ConfigChooser();
        configChooser.mValue = new int[1];
        // Requests RGB565 with no alpha, 16-bit depth and 8-bit stencil. The chooser then picks
        // the closest available config.
        configChooser.mRedSize = 5;
        configChooser.mGreenSize = 6;
        configChooser.mBlueSize = 5;
        configChooser.mAlphaSize = 0;
        configChooser.mDepthSize = 16;
        configChooser.mStencilSize = 8;
        setEGLConfigChooser(configChooser);
        setRenderer(this.mRenderer);
        // Keeps the EGL context across pause where the device allows it, so GL resources can
        // survive a resume.
        setPreserveEGLContextOnPause(true);
    }

    public final Keyboard getKeyboard()
    {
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

}
