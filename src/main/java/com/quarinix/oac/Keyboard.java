package com.quarinix.oac;

/**
 * Plain mutable holder whose fields are written directly, without synchronization.
 */
public final class Keyboard
{	
	static
	{
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 1234567890.#$&*_-+/\\|".getBytes();
	}

	public String  mText;
	public boolean mIsKeyboardRequired;
	public boolean mIsReturnKeyboard;
	public boolean mSomeFlag;
	public int     mKeyboardMode;
	public int     mParam4;
	public int     mParam5;
	public int     mParam6;
	public int     mParam7;
}
