/*
 * Process-wide static state and helpers: the application context, call flags, the number form the
 * whole app compares by, users' online state, contact lookups through the Android contacts
 * provider, avatars, secure contacts, sponsor credit and the call log. Most platform access goes
 * through getContext, so setContext must have run first, which HorizonApplication.onCreate does.
 * normaliseNumber gives the common key, so status lookups, secure contacts, conversations and
 * per-number settings compare numbers in its digits-only form. statuses and sponsorCredits are
 * concurrent maps, secureContacts is read and written under its own lock, addRecentNumber and
 * saveCallLog lock the class, and the volatile flags take no lock.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.directory.ManagedNumbers;
import com.peltadex.android.horizoncalllibrary.protocol.CallInfo;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;
import com.peltadex.android.horizoncalllibrary.support.CallLogEntry;
import com.peltadex.android.horizoncalllibrary.support.StatusData;
import com.peltadex.android.horizoncalllibrary.voip.CallRinger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared by the whole app for the running process. All members are static.
 */
public class Session {

    /**
     * Holds the application context rather than an activity, so keeping it in a static field does
     * not keep a screen alive.
     */
    private static Context context;
    /**
     * Volatile, so a value set on one thread is seen by the other threads; no lock guards these
     * flags.
     */
    private static volatile boolean inCall;
    private static volatile boolean ringing;

    /** Figures of the current call; reset when a new call is set up. */
    public static float callQuality, callQualityAverage, callQualityPeak;

    /** -1 turns off sending progress media to a caller. */
    public static int progressMediaState;

    public static Context getContext() {
        return context;
    }

    static void setContext(Context appContext) {
        // getApplicationContext is taken from whatever Context is passed, so any context given
        // here stores the same application-wide one.
        context = appContext.getApplicationContext();
    }

    public static boolean isInCall() {
        return inCall;
    }

    public static void setInCall(boolean value) {
        inCall = value;
    }

    public static boolean isRinging() {
        return ringing;
    }

    public static void setRinging(boolean value) {
        ringing = value;
    }

