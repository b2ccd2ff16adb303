package com.peltadex.android.horizoncalllibrary;

/**
 * The settings store under the name the call engine uses.
 */
public class Settings extends AppSettings {
}
