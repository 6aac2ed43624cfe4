/*
 * Key listener that never consumes events, leaving every key to the view's normal handling.
 */
package com.quarinix.oac;

import android.view.KeyEvent;
import android.view.View;

public final class KeyboardKeyListener implements View.OnKeyListener
{
	public final boolean onKey(View view, int keyCode, KeyEvent event)
	{
		return false;
	}
}
