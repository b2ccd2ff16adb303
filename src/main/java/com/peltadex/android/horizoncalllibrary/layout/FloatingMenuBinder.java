package com.peltadex.android.horizoncalllibrary.layout;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

/**
 * Joins a floating menu to the screen it floats over.
 */
public class FloatingMenuBinder {

    /** With animate, the menu fades in and out as it is shown and hidden. */
    static void bind(View parent, FloatingMenu menu, boolean animate) {
        ((ViewGroup) menu.getLayout().getParent()).setLayoutTransition(animate ? new LayoutTransition() : null);
    }
}
