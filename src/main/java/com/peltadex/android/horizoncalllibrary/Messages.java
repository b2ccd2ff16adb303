package com.peltadex.android.horizoncalllibrary;

/**
 * Texts the app shows that do not come from resources.
 */
public class Messages {

    // Call engine texts; none may equal a progress step name of CallTask.
    public static final String connecting = "Connecting...";
    public static final String calling = "Calling...";
    public static final String ringing = "Ringing...";
    public static final String callDropped = "The call was dropped.";
    public static final String remoteEndedCall = "The other party ended the call.";
    public static final String unknownCallerName = "Unknown";
    public static final String outOfCredit = "Your credit has run out.";
    public static final String secureCallOn = "This call is encrypted.";
    public static final String secureCallOff = "This call is no longer encrypted.";
}
