package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends Activity {

    /** The code of a screen class, set in its static block. */
    protected static String activityCode;
}
