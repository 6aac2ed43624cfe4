/*
 * EditText that reacts when Enter, Back, Menu or Search reaches it before the input method. It
 * copies its text into the attached Keyboard and ends the input session through GameRenderer and
 * Game's handler.
 */
package com.quarinix.oac;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.EditText;

public final class gEditText extends EditText
{
    /**
     * The constructor leaves this null, and while it is null onKeyPreIme ignores every key.
     */
    public Keyboard mKeyboard;

    public gEditText(Context context)
    {
        super(context);
        this.mKeyboard = null;
    }

    public final boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_SEARCH))
        {
            if (this.mKeyboard != null)
            {
                // The text is copied and message 4 posted before onKeyboardFinish is called, so
                // mText already holds the edit contents at that point.
                this.mKeyboard.mText = getText().toString();

                Game instance = Game.sInstance;
                if (instance != null)
                {
                    Handler handler = instance.mHandler;
                    if (handler != null)
                    {
                        handler.sendEmptyMessage(4);
                    }
                }

                this.mKeyboard.mIsReturnKeyboard = true;

                GameRenderer.onKeyboardFinish();

                // Ends in the same state as GameRenderer.setKeyboard with type 0: input not
                // required, return flag set and message 3 posted.
                this.mKeyboard.mIsKeyboardRequired = false;
                this.mKeyboard.mIsReturnKeyboard = true;

                instance = Game.sInstance;
                if (instance != null)
                {
                    Handler handler = instance.mHandler;
                    if (handler != null)
                    {
                        handler.sendEmptyMessage(3);
                    }
                }
            }
        }

        // The key is never consumed, so it still reaches the input method.
        return false;
    }
}
