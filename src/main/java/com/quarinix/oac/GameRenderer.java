/*
 * Connects a GLSurfaceView render thread to the native game engine. onSurfaceCreated initialises
 * the native side and starts it with the view size and language index. onSurfaceChanged sets the
 * viewport, resizes the native side and raises sHasSurfaceChanged. onDrawFrame renders a native
 * frame and then sleeps to hold the target frame rate. A static Keyboard holds text-input state
 * that static getters read and that setKeyboard and setKeyboardText write, posting messages to
 * Game's handler.
 */
package com.quarinix.oac;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Display;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Cleared by destroy(). When there is no view, onSurfaceCreated casts it to Activity to read
	 * the display size.
	 */
	public static Context sContext;

	/**
	 * May be null. If so, onSurfaceChanged does nothing and onSurfaceCreated falls back to the
	 * default display size.
	 */
	public final GameGLSurfaceView mSurfaceView;

	public static Keyboard  sKeyboard;
	/**
	 * Set by onSurfaceChanged. While it stays set and the keyguard restricts input, onDrawFrame
	 * skips whole frames.
	 */
	public static boolean   sHasSurfaceChanged;
	/**
	 * Frame budget for onDrawFrame. setTargetFPS only accepts values from 30 to 120, and
	 * onDrawFrame falls back to 16 ms when this is not positive.
	 */
	public static int       sTargetFPS = 60;

	/**
	 * Each construction replaces the shared static keyboard, so any earlier text and flags are
	 * lost.
	 */
	public GameRenderer(Context context, GameGLSurfaceView view)
	{
		GameRenderer.sContext = context;
		this.mSurfaceView = view;

		GameRenderer.sKeyboard = new Keyboard();
		GameRenderer.sKeyboard.mText               = "";
		GameRenderer.sKeyboard.mIsKeyboardRequired = false;
		GameRenderer.sKeyboard.mIsReturnKeyboard   = false;
		GameRenderer.sKeyboard.mIsPassword         = false;
		GameRenderer.sKeyboard.mMaxLength          = 0xfa;
		GameRenderer.sKeyboard.mLeft               = 0;
		GameRenderer.sKeyboard.mTop                = 0;
		GameRenderer.sKeyboard.mWidth              = 0x64;
		GameRenderer.sKeyboard.mHeight             = 0x32;
	}

	public static void destroy()
	{
		// The native side is torn down before the context reference is dropped.
		nativeDestroy();

		GameRenderer.sContext = null;
	}

	public static Keyboard getKeyboard()
	{
		return GameRenderer.sKeyboard;
	}

	/**
	 * Returns the trimmed text in the platform default charset, or a single zero byte when no
	 * keyboard exists.
	 */
	public static byte[] getKeyboardText()
	{
		byte[] result = { 0x0 };
		if (GameRenderer.sKeyboard != null)
		{
			result = GameRenderer.sKeyboard.mText.trim().getBytes();
		}

		return result;
	}

	/**
	 * Reports 1 or 0 as an int rather than a boolean, as does isReturnkeyboard.
	 */
	public static int isKeyboardRequired()
	{
		int ret = 0;
		if ((GameRenderer.sKeyboard != null) && (GameRenderer.sKeyboard.mIsKeyboardRequired))
		{
			ret = 1;
		}

		return ret;
	}

	public static int isReturnkeyboard()
	{
		int ret = 0;
		if ((GameRenderer.sKeyboard != null) && (GameRenderer.sKeyboard.mIsReturnKeyboard))
		{
			ret = 1;
		}

		return ret;
	}

	public static native void nativeSetLostContext();

	public void onDrawFrame(GL10 gl)
	{
		// After a surface change, no frame is drawn while the keyguard restricts input. The flag
		// is cleared once there is no keyguard or it stops restricting, so the check is skipped
		// until the next surface change.
		if (GameRenderer.sHasSurfaceChanged)
		{
			KeyguardManager keyguardManager = Game.sKeyguardManager;
			if ((keyguardManager == null) || (!keyguardManager.inKeyguardRestrictedInputMode()))
			{
				GameRenderer.sHasSurfaceChanged = false;
			}
			else
			{
				return;
			}
		}

		long renderStartTime = System.currentTimeMillis();

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		GameRenderer.nativeRender();

		// Integer budget minus render time, clamped at zero. For example, at 60 fps the budget is
		// 1000/60 = 16 ms, so a 10 ms render sleeps 6 ms and a 20 ms render does not sleep.
		long frameTime = Math.max(0, (long)(GameRenderer.sTargetFPS > 0 ? 1000 / GameRenderer.sTargetFPS : 16) - (System.currentTimeMillis() - renderStartTime));
		if (frameTime > 0)
		{
			try
			{
				Thread.sleep(frameTime);
			}
			catch (Exception e) { }
		}
	}

	public static native void onKeyboardFinish();

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{	
		if (this.mSurfaceView == null)
		{
			return;
		}

		// The larger dimension always goes to the viewport width, so a 720x1280 surface gets a
		// 1280x720 viewport. nativeResize still receives the values as passed.
		if (width > height)
		{
			gl.glViewport(0, 0, width, height);
		}
		else
		{
			gl.glViewport(0, 0, height, width);
		}

		GameRenderer.nativeResize(width, height);

		GameRenderer.sHasSurfaceChanged = true;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The loading indicator is requested before any native initialisation starts.
		Game.showloading(1);

		int screenWidth  = 0;
		int screenHeight = 0;

		if (this.mSurfaceView != null)
		{
			screenWidth  = this.mSurfaceView.getWidth();
			screenHeight = this.mSurfaceView.getHeight();
		}
		else
		{
			Display display = ((Activity)GameRenderer.sContext).getWindowManager().getDefaultDisplay();
			screenWidth  = display.getWidth();
			screenHeight = display.getHeight();
		}

		// Initialisation order is this renderer's native init, then GLResLoader, then Game's
		// native init, and only then nativeStart.
		this.nativeInit();
		GLResLoader.init();
		Game.nativeInit();
		GameRenderer.nativeStart(1, screenWidth, screenHeight, Game.sLanguageIndex);
	}

	/**
	 * Type 0 closes input and posts message 3. Any other type requests input, and the mode is
	 * taken only when input was not already required. The four params are overwritten on every
	 * call, and type 2 sets mIsPassword.
	 */
	public static void setKeyboard(int type, String text, int maxLength, int left, int top, int width, int height)
	{
		if (GameRenderer.sKeyboard == null)
		{
			return;
		}

		if (type == 0)
		{
			GameRenderer.sKeyboard.mIsKeyboardRequired = false;
			// Closing sets the return flag, so isReturnkeyboard reports 1 until input is requested
			// again.
			GameRenderer.sKeyboard.mIsReturnKeyboard   = true;

			Game instance = Game.sInstance;
			if (instance != null)
			{
				Handler handler = instance.mHandler;
				if (handler != null)
				{
					handler.sendEmptyMessage(3);
				}
			}
			
			return;
		}

		boolean isPassword = (type == 2);

		// A repeated request while input is already required keeps the earlier maxLength and
		// return flag. Only the rectangle and the password flag change.
		if (!GameRenderer.sKeyboard.mIsKeyboardRequired)
		{
			GameRenderer.sKeyboard.mIsKeyboardRequired = true;
			GameRenderer.sKeyboard.mIsReturnKeyboard   = false;
			GameRenderer.sKeyboard.mMaxLength          = maxLength;
		}

		GameRenderer.sKeyboard.mLeft       = left;
		GameRenderer.sKeyboard.mTop        = top;
		GameRenderer.sKeyboard.mWidth      = width;
		GameRenderer.sKeyboard.mHeight     = height;
		GameRenderer.sKeyboard.mIsPassword = isPassword;

		Game instance = Game.sInstance;
		if (instance != null)
		{
			Handler handler = instance.mHandler;
			if (handler != null)
			{
				// Message 2 is posted for every opening request, including repeats.
				handler.sendEmptyMessage(2);
			}
		}
	}

	public static void setKeyboardText(String text)
	{
		if (GameRenderer.sKeyboard == null)
		{
			return;
		}

		// Stored as given. Trimming happens only when getKeyboardText reads it. Message 4 is the
		// same one gEditText posts after copying its own text.
		GameRenderer.sKeyboard.mText = text;

		Game instance = Game.sInstance;
		if (instance != null)
		{
			Handler handler = instance.mHandler;
			if (handler != null)
			{
				handler.sendEmptyMessage(4);
			}
		}
	}

	public static void setTargetFPS(int fps)
	{
		// Values outside the range are ignored and the previous target stays.
		if ((fps >= 30) && (fps <= 120))
		{
			GameRenderer.sTargetFPS = fps;
		}
	}

	public static void swapEGLBuffers()
	{
		// Uses the current EGL display and read surface of the calling thread, so it needs a
		// thread with a current EGL context, such as the GL thread.
		EGL10 egl = (EGL10)EGLContext.getEGL();
		egl.eglSwapBuffers(egl.eglGetCurrentDisplay(), egl.eglGetCurrentSurface(EGL10.EGL_READ));
	}

	private static native void nativeDestroy();

	private native void nativeInit();

	private static native void nativeRender();

	private static native void nativeResize(int width, int height);

	private static native void nativeStart(int p1, int width, int height, int lang);
}
