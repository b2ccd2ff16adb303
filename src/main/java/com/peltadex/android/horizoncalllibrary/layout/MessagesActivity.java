package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

/**
 * A conversation with one number, started with "PhoneNumber".
 */
public class MessagesActivity extends Activity {
}
