/*
 * Looks numbers up in a static map from number to display name. Both lookups normalise the number
 * with Session first, so the entries must be keyed by the normalised form.
 */
package com.peltadex.android.horizoncalllibrary.directory;

import com.peltadex.android.horizoncalllibrary.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Numbers the app's directory manages (such as services), with the names they show.
 */
public class ManagedNumbers {

    /** Filled by the app's directory, which this tree does not hold. */
    private static final Map<String, String> names = new ConcurrentHashMap<>();

    public static boolean isManaged(String number) {
        // Any two forms of a number that Session.normaliseNumber folds together match the same
        // entry.
        return names.containsKey(Session.normaliseNumber(number));
    }

    /** The managed number's name, or null. */
    public static String getName(String number) {
        return names.get(Session.normaliseNumber(number));
    }
}
