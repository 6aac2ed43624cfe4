/*
 * Shows the soft keyboard for a view when it gains focus, using the input method service from
 * Game.sInstance, which must be set by then. Losing focus does nothing.
 */
package com.quarinix.oac;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardFocusListener implements View.OnFocusChangeListener
{	
	public final void onFocusChange(View view, boolean hasFocus)
	{
		if (hasFocus)
		{
			InputMethodManager inputMethodManager = (InputMethodManager)Game.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null)
			{
				inputMethodManager.showSoftInput(view, 0);
			}
		}
	}
}
