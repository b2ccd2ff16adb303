/*
 * Exercises the contact screen against a stub server and a fake contacts provider. Setup creates
 * one contact with a photo, three numbers and an email, and another with a single mobile number
 * and no photo. It also seeds the server's online set, last-seen times and credit balance, and
 * clears the status Session holds for those numbers. open starts the screen and waits until its
 * status check ends. pick, rows and text read and click the rows of the screen's static adapter.
 * confirmLatestDialog and started catch the dialogs and activities the screen opens. The tests
 * cover row order and status, selection, favourite, calling, inviting, credit transfer, refresh,
 * editing, the floating menu and odd contact ids.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.HostContacts;
import com.peltadex.android.horizoncalllibrary.LocalServer;
import com.peltadex.android.horizoncalllibrary.Messages;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.ViewIds;
import com.peltadex.android.horizoncalllibrary.enums.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
public class ViewContactActivityTest {

    private ServerReplacement server;
    private HostContacts contacts;
    private long anna;
    private long ben;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        contacts = HostContacts.register();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        // The 8x8 PNG gives the first contact a photo, so the background image is shown for it and
        // hidden for the second contact, which has none.
        anna = contacts.addContact("Anna Berg", photo.toByteArray());
        contacts.add("phones", anna, Phone.TYPE_HOME, "+44 20 7946 0001");
        contacts.add("phones", anna, Phone.TYPE_WORK, "+44 20 7946 0002");
        contacts.add("phones", anna, Phone.TYPE_MOBILE, "+44 7700 900003");
        contacts.add("emails", anna, Email.TYPE_HOME, "anna@example.com");
        ben = contacts.addContact("Ben Cole", null);
        contacts.add("phones", ben, Phone.TYPE_MOBILE, "+44 7700 900004");
        // The work number was last seen five minutes ago but is not online, so its row shows
        // Offline.
        server.messaging.lastSeen.put("442079460002", System.currentTimeMillis() - 5 * 60000);
        server.messaging.online.add("447700900003");
        server.messaging.lastSeen.put("447700900004", System.currentTimeMillis() - 5 * 60000);
        // 1000 units let the transfer test expect 750 left after sending 2.50, which is 250 units.
        server.messaging.credits.put("4471001", 1000L);
        for (long id : new long[] { 442079460001L, 442079460002L, 447700900003L, 447700900004L }) {
            // Session is static, so status cached for these numbers by an earlier test is cleared;
            // each check then depends on this test's server data.
            Session.setStatusData(id, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about 5 s, idling the main looper so posted
        // results land. The assertion reports a timeout as a failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ViewContactActivity start(String id, String name) {
        return Robolectric.buildActivity(ViewContactActivity.class, new Intent()
                .putExtra("ARG_CONTACT_ID", id).putExtra("ARG_CONTACT_NAME", name)).setup().get();
    }

    /** Opens the contact and waits for its first status check. */
    public static ViewContactActivity open(long id, String name) throws InterruptedException {
        ViewContactActivity screen = start(String.valueOf(id), name);
        // The screen sets spinning while a status check runs, so waiting for false means the rows
        // and last-seen text are final.
        waitFor(() -> !screen.spinning);
        return screen;
    }

    /** Taps the list row that holds value. */
    public static void pick(ViewContactActivity screen, String value) {
        // The adapter is a static field of the screen class, so it holds the rows of the screen
        // opened last.
        for (int i = 0; i < ViewContactActivity.adapter.getCount(); i++) {
            if (ViewContactActivity.adapter.getItem(i).getValue().equals(value)) {
                // Clicks a freshly built row view, which works because getView binds the click
                // listener each time it makes a row.
                ViewContactActivity.adapter.getView(i, null, screen.numbersList).performClick();
            }
        }
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String confirmLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, such as starting the SMS or email activity,
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Each row as "type: state value". */
    private static List<String> rows(ViewContactActivity screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ViewContactActivity.adapter.getCount(); i++) {
            View row = ViewContactActivity.adapter.getView(i, null, screen.numbersList);
            // A row's text joins its type view, its colon view, a space and its checkbox text,
            // which carries the state and the value.
            rows.add(text(row, ViewIds.textViewType) + text(row, ViewIds.textViewTypeColon) + " "
                    + text(row, ViewIds.checkBoxUseNumber));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensContactWithOnlineNumbersFirstAndPhoto() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");

        assertEquals("Anna Berg", screen.nameView.getText().toString());
        // The online mobile number comes first, then the offline work number, then the home number
        // with no status, which is offered an invite. The email row comes last.
        assertEquals(List.of("Mobile: Online +447700900003", "Work: Offline +442079460002",
                "Home: Invite +442079460001", "Home: Email anna@example.com"), rows(screen));
        // One online number is enough to show just now as the last seen time.
        assertEquals("just now", screen.lastSeenView.getText().toString());
        assertEquals(View.VISIBLE, screen.contactBackgroundImage.getVisibility());
        assertEquals(View.VISIBLE, screen.statusLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.inviteLayout.getVisibility());
        // No number is selected yet, so the transfer option stays hidden.
        assertEquals(View.GONE, screen.transferCreditLayout.getVisibility());
        assertEquals("00442079460001", screen.socialStatusView.getText().toString());
        for (Cursor cursor : contacts.cursors) {
            // Every cursor the fake provider handed out must be closed once loading ends.
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void onlineNumberShowsNoTransferWhileTheFeatureIsOff() throws Exception {
        open(anna, "Anna Berg");
        // The feature flag is written to the settings preferences before the second open, so the
        // new screen reads it on start.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean(Feature.CreditTransfer.getKey(), false).commit();

        assertEquals(View.GONE, open(anna, "Anna Berg").transferCreditLayout.getVisibility());
    }

    @Test
    public void pickingANumberSelectsOnlyItAndShowsItsOptions() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");

        pick(screen, "+442079460001");
        assertEquals("+442079460001", ViewContactActivity.adapter.getSelectedNumber());
        assertEquals(View.VISIBLE, screen.inviteLayout.getVisibility());
        assertEquals(View.GONE, screen.transferCreditLayout.getVisibility());

        pick(screen, "+447700900003");
        assertEquals("+447700900003", ViewContactActivity.adapter.getSelectedNumber());
        // Index 2 is the home row in the online-first order; picking the mobile number clears that
        // row's selection, so only one number is selected.
        assertFalse(ViewContactActivity.adapter.getItem(2).isSelected());
        assertEquals(View.VISIBLE, screen.transferCreditLayout.getVisibility());
    }

    @Test
    public void favouriteWritesStarredAndChangesIcon() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");
        // The background colour is kept so the test can check that the icon changes once the
        // contact is starred.
        int unselected = ((GradientDrawable) screen.favouriteButton.getBackground()).getColor().getDefaultColor();

        screen.favouriteButton.performClick();

        // queryStarred reads the starred value back from the contacts provider, so this checks the
        // stored value and not just the icon.
        assertEquals(1, screen.queryStarred());
        assertTrue(unselected != ((GradientDrawable) screen.favouriteButton.getBackground()).getColor().getDefaultColor());
        screen.favouriteButton.performClick();
        assertEquals(0, screen.queryStarred());
    }

    @Test
    public void callNeedsASelectedNumberThenStartsTheCall() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");

        screen.callButton.performClick();
        assertEquals(Messages.noNumberSelected, ShadowToast.getTextOfLatestToast());
        // Without a selected number the screen only shows a toast and starts nothing.
        assertNull(started(screen));

        pick(screen, "+447700900003");
        screen.callButton.performClick();
        Intent call = started(screen);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+447700900003", call.getStringExtra("PhoneNumber"));
    }

    @Test
    public void invitesByTextOrEmailAsTheValueIs() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");

        pick(screen, "+442079460001");
        screen.inviteButton.performClick();
        // A number gets an SMS invite, and its text is shown first in a confirm dialog; confirming
        // opens an smsto intent with the same body.
        assertEquals(screen.getString(R.string.Text_SMSInvite, "+442079460001"), confirmLatestDialog());
        Intent sms = started(screen);
        assertEquals("smsto", sms.getData().getScheme());
        assertEquals("+442079460001", sms.getData().getSchemeSpecificPart());
        assertEquals(screen.getString(R.string.Text_SMSInvite, "+442079460001"), sms.getStringExtra("sms_body"));

        pick(screen, "anna@example.com");
        screen.inviteButton.performClick();
        // An email value gets the email invite text, built from this user's number and the
        // address.
        assertEquals(String.format(Messages.emailInviteText, "4471001", "anna@example.com"), confirmLatestDialog());
        assertEquals("anna@example.com", started(screen).getData().getSchemeSpecificPart());
    }

    @Test
    public void transfersCreditToTheSelectedNumber() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");
        pick(screen, "+447700900003");

        screen.transferCreditButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("2.50");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The transfer finishes asynchronously and ends with a toast, so the test waits for that
        // toast before reading the balances.
        waitFor(() -> String.format(Messages.creditTransferDone, "2.50", "+447700900003")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(750L, (long) server.messaging.credits.get("4471001"));
        assertEquals(250L, (long) server.messaging.credits.get("447700900003"));
        assertEquals(View.VISIBLE, screen.statusLayout.getVisibility());
    }

    @Test
    public void refreshSpinsWhileTheStatusIsCheckedAgain() throws Exception {
        ViewContactActivity screen = open(ben, "Ben Cole");
        // The second contact's number was last seen five minutes ago in setup and is not online.
        assertEquals("5 minutes ago", screen.lastSeenView.getText().toString());
        assertEquals(View.GONE, screen.contactBackgroundImage.getVisibility());
        // The number goes online only after the first check, so just the refresh can report it.
        server.messaging.online.add("447700900004");

        screen.refreshStatusButton.performClick();
        // While the check runs, the button carries a rotate animation of the screen's
        // rotateDuration.
        assertEquals(screen.rotateDuration, screen.refreshStatusButton.getAnimation().getDuration());

        waitFor(() -> !screen.spinning);
        // When the check ends, the animation is removed.
        assertNull(screen.refreshStatusButton.getAnimation());
        assertEquals("just now", screen.lastSeenView.getText().toString());
        assertEquals(List.of("Mobile: Online +447700900004"), rows(screen));
    }

    @Test
    public void serverDownStillEndsTheCheck() throws Exception {
        // With the server down, the check must still end; the rows fall back to Invite and last
        // seen shows the unavailable text.
        server.stop();

        ViewContactActivity screen = open(ben, "Ben Cole");

        assertNull(screen.refreshStatusButton.getAnimation());
        assertEquals(Messages.lastSeenUnavailable, screen.lastSeenView.getText().toString());
        assertEquals(List.of("Mobile: Invite +447700900004"), rows(screen));
    }

    @Test
    public void editOpensTheEditorAndRefreshesMetaDataOnReturn() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");
        server.messaging.online.add("447700900004");

        screen.editButton.performClick();
        // Peeking leaves the request queued, so the next call can still take it and read its
        // request code.
        Intent edit = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("content://com.android.contacts/contacts/" + anna, edit.getDataString());
        assertEquals(20001, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // The new online state is not fetched yet, because status is re-read only when the editor
        // returns.
        assertFalse(Session.isOnline("+447700900004"));

        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, null);
        // Returning with RESULT_OK triggers the refresh, which then records the number as online
        // in Session.
        waitFor(() -> Session.isOnline("+447700900004"));
    }

    @Test
    public void floatingMenuTogglesAndItsItemsActOnTheSelectedNumber() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");
        View content = screen.findViewById(android.R.id.content);
        // A click on the content view toggles the static floating menu, so two clicks show it and
        // hide it again.
        content.performClick();
        assertEquals(View.VISIBLE, ViewContactActivity.floatingMenuLayout.getVisibility());
        content.performClick();
        assertEquals(View.GONE, ViewContactActivity.floatingMenuLayout.getVisibility());
        pick(screen, "+447700900003");

        content.performClick();
        ViewContactActivity.floatingMenu.getFirstItem().performClick();
        Intent message = started(screen);
        assertEquals(MessagesActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("+447700900003", message.getStringExtra("PhoneNumber"));
        // Choosing a menu item also hides the menu.
        assertEquals(View.GONE, ViewContactActivity.floatingMenuLayout.getVisibility());
        ViewContactActivity.floatingMenu.getFifthItem().performClick();
        assertEquals(CallActivity.class.getName(), started(screen).getComponent().getClassName());
        // The sixth item is hidden for this contact.
        assertEquals(View.GONE, ViewContactActivity.floatingMenu.getSixthItem().getVisibility());
    }

    /** Taps item; returns the action of what the conversation it opens asks of the host, "" for nothing. */
    private static String hostAsked(ViewContactActivity screen, View item) {
        item.performClick();
        Intent open = started(screen);
        assertEquals("+447700900003", open.getStringExtra("PhoneNumber"));
        // The conversation is built from the started intent; any activity it starts at once is its
        // request to the host.
        Intent asked = started(Robolectric.buildActivity(MessagesActivity.class, open).setup().get());
        return asked == null ? "" : asked.getAction();
    }

    @Test
    public void menuItemsEachDoTheirOwnJobOnThePickedNumber() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");
        FloatingMenu menu = ViewContactActivity.floatingMenu;
        // With no number selected, none of these items starts anything.
        for (View item : new View[] { menu.getFirstItem(), menu.getSecondItem(), menu.getThirdItem(),
                menu.getFourthItem(), menu.getEighthItem() }) {
            item.performClick();
        }
        assertNull(started(screen));
        pick(screen, "+447700900003");

        menu.getSecondItem().performClick();
        Intent sms = started(screen);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+447700900003", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());
        // The first item opens a plain conversation that asks the host for nothing.
        assertEquals("", hostAsked(screen, menu.getFirstItem()));
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, hostAsked(screen, menu.getThirdItem()));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, hostAsked(screen, menu.getFourthItem()));
        assertEquals(Intent.ACTION_GET_CONTENT, hostAsked(screen, menu.getEighthItem()));
        menu.getFifthItem().performClick();
        // The fifth item starts a call with ExtraVideo set.
        assertTrue(started(screen).getBooleanExtra("ExtraVideo", false));
    }

    @Test
    public void systemContactWithOneValueOpensItsConversationAndCloses() {
        // The main screen is built first, so the screen's request to open a conversation can be
        // read from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long service = contacts.addContact("Customer Service", null);

        ViewContactActivity screen = start(String.valueOf(service), "Customer Service");

        // This contact has no rows of its own; the screen opens a conversation instead and
        // finishes at once.
        assertTrue(screen.isFinishing());
        assertEquals("00448000000001", started(main).getStringExtra("PhoneNumber"));
    }

    @Test
    public void backClosesAndNameOpensTheDeviceContact() throws Exception {
        ViewContactActivity screen = open(anna, "Anna Berg");

        screen.nameView.performClick();
        Intent view = started(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.contacts/contacts/" + anna, view.getDataString());
        screen.backButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contactIdThatIsNoNumberShowsOnlyTheName() {
        // An id that is not a number skips the provider lookup, so the screen shows only the name
        // and no list adapter.
        ViewContactActivity screen = start("abc", "Nobody");

        assertEquals("Nobody", screen.nameView.getText().toString());
        assertNull(screen.numbersList.getAdapter());
        screen.favouriteButton.performClick();
        // The favourite button must do nothing for such an id and must not close the screen.
        assertFalse(screen.isFinishing());
    }
}
