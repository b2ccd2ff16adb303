/*
 * Wraps a menu layout of nine item views, each found once by id at construction in the order of
 * ITEM_IDS, so that index i of that array, visibility flag i and the i-th getter all name the same
 * item. The menu's layout is shown, hidden or toggled as a whole, while setItemVisibility shows or
 * hides single items inside it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.peltadex.android.horizoncalllibrary.ViewIds;

/**
 * A screen's floating menu of nine items: message, SMS, voicemail, camera, video, gallery,
 * location, send file and add.
 */
public class FloatingMenu {

    /**
     * Menu order: the position in this array is the index used by items, by setItemVisibility and
     * by the getters.
     */
    private static final int[] ITEM_IDS = { ViewIds.buttonOptionMessage, ViewIds.buttonOptionSMS,
            ViewIds.buttonOptionVoicemail, ViewIds.buttonOptionCamera, ViewIds.buttonOptionVideo,
            ViewIds.buttonOptionGallery, ViewIds.buttonOptionLocation, ViewIds.buttonOptionSendFile,
            ViewIds.buttonOptionAdd };

    private final LinearLayout layout;
    private final View[] items = new View[ITEM_IDS.length];

    /** The items are looked up in menuLayout. */
    public FloatingMenu(Activity activity, View parent, LinearLayout menuLayout) {
        layout = menuLayout;
        for (int i = 0; i < items.length; i++) {
            items[i] = menuLayout.findViewById(ITEM_IDS[i]);
        }
    }

    /** Shows or hides each of the nine items, in menu order. */
    public void setItemVisibility(boolean... visible) {
        for (int i = 0; i < items.length; i++) {
            // visible needs at least nine values, since fewer throws
            // ArrayIndexOutOfBoundsException, and any extra values are ignored. GONE rather than
            // INVISIBLE means a hidden item takes no space.
            items[i].setVisibility(visible[i] ? View.VISIBLE : View.GONE);
        }
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public void toggle() {
        // Anything but VISIBLE counts as hidden: INVISIBLE or GONE becomes VISIBLE, and VISIBLE
        // becomes GONE.
        layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void hide() {
        layout.setVisibility(View.GONE);
    }

    public View getFirstItem() {
        return items[0];
    }

    public View getSecondItem() {
        return items[1];
    }

    public View getThirdItem() {
        return items[2];
    }

    public View getFourthItem() {
        return items[3];
    }

    public View getFifthItem() {
        return items[4];
    }

    public View getSixthItem() {
        return items[5];
    }

    public View getSeventhItem() {
        return items[6];
    }

    public View getEighthItem() {
        return items[7];
    }
}
