/*
 * Shows the dial pad's number in a plain TextView and keeps a static reference to the fragment
 * whose view exists. resetDialpad uses that reference to clear the number from any thread by
 * posting to the main looper.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The dial pad's number display.
 */
public class DialpadFragment extends Fragment {

    /**
     * Points at the newest created view, and onDestroyView clears it only if no newer fragment has
     * replaced it.
     */
    private static volatile DialpadFragment shown;
    private TextView number;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        number = new TextView(getActivity());
        shown = this;
        return number;
    }

    @Override
    public void onDestroyView() {
        if (shown == this) {
            shown = null;
        }
        super.onDestroyView();
    }

    /** Clears the number typed on the dial pad; callable from any thread. */
    public static void resetDialpad() {
        new Handler(Looper.getMainLooper()).post(() -> {
            DialpadFragment fragment = shown;
            // Nothing is cleared when no dial pad is on screen at the moment the post runs.
            if (fragment != null && fragment.number != null) {
                fragment.number.setText("");
            }
        });
    }
}
