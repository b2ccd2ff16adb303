/*
 * Boots the launcher activity against the local server replacement, prints every visible non-empty
 * text in its view tree, then stops the server.
 */
package com.peltadex.android.horizoncalllibrary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerReplacement;

/**
 * Starts the app in Robolectric, its host here: the server replacement runs, settings point at it
 * and the launcher screen opens; then it prints what the screen shows. Run by the README command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServerReplacement server = LocalServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows ==");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, because the
        // recursion below is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses are printed too, under their own class names.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the lines follow the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
