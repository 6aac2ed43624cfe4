/*
 * Applies the game's UI changes on the handler's thread, chosen by message.what: 0 and 1 show and
 * hide the loading layout, 2 sets up and opens the text input field, 3 hides it, and 4 reloads the
 * field's text. Field position, size, length limit, password mode and text come from the shared
 * static Game.sKeyboard, so it must be filled before a 2 or 4 message is sent. Messages that
 * arrive before mGame is set, or that carry other codes, do nothing.
 */
package com.quarinix.oac;

import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class GameHandler extends Handler
{
    /**
     * Must be assigned before messages are handled; while it is null every message is dropped.
     */
    public Game mGame;

    @Override
    public final void handleMessage(final Message message)
    {
        super.handleMessage(message);
        if(message != null)
        {
            if(mGame == null)
                return;
            switch(message.what)
            {
                default:
                    break;
                case 0: // show the loading layout
                    if(mGame.mLoadingLayout != null)
                    {
                        // Reapplies the shared Game.sGravityValue each time the layout is shown.
                        mGame.mLoadingLayout.setGravity(Game.sGravityValue);
                        mGame.mLoadingLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1: // hide the loading layout
                    if(mGame.mLoadingLayout != null)
                        mGame.mLoadingLayout.setVisibility(View.GONE);
                    break;
                case 2: // show the text input frame
                    // Nothing is shown unless the frame, the field, the keyboard state and its
                    // text all exist.
                    if(mGame.mKeyboardFrame != null && mGame.mEditText != null && Game.sKeyboard != null && Game.sKeyboard.mText != null)
                    {
                        // mLeft and mTop place the frame as left and top padding. mWidth and
                        // mHeight fix the field's width and height.
                        mGame.mKeyboardFrame.setPadding(Game.sKeyboard.mLeft, Game.sKeyboard.mTop, 0, 0);
                        mGame.mEditText.setMaxWidth(Game.sKeyboard.mWidth);
                        mGame.mEditText.setMinWidth(Game.sKeyboard.mWidth);
                        // Requests the Done action for the soft keyboard's enter key.
                        mGame.mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        if(Game.sKeyboard.mIsPassword)
                        {
                            // Password mode combines the text class with the password variation
                            // and masks the characters.
                            mGame.mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            mGame.mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        else
                        {
                            // Plain mode uses the single-line transformation, so newlines are
                            // displayed as spaces.
                            mGame.mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                            mGame.mEditText.setTransformationMethod(new SingleLineTransformationMethod());
                        }
                        // The height comes after the input type, whose switch to a single line resets
                        // it to one line.
                        mGame.mEditText.setMaxHeight(Game.sKeyboard.mHeight);
                        mGame.mEditText.setMinHeight(Game.sKeyboard.mHeight);
                        // mMaxLength caps the input length, so a value of 0 allows no
                        // characters.
                        mGame.mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Game.sKeyboard.mMaxLength) });
                        // The length filter is already in place when the text is set, so longer
                        // text is cut to mMaxLength.
                        mGame.mEditText.setEnabled(true);
                        mGame.mEditText.setText(new String(Game.sKeyboard.mText), TextView.BufferType.NORMAL);
                        // Moves the cursor to the end of the loaded text.
                        mGame.mEditText.setSelection(mGame.mEditText.getText().length());
                        mGame.mKeyboardFrame.setVisibility(View.VISIBLE);
                        // The frame is focused first and the field last, so the field ends up
                        // holding focus.
                        mGame.mKeyboardFrame.requestFocus();
                        mGame.mEditText.requestFocus();
                    }
                    break;
                case 3: // hide the text input frame
                    if(mGame.mKeyboardFrame != null)
                        mGame.mKeyboardFrame.setVisibility(View.GONE);
                    break;
                case 4: // refresh the edited text
                    if(mGame.mEditText != null && Game.sKeyboard != null && Game.sKeyboard.mText != null)
                    {
                        // Uses an EDITABLE buffer, unlike the NORMAL type in case 2, and leaves
                        // the layout, input type and filters as case 2 set them.
                        mGame.mEditText.setText(new String(Game.sKeyboard.mText), TextView.BufferType.EDITABLE);
                        mGame.mEditText.setSelection(mGame.mEditText.getText().length());
                    }
                    break;
            }
        }
    }
}
