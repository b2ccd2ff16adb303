/*
 * Fixed English strings for the contact screen and the call engine. The ones with %1$s and %2$s
 * placeholders are format strings for String.format, and they take two arguments in that order.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * Texts the app shows that do not come from resources.
 */
public class Messages {

    // contact screen
    public static final String noNumberSelected = "Please select a number first.";
    /** Also the initial text of the screen's last-seen view (Text_LastSeenUnavailable). */
    public static final String lastSeenUnavailable = "Not available";
    /** Takes the account name and the invited address. */
    public static final String emailInviteText = "%1$s invites you to Horizon Call. Sign up with %2$s"
            + " to call and message for free.";
    /**
     * Shown when the amount field of a credit transfer is left empty.
     */
    public static final String invalidAmount = "Please enter an amount.";
    /** Takes the amount and the number. */
    public static final String creditTransferDone = "%1$s transferred to %2$s.";
    /**
     * Ends in a colon and a space so that the failure reason can be appended.
     */
    public static final String creditTransferFailed = "Credit transfer failed: ";
    // Call engine texts; none may equal a progress step name of CallTask.
    public static final String connecting = "Connecting...";
    public static final String calling = "Calling...";
    public static final String ringing = "Ringing...";
    public static final String callDropped = "The call was dropped.";
    public static final String remoteEndedCall = "The other party ended the call.";
    /**
     * Session.getContactName returns this when no contact holds the number and the caller does not
     * want the number itself.
     */
    public static final String unknownCallerName = "Unknown";
    public static final String outOfCredit = "Your credit has run out.";
    public static final String secureCallOn = "This call is encrypted.";
    public static final String secureCallOff = "This call is no longer encrypted.";
}
