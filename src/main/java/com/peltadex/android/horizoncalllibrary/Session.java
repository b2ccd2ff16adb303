package com.peltadex.android.horizoncalllibrary;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.protocol.CallInfo;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;
import com.peltadex.android.horizoncalllibrary.support.CallLogEntry;
import com.peltadex.android.horizoncalllibrary.directory.ManagedNumbers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared by the whole app for the running process. All members are static.
 */
public class Session {

    private static Context context;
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

    // Members the call engine uses.

    /** Per-minute rates by quality level (0-2): held for outbound calls, active for inbound ones. */
    public static float heldRate0, heldRate1, heldRate2, activeRate0, activeRate1, activeRate2;
    /** When set, calls start at quality 0 instead of the CallQuality setting. */
    public static boolean forceDefaultQuality;
    public static AudioManager audioManager;
    public static AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public static String averagePacketLoss = "0.00";
    public static String packageName = "com.peltadex.android.horizoncalllibrary";
    /** Calls reserved since the app started. */
    public static final List<CallInfo> callHistory = new ArrayList<>();
    /** Numbers dialled lately, newest first. */
    public static final LinkedList<Long> recentNumbers = new LinkedList<>();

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
        return ringing;
    }

    /** The Speex narrowband quality (0-10) for a call quality level; packets stay under 229 bytes. */
    public static int toSpeexQuality(int quality) {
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
        return digits.startsWith("1555") && digits.length() > 4 ? Long.parseLong(digits.substring(4)) : number;
    }

    /** A secure number is one a secure contact's key is held for. */
    public static boolean isSecureNumber(String number) {
        String digits = normaliseNumber(number).replaceFirst("^0+", "");
        return !digits.isEmpty() && !getSecureContacts("00" + digits).isEmpty();
    }

    /** The secure contacts held for number ("00" and digits). */
    public static ArrayList getSecureContacts(String number) {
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
            secureContacts.add(contact);
        }
    }

    /** Credit in cents left on a sponsor's account. */
    public static int getSponsorCredit(long sponsorId) {
        Integer credit = sponsorCredits.get(sponsorId);
        return credit == null ? 0 : credit;
    }

    public static void setSponsorCredit(long sponsorId, int cents) {
        sponsorCredits.put(sponsorId, cents);
    }

    /** Puts the audio back as it is outside calls. */
    public static void restoreAudio(AudioManager manager) {
        manager.setSpeakerphoneOn(false);
        manager.setMicrophoneMute(false);
    }

    /** The app's call log: one line per call in the file call_log. */
    public static File callLogFile() {
        return new File(getContext().getFilesDir(), "call_log");
    }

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
        try (Cursor memberships = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{contact[0], ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null)) {
            while (memberships != null && memberships.moveToNext()) {
                try (Cursor group = getContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                        new String[]{ContactsContract.Groups.TITLE}, ContactsContract.Groups._ID + "=?",
                        new String[]{memberships.getString(0)}, null)) {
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
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = getContext().getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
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
        recentNumbers.remove(number);
        recentNumbers.addFirst(number);
        if (recentNumbers.size() > 20) {
            recentNumbers.removeLast();
        }
    }

    /** The number as a long; throws NumberFormatException when it isn't digits. */
    public static long toNumber(String number) {
        return Long.parseLong(number);
    }

    public static String cleanNumber(String number) {
        return normaliseNumber(number);
    }
}
