/*
 * Holds the call state shared across the library in static fields. One Call object lives for the
 * whole process and is refilled by CallSignaling.reserved on each reservation. The Account is
 * updated in place by reservations and account requests. Nothing here resets a Call between calls
 * except clearSponsor, so values stay from the previous call until overwritten.
 */
package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.model.Account;

/**
 * The call being set up or running, and the account it is charged to.
 */
public class CallContext {

    /**
     * Final, so callers may keep the reference; every call reuses this same instance.
     */
    public static final Call call = new Call();

    /** This user's account as the VoIP server last told it. */
    public static Account account = new Account();

    public static class Call {
        private String udpHost;
        private int udpPort;
        private String conversationNumber;
        /**
         * Starts as "", while conversationNumber stays null until reserved() sets it.
         */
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
            return udpPort;
        }

        public void setUdpPort(int udpPort) {
            this.udpPort = udpPort;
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

        // Members the call engine uses.

        /** Shown data use instead of units: set for calls between app users. */
        public boolean showDataUsage;
        /**
         * Set from the RESERVED line and copied into the call's CallLeg.
         */
        public int sequenceNumber;
        private long sponsorId;
        private float sponsorBalance;

        public int getSequenceNumber() {
            return sequenceNumber;
        }

        /** The app's one number form (Session.normaliseNumber). */
        public String normalizeNumber(String number) {
            return Session.normaliseNumber(number);
        }

        /** Title of the contacts group holding the remote number, or "". */
        public String getContactGroup() {
            // Looks the group up by the stored conversationNumber, so it only means something
            // after a reservation has set that number.
            return Session.getContactGroup(conversationNumber);
        }

        /** Has the call charged to sponsorId's credit, balance being what it had. */
        public void setSponsor(long sponsorId, float balance) {
            this.sponsorId = sponsorId;
            this.sponsorBalance = balance;
        }

        public boolean isSponsored() {
            // A sponsor id of 0 means no sponsor, which is also what clearSponsor() restores;
            // setSponsor(0, x) leaves the call unsponsored while still storing x.
            return sponsorId != 0;
        }

        public long getSponsorId() {
            return sponsorId;
        }

        public float getSponsorBalance() {
            return sponsorBalance;
        }

        public void clearSponsor() {
            sponsorId = 0;
            sponsorBalance = 0;
        }
    }
}
