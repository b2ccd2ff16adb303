package com.peltadex.android.horizoncalllibrary.call.state;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.CallContext;

/**
 * Static front of CallContext.call for the call being set up from a push: what it stores here is
 * what the answered call uses.
 */
public class CallState {

    /** The VoIP server's UDP port; CallContext.call reads and writes it here. */
    public static int udpPort;
    public static int callIndex;
    public static String serverName;
    /** The quality level of a call handed over to this phone. */
    public static byte transferQuality;
    /** Set when the push asked for ringing to go on (instructions 11 and 12). */
    public static boolean continuedRinging;
    private static int port;

    public static void setRemoteNumber(long number) {
        CallContext.call.setConversationNumber(String.valueOf(number));
    }

    public static String getRemoteNumber() {
        return CallContext.call.getConversationNumber();
    }

    public static void setDisplayNumber(String number) {
        CallContext.call.setDisplayNumber(number);
    }

    public static void setServerAddress(String address) {
        CallContext.call.setUdpHost(address);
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
        return digits.length() > 6 ? "+" + digits : digits;
    }
}
