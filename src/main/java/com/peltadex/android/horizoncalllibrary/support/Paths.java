package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public class Paths {

    /** Call recordings, each call in its own folder; ends with a separator. */
    public static String recordingDirectory =
            new File(Session.getContext().getFilesDir(), "Recordings").getPath() + File.separator;
}
