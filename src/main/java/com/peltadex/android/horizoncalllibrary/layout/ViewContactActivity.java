/*
 * Displays one address-book contact and the actions that can be taken on it. On each resume it
 * takes the contact id and name from the launching intent's extras and reads the starred flag,
 * phone numbers and, if the e-mail feature is enabled, e-mail addresses from the contacts
 * provider. It then picks an avatar and fills a NumberListAdapter with ContactEntry rows, moving
 * online numbers to the top. Listener objects wired in onCreate call back into the protected
 * helpers here to act on the row the adapter reports as selected. Several views, the adapter, the
 * contact id and name and the colours are static, so every instance shares them, and `current`
 * points at the last instance created. A system contact is resolved from a resource string, and
 * when that yields a single entry the activity opens a conversation or starts a call and finishes
 * at once.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.Messages;
import com.peltadex.android.horizoncalllibrary.NumberValidator;
import com.peltadex.android.horizoncalllibrary.Permission;
import com.peltadex.android.horizoncalllibrary.Permissions;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.ViewIds;
import com.peltadex.android.horizoncalllibrary.common.util.AppSettings;
import com.peltadex.android.horizoncalllibrary.common.util.NumberHelper;
import com.peltadex.android.horizoncalllibrary.dialogs.EmailInviteDialog;
import com.peltadex.android.horizoncalllibrary.dialogs.SmsInviteDialog;
import com.peltadex.android.horizoncalllibrary.enums.Feature;
import com.peltadex.android.horizoncalllibrary.support.ConversationType;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.StatusData;
import com.peltadex.android.horizoncalllibrary.tasks.CallMetaDataTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen for a single contact; its layout and listeners are set up in onCreate, and its data is
 * reloaded in onResume.
 */
public class ViewContactActivity extends BaseActivity {

	protected LinearLayout refreshStatusLayout;
	protected RelativeLayout statusCheckLayout;
	protected ImageView contactImage;
	protected ImageView contactBackgroundImage;
	protected RelativeLayout contactViewLayout;
	/**
	 * Static, so this view stays shared by every instance until the next onCreate rebinds it.
	 */
	protected static LinearLayout floatingMenuLayout;
	protected ListView numbersList;
	protected static Button inviteButton;
	protected static Button transferCreditButton;
	protected TextView nameView;
	protected TextView socialStatusView;
	protected TextView lastSeenView;
	protected TextView lastSeenLabelView;
	protected LinearLayout statusLayout;
	protected Button backButton;
	protected Button callButton;
	protected Button editButton;
	protected Button favouriteButton;
	protected Button refreshStatusButton;
	/**
	 * Mirrors the provider's STARRED value; 0 means not starred, and any other value shows the
	 * selected icon.
	 */
	protected int favourite;
	protected static LinearLayout inviteLayout;
	protected static LinearLayout transferCreditLayout;
	protected static FloatingMenu floatingMenu;
	protected static int lightGreyTextColor;
	protected static int blackColor;
	protected static int statusGreenColor;
	protected static int statusPurpleColor;
	protected static int horizonUserColor;
	protected static int highlightColor;
	protected static int contactOverlayColor;
	protected static NumberListAdapter adapter;
	protected String onlineText;
	protected String offlineText;
	protected String inviteText;
	protected String smsInviteText;
	protected String emailText;

	static {
		// Assigns the inherited static activityCode when the class is first loaded.
		activityCode = "Q";
	}

	/**
	 * Static, so it survives across instances; onResume only overwrites it when the intent carries
	 * extras.
	 */
	protected static String contactId = null;
	protected static String contactName = null;
	protected static String userStatus = null;
	/**
	 * Raw list of ContactEntry objects, rebuilt on every successful onResume, and also appended to
	 * by the system-contact, phone and e-mail steps.
	 */
	protected ArrayList contactEntries = null;
	/**
	 * One slot per phone row; a slot is filled only when that number normalises to a long, so
	 * successful ids are packed at the front.
	 */
	protected Long[] phoneIds = null;
	/**
	 * Set in onCreate to the newest instance.
	 */
	static ViewContactActivity current;
	/**
	 * Sized to phoneIds in onResume.
	 */
	boolean[] numberChecked = null;

	protected String selectedNumber = null;

	protected boolean isSystemContact = false;

