/*
 * An activity whose create and destroy callbacks only pass through to the platform.
 */
package com.quarinix.oac;

import android.app.Activity;
import android.os.Bundle;

public class GLiveMain extends Activity
{
    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
