package com.peltadex.android.horizoncalllibrary;

/**
 * The string tests under the name the call engine uses.
 */
public class TextUtil extends StringHelper {
}