	private static Bitmap defaultAvatar;
	static final String TAG = ViewContactActivity.class.getName();

	protected float startDegrees = 0.0f;
	/**
	 * Five full turns, 360 * 5 = 1800 degrees.
	 */
	protected float endDegrees = 360 * 5;
	protected long rotateDuration = 1000;
	/**
	 * Pivots at 0.5f of the view's own width and height, so the button spins about its centre.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(
			startDegrees, endDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
	protected boolean spinning = true;

	/**
	 * Bound to the main looper, so its messages are handled on the UI thread.
	 */
	public static final Handler uiHandler = new UiHandler(Looper.getMainLooper());

	/**
	 * On API 19 or later, returns a new bitmap of the same size and config, blurred by the
	 * RenderScript intrinsic at radius 1, and returns null for null input. Below 19 it returns the
	 * input unchanged, so callers get the sharp picture as the background.
	 */
	@SuppressLint("NewApi")
	private Bitmap blurBitmap(Bitmap bitmap) {

		if (Build.VERSION.SDK_INT >= 19) {
			if (bitmap == null) {
				return null;
			}

			// Let's create an empty bitmap with the same size of the bitmap we
			// want to blur
			Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), bitmap.getConfig());

			// Instantiate a new Renderscript
			RenderScript rs = RenderScript.create(ViewContactActivity.this);

