/*
 * Plain mutable record of text-input state. GameRenderer keeps one static instance and reads and
 * writes these fields directly.
 */
package com.quarinix.oac;

public final class Keyboard
{
	public String  mText;
	public boolean mIsKeyboardRequired;
	public boolean mIsReturnKeyboard;
	public boolean mIsPassword;
	public int     mMaxLength;
	public int     mLeft;
	public int     mTop;
	public int     mWidth;
	public int     mHeight;
}
