package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.call.state.CallState;

/**
 * The call being set up or running, and the account it is charged to.
 */
public class CallContext {

    public static final Call call = new Call();

    public static class Call {
        private String udpHost;
        private String conversationNumber;
        private String displayNumber = "";
        public long conversationId;
        public String handshakeKey;

        /** The VoIP server's address for the media. */
        public String getUdpHost() {
            return udpHost;
        }

        public void setUdpHost(String udpHost) {
            this.udpHost = udpHost;
        }

        public int getUdpPort() {
            return CallState.udpPort;
        }

        public void setUdpPort(int udpPort) {
            CallState.udpPort = udpPort;
        }

        /** The remote party's number, digits only. */
        public String getConversationNumber() {
            return conversationNumber;
        }

        public void setConversationNumber(String conversationNumber) {
            this.conversationNumber = conversationNumber;
        }

        public String getDisplayNumber() {
            return displayNumber;
        }

        public void setDisplayNumber(String displayNumber) {
            this.displayNumber = displayNumber;
        }
    }
}