			// Create an Intrinsic Blur Script using the Renderscript
			ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs,
					Element.U8_4(rs));

			// Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
			Allocation allIn = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
			// Backed by outBitmap; forEach writes into this allocation and copyTo then moves the
			// pixels back into the bitmap.
			Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);

			// Set the radius of the blur
			blurScript.setRadius(1f);

			// Perform the Renderscript
			blurScript.setInput(allIn);
			blurScript.forEach(allOut);

			// Copy the final bitmap created by the out Allocation to the
			// outBitmap
			allOut.copyTo(outBitmap);

			// After finishing everything, we destroy the Renderscript.
			rs.destroy();

			return outBitmap;

		}
		return bitmap;
	}

	/**
	 * Binds the views, reads colours and strings, and attaches every click listener. onResume
	 * depends on the views bound here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.viewcontact);
		if (this.getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// These colours are static, so each creation rewrites the shared values from the current
		// resources.
		lightGreyTextColor = this.getResources()
				.getColor(R.color.LightGreyText);
		blackColor = this.getResources().getColor(R.color.Black);
		statusGreenColor = this.getResources().getColor(R.color.StatusGreen);
		statusPurpleColor = this.getResources().getColor(R.color.StatusPurple);
		horizonUserColor = this.getResources().getColor(
				R.color.ContactViewHorizonUser);
		highlightColor = this.getResources().getColor(
				R.color.ContactViewHighlight);
		contactOverlayColor = this.getResources().getColor(
				R.color.ContactOverlayColor);
		onlineText = this.getResources().getString(R.string.Text_Online);
		offlineText = this.getResources().getString(R.string.Text_Offline);
		inviteText = this.getResources().getString(R.string.Text_Invite);
		smsInviteText = this.getResources().getString(R.string.Text_SMSInvite);
		emailText = this.getResources().getString(R.string.Text_Email);

		statusCheckLayout = (RelativeLayout) findViewById(ViewIds.relativeLayoutButtonCheckStatus);
		refreshStatusLayout = (LinearLayout) findViewById(ViewIds.linearLayoutRefreshStatus);
		refreshStatusButton = (Button) findViewById(ViewIds.buttonRefreshStatus);
		// Started at creation, so the refresh button spins before any status check has been asked
		// for.
		refreshStatusButton.startAnimation(rotateAnimation);
		backButton = (Button) findViewById(ViewIds.buttonBack);
		callButton = (Button) findViewById(ViewIds.buttonCall);
		editButton = (Button) findViewById(ViewIds.buttonEdit);
		favouriteButton = (Button) findViewById(ViewIds.buttonFavourite);
		nameView = (TextView) findViewById(ViewIds.textViewName);
		socialStatusView = (TextView) findViewById(ViewIds.textViewUserSocialStatus);
		lastSeenView = (TextView) findViewById(ViewIds.textViewLastSeen);
		lastSeenLabelView = (TextView) findViewById(ViewIds.textViewLastSeenLabel);
		statusLayout = (LinearLayout) findViewById(ViewIds.linearLayoutStatus);
		numbersList = (ListView) findViewById(ViewIds.listViewNumbers);
		// Built once and cached in a static, so later instances reuse the same avatar bitmap.
		if (defaultAvatar == null) {
			defaultAvatar = Session.toAvatar(BitmapFactory
							.decodeResource(this.getResources(),
									R.drawable.default_avatar));
		}

		contactViewLayout = (RelativeLayout) findViewById(ViewIds.relativeLayoutViewContact);

		contactImage = (ImageView) findViewById(ViewIds.imageViewContact);
		contactBackgroundImage = (ImageView) findViewById(ViewIds.imageViewContactBackground);

		contactImage.setImageBitmap(defaultAvatar);
		floatingMenuLayout = (LinearLayout) findViewById(ViewIds.linearLayoutFloatingMenu);
		View parent = findViewById(android.R.id.content);
		floatingMenu = new FloatingMenu(this, parent, floatingMenuLayout);
		floatingMenu.setItemVisibility(true, true, true, true, true, false, false, true, false);
		// The menu starts hidden; the toggle listener attached to the content view below shows and
		// hides it.
		floatingMenuLayout.setVisibility(View.GONE);
		inviteLayout = (LinearLayout) findViewById(ViewIds.linearLayoutInvite);
		transferCreditLayout = (LinearLayout) findViewById(ViewIds.linearLayoutTransferCredit);
		transferCreditButton = (Button) findViewById(ViewIds.buttonTransferCredit);
		inviteButton = (Button) findViewById(ViewIds.buttonInvite);

		// The transfer row is hidden when the global flag is off, the feature key is disabled, or
		// the session has blocked transfers. showContactOptions and onResume can make it visible
		// again.
		if (!AppSettings.creditTransferEnabled
				|| !AppSettings.isFeatureEnabled(Feature.CreditTransfer
						.getKey()) || Session.creditTransferBlocked)
			transferCreditLayout.setVisibility(View.GONE);

		OnClickListener returnClick = new BackClickListener(this);
		backButton.setOnClickListener(returnClick);

		OnClickListener showDeviceContactClick = new NameClickListener(this);
		nameView.setOnClickListener(showDeviceContactClick);

		// Each menu item gets its own listener class; all but the seventh receive the activity
		// twice.
		floatingMenu.getFirstItem().setOnClickListener(
				new FirstMenuItemClickListener(this, this));
		floatingMenu.getSecondItem().setOnClickListener(
				new SecondMenuItemClickListener(this, this));
		floatingMenu.getThirdItem().setOnClickListener(
				new ThirdMenuItemClickListener(this, this));
		floatingMenu.getFourthItem().setOnClickListener(
				new FourthMenuItemClickListener(this, this));
		floatingMenu.getFifthItem().setOnClickListener(
				new FifthMenuItemClickListener(this, this));
		floatingMenu.getSixthItem().setOnClickListener(
				new SixthMenuItemClickListener(this, this));
		floatingMenu.getSeventhItem().setOnClickListener(
				new SeventhMenuItemClickListener(this));
		floatingMenu
				.getEighthItem()
				.setOnClickListener(
						new EighthMenuItemClickListener(
								this, this));

		transferCreditButton.setOnClickListener(new TransferCreditClickListener(this, this));
		
		inviteButton.setOnClickListener(new InviteClickListener(
				this, this));

		// Invites need the InvitesAllowed permission; without it the invite row starts hidden.
		if (!Permissions.isAllowed(Permission.InvitesAllowed)) {
			inviteLayout.setVisibility(View.GONE);
		}

		OnClickListener toggleFloatingMenuClick = new ToggleFloatingMenuClickListener(this);
		parent.setOnClickListener(toggleFloatingMenuClick);

		OnClickListener checkStatusClick = new CheckStatusClickListener(this);
		statusCheckLayout.setOnClickListener(checkStatusClick);

		OnClickListener refreshStatusClick = new RefreshStatusClickListener(this);
		refreshStatusButton.setOnClickListener(refreshStatusClick);

		OnClickListener toggleFavouriteClick = new FavouriteClickListener(this);
		favouriteButton.setOnClickListener(toggleFavouriteClick);

		callButton.setOnClickListener(new CallClickListener(
				this, this));

		editButton.setOnClickListener(new EditClickListener(this));

		FloatingMenuBinder.bind(parent, floatingMenu,
				true);

	}

	/**
	 * Returns the STARRED column, which is index 1 of the projection, for the contact with this
	 * _id in a visible group. It returns 0 when contactId is null, the cursor is null, or no row
	 * matches. The finally block closes the cursor even when the value is returned from inside the
	 * try.
	 */
	protected int queryStarred() {
		if (contactId == null) {
			return 0;
		}
		// The contact id is bound as a selection argument; only the visible-group test is written
		// literally.
		final String query = "in_visible_group=" + "'1'" + " AND " + "_id=?";

		final String[] projection = new String[] { Contacts._ID,
				Contacts.STARRED };
		final Cursor cursor = getContentResolver().query(
				Contacts.CONTENT_URI, projection, query,
				new String[] { contactId }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getInt(1);
				}
			} finally {
				cursor.close();
			}
		}
		return 0;
	}

	protected void updateFavouriteIcon() {
		if (favourite == 0) {
			favouriteButton
					.setBackgroundResource(R.drawable.favourite_unselected);
		} else {
			favouriteButton
					.setBackgroundResource(R.drawable.favourite_selected);
		}
	}

	/**
	 * Flips favourite between 0 and 1 and redraws the icon before writing STARRED to the provider,
	 * so the icon changes even if the update affects no row. Long.parseLong throws if contactId is
	 * null or not numeric. Example: favourite 0 becomes 1, and 1 is written to STARRED.
	 */
	protected void toggleFavourite() {
		final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				Long.parseLong(contactId));
		final ContentValues values = new ContentValues();
		favourite = favourite == 0 ? 1 : 0;
		updateFavouriteIcon();
		values.put(Contacts.STARRED, favourite);
		getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Returns the adapter's selected value, or an empty string after a toast when there is no
	 * adapter, the list is empty, or nothing is selected. Callers therefore get "" and never null.
	 */
	protected String getSelectedNumber() {
		String selectedItem = null;
		if (adapter != null && numbersList != null && numbersList.getCount() > 0)
			selectedItem = adapter.getSelectedNumber();

		if (selectedItem == null) {
			Toast.makeText(ViewContactActivity.this, Messages.noNumberSelected,
					Toast.LENGTH_LONG).show();
			selectedItem = "";

		}

		return selectedItem;
	}

	/**
	 * Update the lastSeenView with a suitable string for the stored status
	 * date of the given numbers.
	 * 
	 * @param numbers
	 */
	protected void setLastSeen(String[] numbers) {
		// Turns the stored last-seen time into the "yyyy-MM-dd HH-mm-ss" pattern, which uses
		// hyphens in the time as well, and passes it to DateFormatter.formatRelative. With no
		// status data or no last-seen value it shows the unavailable message. A ParseException is
		// logged and leaves the view unchanged.
		final StatusData statusData = Session.getStatusData(numbers);
		if (statusData == null || statusData.getLastSeen() == null) {
			setLastSeenText(Messages.lastSeenUnavailable);
			return;
		}

		String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss",
				Locale.getDefault()).format(statusData.getLastSeen().getTime());
		String result;
		try {
			result = DateFormatter.formatRelative(formattedDate);
		} catch (ParseException e) {
			Session.logError(TAG, "Stored date was invalid", e);
			return;

		}
		setLastSeenText(result);

	}

	/**
	 * Updates the lastSeenView with the supplied text. The unavailable
	 * placeholder does not replace a value that is already shown.
	 * 
	 * @param text
	 *            new text for status
	 */
	protected void setLastSeenText(String text) {
		// Writes the text when the view currently shows the placeholder or the new text is a real
		// value. A shown time is therefore never replaced by the placeholder, and an initially
		// empty view also keeps its text when given the placeholder.
		final boolean update = lastSeenView.getText().equals(Messages.lastSeenUnavailable)
				|| !text.equals(Messages.lastSeenUnavailable);
		if (update) {
			lastSeenView.setText(text);
		}
	}

	protected boolean hasStatusFlag(String[] numbers) {
		// True only when status data exists, has a last-seen value, and its status equals 1.
		final StatusData statusData = Session.getStatusData(numbers);
		if (statusData == null || statusData.getLastSeen() == null)
			return false;

		if (statusData.getStatus() == 1)
			return true;

		return false;
	}

	protected void showSmsInviteDialog(final String confirmedNumber) {

		// smsInviteText is a format string; the confirmed number is substituted into it, and the
		// dialog has an empty title.
		final SmsInviteDialog dialog = new SmsInviteDialog(this, "",
				String.format(smsInviteText, confirmedNumber), confirmedNumber);
		dialog.setCloseable(true);
		dialog.display();
	}

	protected void showEmailInviteDialog(final String confirmedEmail) {
		// The e-mail invite text is formatted with the account name first and the recipient
		// address second.
		final EmailInviteDialog dialog = new EmailInviteDialog(this, "", String.format(
				Messages.emailInviteText,
				AppSettings.getAccountName(),
				confirmedEmail), confirmedEmail);
		dialog.setCloseable(true);
		dialog.display();
	}

	/**
	 * Dispatches to the two hooks below, which do nothing here and are meant for subclasses to
	 * override.
	 */
	protected void onStatusUpdated(boolean status) {
		if (status)
			onStatusShown();
		else
			onStatusHidden();
	}

	protected void onStatusHidden() {

	}

	protected void onStatusShown() {

	}

	protected void updateCreditTransferVisibility() {
		// Three cases. If transfer is active and the feature is enabled, the status row is swapped
		// for the transfer row. Otherwise, if the session is blocked, only the transfer row is
		// hidden. Otherwise the status row is shown and the transfer row keeps its current
		// visibility.
		if (Session.creditTransferActive
				&& AppSettings
						.isFeatureEnabled(Feature.CreditTransfer.getKey())) {
			statusLayout.setVisibility(View.GONE);
			transferCreditLayout.setVisibility(View.VISIBLE);
		} else if (Session.creditTransferBlocked) {
			transferCreditLayout.setVisibility(View.GONE);
		} else
			statusLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Records the chosen number and always hides the transfer row. The invite row appears only
	 * with permission and when this is not a system contact.
	 */
	protected void showInviteOptions(String selectedNumber) {
		this.selectedNumber = selectedNumber;
		transferCreditLayout.setVisibility(View.GONE);
		if (Permissions.isAllowed(Permission.InvitesAllowed)
				&& !isSystemContact) {
			inviteLayout.setVisibility(View.VISIBLE);
		} else {
			inviteLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Records the chosen number. The transfer row needs the global flag, the feature key, an
	 * unblocked session and a non-system contact. The invite row is only ever hidden here, never
	 * shown.
	 */
	protected void showContactOptions(String selectedNumber) {
		this.selectedNumber = selectedNumber;
		boolean allowTransfer = AppSettings
				.isFeatureEnabled(Feature.CreditTransfer.getKey());
		if (AppSettings.creditTransferEnabled
				&& allowTransfer && !Session.creditTransferBlocked && !isSystemContact) {
			transferCreditLayout.setVisibility(View.VISIBLE);
		} else {
			transferCreditLayout.setVisibility(View.GONE);
		}
		if (!Permissions.isAllowed(Permission.InvitesAllowed)) {
			inviteLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Swaps each online entry into the next front slot; online entries keep their order, but
	 * offline ones may not. Example: [A off, B on, C off, D on] becomes [B, A, C, D] at B, then
	 * [B, D, C, A] at D. It then replaces the static adapter with a new one over the same list.
	 */
	protected void refreshNumbersList() {
		if (contactEntries != null) {
			// Move online numbers to the top of the list
			int first = 0;
			for (int count = 0; count < contactEntries.size(); count++) {
				if (Session.isOnline(((ContactEntry) contactEntries.get(count)).getValue())) {
					ContactEntry temp = (ContactEntry) contactEntries
							.get(count);
					contactEntries.set(count, contactEntries.get(first));
					contactEntries.set(first, temp);
					first++;
				}
			}

			adapter = new NumberListAdapter(this, ViewContactActivity.this,
					R.layout.viewcontact, contactEntries);
			numbersList.setAdapter(adapter);
		}
	}

	/**
	 * Expects contactEntries to have been built by onResume; null slots are skipped.
	 */
	public void clearSelections() {
		for (ContactEntry data : (ArrayList<ContactEntry>) contactEntries) {
			if (data != null)
				data.setSelected(false);
		}

	}

	/**
	 * Stops at the first entry whose value Session reports online. Called from onResume before
	 * e-mail rows are added, so only phone and system entries are tested there.
	 */
	protected boolean hasOnlineNumber() {

		for (ContactEntry data : (ArrayList<ContactEntry>) contactEntries) {
			if (Session.isOnline(data.getValue()))
				return true;
		}
		return false;
	}

	/**
	 * Reloads everything for the current contact; the steps below run in this order on every
	 * resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		final Intent intent = this.getIntent();
		final Bundle bundle = intent.getExtras();
		// Extras replace the static id and name; with no extras, the values from the previous
		// contact are reused.
		if (bundle != null) {
			final String cID = bundle.getString("ARG_CONTACT_ID");
			final String cName = bundle
					.getString("ARG_CONTACT_NAME");
			contactId = cID;
			contactName = cName;
		}

		favourite = queryStarred();
		updateFavouriteIcon();
		nameView.setText(contactName);
		socialStatusView.setText("This is the social Status");

		// With no user status, the social-status line shows the SIP username for the contact id.
		if (userStatus == null) {
			String sipUsername = Session.getSipUsername(contactId);
			socialStatusView.setText(sipUsername);
		}

		// A missing or non-numeric id ends the resume here, after only the name and favourite icon
		// were updated.
		long id = 0;
		try {
			id = Long.parseLong(contactId);
		} catch (NumberFormatException e) {
			Session.logError(TAG, "Invalid ContactID", e);
			return;
		}

		boolean foundImage = false;
		contactEntries = new ArrayList();

		isSystemContact = Session.isSystemContact(Long
				.parseLong(contactId));

		// System contacts get a fixed avatar, a special online label, and a hidden last-seen
		// value.
		if (isSystemContact) {
			Bitmap bmp = Session.toAvatar(BitmapFactory
					.decodeResource(this.getResources(),
							R.drawable.customer_service_avatar));

			contactImage.setImageBitmap(bmp);
			contactBackgroundImage.setImageBitmap(bmp);

			lastSeenLabelView.setText(getString(R.string.System_Contact_Online_String));
			lastSeenView.setVisibility(View.INVISIBLE);
			foundImage = true;

			// Entries are "name:value1:value2:value3" separated by ';'
			String sysContactsResources = MainActivity.instance.getResources().getString(R.string.System_Contacts);
			String sysContactArray[] = sysContactsResources.split(";");
			for (String entry : sysContactArray) {
				// Fields 1 to 3 become entries of type "1", "2" and "3"; empty fields are skipped.
				// Example: "Name:a::c" gives ["Name", "a", "", "c"], adding type 1 "a" and type 3
				// "c". split drops trailing empty fields, so "Name:a" has length 2.
				String contactInfo[] = entry.split(":");

				if (contactInfo.length > 0
						&& contactInfo[0] != null
						&& !contactInfo[0].isEmpty()) {
					if (contactInfo[0].equals(contactName)) {
						if (contactInfo.length > 1 && contactInfo[1] != null
								&& !contactInfo[1].isEmpty()) {
							contactEntries.add(new ContactEntry(
									this, String.valueOf(1), contactInfo[1]));
						}
						if (contactInfo.length > 2 && contactInfo[2] != null
								&& !contactInfo[2].isEmpty()) {
							contactEntries.add(new ContactEntry(
									this, String.valueOf(2), contactInfo[2]));
						}
						if (contactInfo.length > 3 && contactInfo[3] != null
								&& !contactInfo[3].isEmpty()) {
							contactEntries.add(new ContactEntry(
									this, String.valueOf(3), contactInfo[3]));
						}

					}
					// Checked after every resource entry, matching or not. As soon as the list
					// holds exactly one entry, type 1 or 3 opens a message conversation and type 2
					// starts a call, and then the activity finishes and returns before any phone
					// lookup.
					if (contactEntries.size() == 1) {
						switch (Integer
								.valueOf(((ContactEntry) contactEntries
										.get(0)).getType())) {
						case 1:
							String mobileString = ((ContactEntry) contactEntries
									.get(0)).getValue();
							MainActivity.openConversation(MainActivity.instance,
									mobileString,
									ConversationType.MESSAGE, null, null);
							finish();
							return;
						case 2:
							String mainString = ((ContactEntry) contactEntries
									.get(0)).getValue();
							MainActivity.startCall(ViewContactActivity.this,
									mainString, false);
							finish();
							return;
						case 3:
							String homeString = ((ContactEntry) contactEntries
									.get(0)).getValue();
							MainActivity.openConversation(MainActivity.instance,
									homeString,
									ConversationType.MESSAGE, null, null);
							finish();
							return;
						}
					}
				}
			}

		}

		// All columns of every phone row belonging to this contact id.
		final Cursor phones = getContentResolver().query(Phone.CONTENT_URI,
				null,
				Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null);
		int phoneCount = phones == null ? 0 : phones.getCount();
		if (phoneCount > 0) {

			phoneIds = new Long[phones.getCount()];
			int count = 0;
			while (phones != null && phones.moveToNext()) {

				final String type = phones
						.getString(phones.getColumnIndex(Phone.TYPE));// type
				final String phn = phones
						.getString(phones.getColumnIndex(Phone.NUMBER));

				// Only the first number that passes NumberValidator chooses the avatar. It tries a
				// photo by the number's digits, then findContactPhoto. With no photo it uses the
				// overlay colour and a text avatar built from the name. foundImage becomes true
				// either way, so later rows and e-mails never replace it.
				if (!foundImage && NumberValidator.isValid(phn)) {

					Bitmap picBitmap = null;
					try {
						picBitmap = Session
								.loadContactPhoto(
										this,
										Long.parseLong(Session
												.getDigits(phn)));
					} catch (Exception e) {
						Session.logDebug(TAG, "Error loading contacts picture for "
								+ Session.getDigits(phn));
					}
					if (picBitmap == null) {
						picBitmap = Session
								.findContactPhoto(this,
										id,
										true,
										false,
										Long.parseLong(Session
												.getDigits(phn)));

					}
					if (picBitmap != null) {
						contactImage.setImageBitmap(picBitmap);

						contactBackgroundImage.setVisibility(View.VISIBLE);
						contactBackgroundImage
								.setImageBitmap(blurBitmap(picBitmap));
						foundImage = true;
					} else {
						contactViewLayout
								.setBackgroundColor(contactOverlayColor);
						contactBackgroundImage.setVisibility(View.GONE);
						Bitmap text_bitmap = Session
								.createTextAvatar(contactName);
						contactImage.setImageBitmap(text_bitmap);
						foundImage = true;
					}
				}

				// A space-stripped number is skipped if any existing value contains it. Example:
				// with "+4412" stored, "12" is not added, but "+4412" is still added when "12"
				// came first, because "12" does not contain it.
				if (contactEntries.size() > 0) {
					boolean canAdd = true;
					for (int count1 = 0; count1 < contactEntries.size(); count1++) {
						if (((ContactEntry) contactEntries.get(count1)).getValue()
								.contains(phn.replace(" ", ""))) {
							canAdd = false;
						}

					}
					if (canAdd) {
						contactEntries.add(new ContactEntry(this, type, phn.replace(
								" ", "")));
					}
				} else {
					contactEntries.add(new ContactEntry(this, type, phn.replace(" ",
							"")));
				}

				// count advances only after parsing succeeds, so a number that cannot be
				// normalised leaves its trailing slot in phoneIds empty.
				try {

					final String normalisedNumber = NumberHelper
							.normalise(phn);
					final long freeCallingID = Long.parseLong(normalisedNumber);
					String networkPrefix = String.valueOf(Session
							.getNetworkPrefix(freeCallingID));
					networkPrefix = NumberHelper
							.formatPrefix(networkPrefix);
					if (networkPrefix != null && networkPrefix.startsWith("00")) {
						networkPrefix.replaceFirst("00", "");
					}
					phoneIds[count++] = freeCallingID;
				} catch (Exception e) {
					// Numbers that cannot be normalised are only logged
					Session.logError(TAG, "Number: " + phn, e);
				}
			}

			// numberValues holds the phone and system entries collected so far; e-mail rows are
			// not added yet.
			if (phoneIds.length > 0) {
				final String[] numberValues = new String[contactEntries.size()];
				for (int index = 0; index < contactEntries.size(); index++) {
					numberValues[index] = ((ContactEntry) contactEntries.get(index)).getValue();
				}

				numberChecked = new boolean[phoneIds.length];
				setLastSeen(numberValues);
				onStatusUpdated(hasStatusFlag(numberValues));
				// Both branches set the invite row the same way, from the permission. The
				// difference is that the transfer row is shown only when some number is online and
				// both transfer settings allow it, and updateCreditTransferVisibility below may
				// change that again.
				if (hasOnlineNumber()) {

					if (AppSettings.creditTransferEnabled
							&& AppSettings.isFeatureEnabled(Feature.CreditTransfer.getKey())) {
						transferCreditLayout.setVisibility(View.VISIBLE);

					}

					if (!Permissions.isAllowed(Permission.InvitesAllowed)) {
						inviteLayout.setVisibility(View.GONE);
					} else {
						inviteLayout.setVisibility(View.VISIBLE);
					}

				} else {

					transferCreditLayout.setVisibility(View.GONE);

					if (!Permissions.isAllowed(Permission.InvitesAllowed)) {
						inviteLayout.setVisibility(View.GONE);
					} else {
						inviteLayout.setVisibility(View.VISIBLE);
					}

				}
			} else {

				transferCreditLayout.setVisibility(View.GONE);
				inviteLayout.setVisibility(View.GONE);

			}
		}
		// Closed here because the cursor is reused across the loop and the branches above.
		if (phones != null && !phones.isClosed())
			phones.close();

		// Every e-mail row becomes an entry, with no de-duplication. An address supplies the text
		// avatar only when no phone or system step has set an image. A row that fails to read is
		// logged and skipped.
		int emailCount = 0;
		if (AppSettings
				.isFeatureEnabled(Feature.EmailTo.getKey())) {
			// Query ALL e-mail addresses for the selected contact
			final Cursor emails = getContentResolver().query(Email.CONTENT_URI,
					null, Email.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null);
			emailCount = emails == null ? 0 : emails.getCount();
			if (emailCount > 0) {
				while (emails.moveToNext()) {
					try {
						final String emailType = emails
								.getString(emails
										.getColumnIndex(Email.TYPE));
						final String emailValue = emails
								.getString(emails
										.getColumnIndex(Email.DATA));
						contactEntries.add(new ContactEntry(
								this, emailType, emailValue));

						if (!foundImage) {
							contactBackgroundImage.setVisibility(View.GONE);
							Bitmap text_bitmap = Session
									.createTextAvatar(emailValue);
							contactImage.setImageBitmap(text_bitmap);
							foundImage = true;
						}

					} catch (Exception e) {
						Session.logError(TAG, "Error reading email address details", e);
					}
				}
			}
			if (emails != null && !emails.isClosed())
				emails.close();
		}
		// Started on every resume with the current phoneIds array.
		final SipStatusChecker sipChecker = new SipStatusChecker(this, phoneIds);
		sipChecker.start(new Void[0]);
		// The list is rebuilt only when something was found; otherwise the adapter from before
		// stays in place.
		if (phoneCount > 0 || emailCount > 0||isSystemContact) {
			refreshNumbersList();
		}

		updateCreditTransferVisibility();

		// Without the high-bandwidth permission, the social-status line is hidden but keeps its
		// space.
		if (!Permissions
				.isAllowed(Permission.AllowHighBandwidthContent))
			socialStatusView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// OK and cancelled results are handled alike; only request code 20001 starts the metadata
		// task, and other codes are ignored.
		if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
			switch(requestCode) {			
			case 20001:
				new CallMetaDataTask(true).start(new Void[0]);
		        break;
			}
		}
	}

	public static boolean isValidEmail(String test) {
		boolean testResult = false;
		try {
			String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
			CharSequence inputStr = test;

			Pattern pattern = Pattern.compile(expression);
			Matcher matcher = pattern.matcher(inputStr);
			testResult = matcher.matches();
		} catch (Exception ioe) {
			testResult = false;
		}
		return testResult;
	}

	/**
	 * The exact negation, so a null input counts as not valid.
	 */
	public static boolean isNotValidEmail(String test) {
		return !isValidEmail(test);

	}


}