    /**
     * The one number form of the app: digits only, a leading "+" written as "00".
     */
    public static String normaliseNumber(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        // The "+" test runs on the trimmed text, so " +44 1" becomes "00441" and "44 1" becomes
        // "441"; text with no digits gives an empty result.
        return trimmed.startsWith("+") ? "00" + digits : digits;
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void logException(String tag, String msg, Throwable e) {
        logError(tag, msg, e);
    }

    /** Rings for the calls that pushes offer. */
    public static final CallRinger callHandler = new CallRinger();

    /** Whether messages to number go over data: on unless switched off for it ("UseData" + normalised number). */
    public static boolean useDataForNumber(String number) {
        // For "+44 1" the key read is "UseData00441"; a key that was never stored reads true.
        return AppSettings.getBoolean("UseData" + normaliseNumber(number));
    }

    /** An international "00" number in its shorter "+" form; any other number unchanged. */
    public static String shortenNumber(String number) {
        // Only a leading "00" is replaced: "00441" becomes "+441", while "0441" and null come back
        // unchanged.
        return number != null && number.startsWith("00") ? "+" + number.substring(2) : number;
    }

    // contact screen: users' state, contact photos and avatars

    /** Credit transfer is barred for this account. */
    public static volatile boolean creditTransferBlocked;
    /** True while a credit transfer is under way. */
    public static volatile boolean creditTransferActive;

    /** Users' state from the messaging server, by number in the app's form read as a long. */
    private static final Map<Long, StatusData> statuses = new ConcurrentHashMap<>();

    /** Stores a number's state as the server gave it; null forgets a number that is no user. */
    public static void setStatusData(long id, StatusData data) {
        // A ConcurrentHashMap cannot hold null values, so null removes the entry instead.
        if (data == null) {
            statuses.remove(id);
        } else {
            statuses.put(id, data);
        }
    }

    /** The numbers' state together: online if one is, the latest last seen; null if none is a user. */
    public static StatusData getStatusData(String[] numbers) {
        boolean user = false;
        int status = 0;
        Calendar lastSeen = null;
        for (String number : numbers) {
            StatusData data;
            try {
                // Leading zeros vanish in parsing, so "+441", "00441" and "441" all look up 441. A
                // number whose normalised form is empty or too long for a long is skipped rather
                // than failing the whole lookup.
                data = statuses.get(Long.parseLong(normaliseNumber(number)));
            } catch (NumberFormatException e) {
                continue;
            }
            if (data != null) {
                user = true;
                // Status values are combined by taking the maximum.
                status = Math.max(status, data.getStatus());
                // A later null last seen never replaces a known one, but the first user found sets
                // lastSeen even when its own value is null, and a later non-null value then
                // replaces it.
                if (lastSeen == null || data.getLastSeen() != null && data.getLastSeen().after(lastSeen)) {
                    lastSeen = data.getLastSeen();
                }
            }
        }
        // For {"+441", "442"} with only 441 known at status 1, the result has status 1 and 441's
        // last seen; an empty array gives null.
        return user ? new StatusData(status, lastSeen) : null;
    }

    public static boolean isOnline(String number) {
        StatusData data = getStatusData(new String[] { number });
        // Only status 1 counts as online here.
        return data != null && data.getStatus() == 1;
    }

    /** The number in the app's one form. */
    public static String getDigits(String number) {
        return normaliseNumber(number);
    }

    /** Of a number in the app's form read as a long: the digits before the last ten, or "". */
    public static String getNetworkPrefix(long number) {
        String digits = String.valueOf(number);
        // For 4412345678901 (13 digits) the prefix is "441"; a number of ten digits or fewer gives
        // "". Any leading zeros were lost when the number became a long.
        return digits.length() > 10 ? digits.substring(0, digits.length() - 10) : "";
    }

    /** The name a contact is reached by: its first usable number in the app's form, or "". */
    public static String getSipUsername(String contactId) {
        if (contactId == null) {
            return "";
        }
        // Reads only this contact's phone rows. Try-with-resources closes the cursor even on the
        // early return.
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.NUMBER }, Phone.CONTACT_ID + " = ?", new String[] { contactId }, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A number that fails NumberValidator, such as one that is too short, is passed
                // over in favour of the contact's next number.
                if (NumberValidator.isValid(cursor.getString(0))) {
                    return normaliseNumber(cursor.getString(0));
                }
            }
        }
        return "";
    }

    /** True for a contact whose name System_Contacts lists, such as customer service. */
    public static boolean isSystemContact(long contactId) {
        // Only the display name is needed, because System_Contacts entries are matched by name.
        try (Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
                new String[] { Contacts.DISPLAY_NAME }, Contacts._ID + " = ?",
                new String[] { String.valueOf(contactId) }, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            // System_Contacts is a ";"-separated list whose entries start with a name, optionally
            // followed by ":" and more. Only the part before the first ":" is compared, exactly
            // and with case.
            for (String entry : context.getString(R.string.System_Contacts).split(";")) {
                if (entry.split(":")[0].equals(cursor.getString(0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The thumbnail of the contact that holds the number (digits as a long), or null. */
    public static Bitmap loadContactPhoto(Context context, long digits) throws IOException {
        // Scans every phone row on the device and compares each normalised number, with its
        // leading zeros dropped, against digits, so "+441" and "0441" both match 441; the first
        // match wins.
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.CONTACT_ID, Phone.NUMBER }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (normaliseNumber(cursor.getString(1)).replaceFirst("^0+", "").equals(String.valueOf(digits))) {
                    // Asks only for the thumbnail (preferHighres false).
                    return contactPhoto(context, cursor.getLong(0), false);
                }
            }
        }
        return null;
    }

    /** The contact's photo, or null; round makes it an avatar. digits names the number in the log. */
    public static Bitmap findContactPhoto(Context context, long contactId, boolean preferHighres,
                                         boolean round, long digits) {
        // Only IOException is caught; a stream that fails to decode gives null from BitmapFactory,
        // and toAvatar passes that null through.
        try {
            Bitmap photo = contactPhoto(context, contactId, preferHighres);
            return round ? toAvatar(photo) : photo;
        } catch (IOException e) {
            logError("Session", "No photo for " + digits, e);
            return null;
        }
    }

    private static Bitmap contactPhoto(Context context, long contactId, boolean preferHighres) throws IOException {
        try (InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), preferHighres)) {
            // openContactPhotoInputStream returns null for a contact without a photo;
            // try-with-resources skips closing a null resource, and null is returned.
            return in == null ? null : BitmapFactory.decodeStream(in);
        }
    }

    /** The bitmap cut to a circle; null stays null. */
    public static Bitmap toAvatar(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The square uses the shorter side and the shader maps the bitmap from its origin with
        // clamped edges, so a 120x80 photo gives an 80x80 avatar cut from its left part.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Pixels outside the circle stay transparent, because a new ARGB_8888 bitmap starts fully
        // transparent.
        new Canvas(avatar).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return avatar;
    }

    /** A round avatar showing the first letter of text. */
    public static Bitmap createTextAvatar(String text) {
        // Fixed 96-pixel square; the circle fills it, and the baseline at y 64 places the 48-pixel
        // letter near the middle.
        Bitmap avatar = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatar);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF1565C0);
        canvas.drawCircle(48, 48, 48, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        // Null or blank text shows "?"; otherwise the first character of the trimmed text is shown
        // upper-cased, so " xyz" gives "X".
        String letter = text == null || text.trim().isEmpty() ? "?" : text.trim().substring(0, 1).toUpperCase();
        canvas.drawText(letter, 48, 64, paint);
        return avatar;
    }

    // Members the call engine uses.

    /** Per-minute rates by quality level (0-2): held for outbound calls, active for inbound ones. */
    public static float heldRate0, heldRate1, heldRate2, activeRate0, activeRate1, activeRate2;
    /** When set, calls start at quality 0 instead of the CallQuality setting. */
    public static boolean forceDefaultQuality;
    public static AudioManager audioManager;
    public static AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public static String averagePacketLoss = "0.00";
    /**
     * A fixed literal rather than a value read from the context.
     */
    public static String packageName = "com.peltadex.android.horizoncalllibrary";
    /** Calls reserved since the app started. */
    public static final List<CallInfo> callHistory = new ArrayList<>();
    /** Numbers dialled lately, newest first. */
    public static final LinkedList<Long> recentNumbers = new LinkedList<>();

    /**
     * Starts true, so keepCallRunning returns false until setCallFinished(false) runs.
     */
    private static volatile boolean callFinished = true;
    private static final List<SecureContact> secureContacts = new ArrayList<>();
    private static final Map<Long, Integer> sponsorCredits = new ConcurrentHashMap<>();

    public static void setCallFinished(boolean value) {
        callFinished = value;
    }

    public static boolean keepCallRunning() {
        return !callFinished;
    }

    /** True while another call is ringing in. */
    public static boolean isCallPending() {
        // Reads the same flag as isRinging.
        return ringing;
    }

    /** The Speex narrowband quality (0-10) for a call quality level; packets stay under 229 bytes. */
    public static int toSpeexQuality(int quality) {
        // Each listed level maps to a fixed encoder quality; any other level gets 5.
        switch (quality) {
            case MetaCodes.QUALITY_LOW:
                return 3;
            case MetaCodes.QUALITY_HIGH:
                return 8;
            case MetaCodes.QUALITY_VIDEO:
                return 4;
            default:
                return 5;
        }
    }

    /** A "1555" number is the public form of the number that follows it; other numbers stay. */
    public static long translateNumber(long number) {
        String digits = String.valueOf(number);
        // For 15551234 the result is 1234; "1555" on its own, or a number that does not start with
        // it, comes back unchanged.
        return digits.startsWith("1555") && digits.length() > 4 ? Long.parseLong(digits.substring(4)) : number;
    }

    /** A secure number is one a secure contact's key is held for. */
    public static boolean isSecureNumber(String number) {
        // Leading zeros are dropped and "00" put back, so "+441", "00441" and "441" all look for
        // contacts stored as "00441".
        String digits = normaliseNumber(number).replaceFirst("^0+", "");
        return !digits.isEmpty() && !getSecureContacts("00" + digits).isEmpty();
    }

    /** The secure contacts held for number ("00" and digits). */
    public static ArrayList getSecureContacts(String number) {
        // The matches are copied into a new list under the lock, so callers iterate without
        // holding it; the raw list holds SecureContact objects.
        ArrayList<SecureContact> found = new ArrayList<>();
        synchronized (secureContacts) {
            for (SecureContact contact : secureContacts) {
                if (contact.getNumber().equals(number)) {
                    found.add(contact);
                }
            }
        }
        return found;
    }

    /** Keeps a key agreed with a contact. */
    public static void addSecureContact(SecureContact contact) {
        synchronized (secureContacts) {
            // Adds without checking for an existing entry, so one number can hold several keys and
            // all of them are returned.
            secureContacts.add(contact);
        }
    }

    /** Credit in cents left on a sponsor's account. */
    public static int getSponsorCredit(long sponsorId) {
        Integer credit = sponsorCredits.get(sponsorId);
        // An unknown sponsor reads as 0 cents.
        return credit == null ? 0 : credit;
    }

    public static void setSponsorCredit(long sponsorId, int cents) {
        sponsorCredits.put(sponsorId, cents);
    }

    /** Puts the audio back as it is outside calls. */
    public static void restoreAudio(AudioManager manager) {
        // Resets only the speakerphone and the microphone mute; audio mode and focus are not
        // touched here.
        manager.setSpeakerphoneOn(false);
        manager.setMicrophoneMute(false);
    }

    /** The app's call log: one line per call in the file call_log. */
    public static File callLogFile() {
        // Lives in the app's private files directory and needs the context to be set.
        return new File(getContext().getFilesDir(), "call_log");
    }

    /**
     * Synchronized so that entries written at the same time don't interleave. The file is opened
     * for appending, each entry is written as its toString plus a newline, and a write failure is
     * logged rather than thrown.
     */
    public static synchronized void saveCallLog(CallLogEntry entry) {
        try (Writer out = new FileWriter(callLogFile(), true)) {
            out.write(entry + "\n");
        } catch (IOException e) {
            logException("Session", "Call log not written", e);
        }
    }

    /** The contact's name for number; if none, the number itself or, when not wanted, unknownCallerName. */
    public static String getContactName(String number, boolean numberIfUnknown) {
        String[] contact = lookupContact(number);
        // A contact with an empty display name counts as having no name.
        if (contact != null && !TextUtil.isEmpty(contact[1])) {
            return contact[1];
        }
        return numberIfUnknown ? number : Messages.unknownCallerName;
    }

    public static boolean isStoredNumber(String number) {
        return lookupContact(number) != null;
    }

    /** Title of a contacts group holding number's contact, or "". */
    public static String getContactGroup(String number) {
        String[] contact = lookupContact(number);
        if (contact == null) {
            return "";
        }
        // First finds the group row ids the contact belongs to, then looks each id up in Groups
        // until one has a title; a provider error is logged and gives "".
        try (Cursor memberships = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{contact[0], ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null)) {
            while (memberships != null && memberships.moveToNext()) {
                try (Cursor group = getContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                        new String[]{ContactsContract.Groups.TITLE}, ContactsContract.Groups._ID + "=?",
                        new String[]{memberships.getString(0)}, null)) {
                    // A group with a null title is skipped in favour of the next membership.
                    if (group != null && group.moveToFirst() && group.getString(0) != null) {
                        return group.getString(0);
                    }
                }
            }
        } catch (RuntimeException e) {
            logException("Session", "Contact group lookup failed", e);
        }
        return "";
    }

    /** {contact id, name} of the contact holding number, or null. */
    private static String[] lookupContact(String number) {
        if (TextUtil.isEmpty(number)) {
            return null;
        }
        // PhoneLookup matches numbers the way the contacts provider compares them, so any written
        // form may be passed; Uri.encode keeps "+" and spaces from breaking the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = getContext().getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // When several contacts share the number, only the first row is used.
                return new String[]{cursor.getString(0), cursor.getString(1)};
            }
        } catch (RuntimeException e) {
            logException("Session", "Contact lookup failed", e);
        }
        return null;
    }

    public static String getManagedName(String number) {
        return ManagedNumbers.getName(number);
    }

    public static synchronized void addRecentNumber(long number) {
        // The long is boxed to Long, so this calls remove(Object) and not remove(int index).
        // Removing first moves a number already listed to the front instead of listing it twice.
        recentNumbers.remove(number);
        recentNumbers.addFirst(number);
        // Caps the list at 20: a 21st distinct number drops the oldest.
        if (recentNumbers.size() > 20) {
            recentNumbers.removeLast();
        }
    }

    /** The number as a long; throws NumberFormatException when it isn't digits. */
    public static long toNumber(String number) {
        // Nothing is normalised here: "00441" gives 441 and loses its leading zeros, and text
        // containing spaces throws.
        return Long.parseLong(number);
    }

    public static String cleanNumber(String number) {
        // Gives the same result as normaliseNumber and getDigits.
        return normaliseNumber(number);
    }
}
