package com.peltadex.android.horizoncalllibrary;

/**
 * Texts the app shows that do not come from resources.
 */
public class Messages {
}
