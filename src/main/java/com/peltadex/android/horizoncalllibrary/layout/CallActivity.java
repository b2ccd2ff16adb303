package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

/**
 * The call screen. Started with "PhoneNumber"; an answered call also has "ExtraAnswered" true,
 * and a transfer "ExtraIsTransfer" and "ExtraCallRole" as RingingActivity received them.
 */
public class CallActivity extends Activity {
}
