/*
 * Holds, in static fields, the details of an incoming call taken from a push: the remote and
 * display numbers, the VoIP server's address and ports, and flags. answer copies the remote
 * number, display number, server address and UDP port into CallContext.call. The TCP port, server
 * name, callIndex and flags are not copied. formatNumber also turns ConversationStore's stored
 * numbers into display form.
 */
package com.peltadex.android.horizoncalllibrary.call.state;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.CallContext;

/**
 * The call being set up from a push; a push refused during a call leaves it alone. It is not the
 * running call: answering hands it to CallContext.call, which the call engine runs.
 */
public class CallState {

    /** The VoIP server's UDP port. */
    public static int udpPort;
    public static int callIndex;
    public static String serverName;
    /** The quality level of a call handed over to this phone. */
    public static byte transferQuality;
    /** Set when the push asked for ringing to go on (instructions 11 and 12). */
    public static boolean continuedRinging;
    private static int port;
    private static String remoteNumber;
    private static String displayNumber = "";
    private static String serverAddress;

    public static void setRemoteNumber(long number) {
        remoteNumber = String.valueOf(number);
    }

    public static String getRemoteNumber() {
        return remoteNumber;
    }

    public static void setDisplayNumber(String number) {
        displayNumber = number;
    }

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    /** The user answers the ringing call: it becomes CallContext.call. */
    public static void answer() {
        // remoteNumber and serverAddress stay null until their setters run, and answer copies
        // whatever they hold at that moment.
        CallContext.call.setConversationNumber(remoteNumber);
        CallContext.call.setDisplayNumber(displayNumber);
        CallContext.call.setUdpHost(serverAddress);
        CallContext.call.setUdpPort(udpPort);
    }

    /** The VoIP server's TCP (signalling) port. */
    public static void setPort(int tcpPort) {
        port = tcpPort;
    }

    public static int getPort() {
        return port;
    }

    public static void setServerName(String name) {
        serverName = name;
    }

    /** Display form: international numbers get "+", short extensions stay as they are. */
    public static String formatNumber(String number) {
        String digits = Session.normaliseNumber(number);
        if (digits.startsWith("00")) {
            return "+" + digits.substring(2);
        }
        // A number without "00" and with more than six digits is taken as international:
        // "441234567" becomes "+441234567", and extension "1234" stays "1234". "0012345" already
        // took the branch above and became "+12345".
        return digits.length() > 6 ? "+" + digits : digits;
    }
}
