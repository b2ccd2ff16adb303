/*
 * Maps each push data field to the numeric string key it appears under in the push's data map.
 * Callers look values up with data.get(key.getValue()), so startRinging reads the caller extension
 * under 26. The keys run from 1 to 42 and none repeats.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

public enum PushDataKey {

    instruction("1"),
    fqdn("2"),
    ip("3"),
    conversationId("4"),
    numberDialled("5"),
    tcpPort("6"),
    genericData("7"),
    charging("8"),
    creditBalance("9"),
    minUnitsRealTime("10"),
    dataCoefRealTime("11"),
    mtcCoefs("12"),
    c0("13"),
    c1("14"),
    c2("15"),
    recipientUserExt("16"),
    senderUserExt("17"),
    headerId("18"),
    messageId("19"),
    cdrToken("20"),
    senderNodeId("21"),
    fileSize("22"),
    recipientNodeId("23"),
    adminCommand("24"),
    dnis("25"),
    callerUserExt("26"),
    receivedDate("27"),
    typingSignal("28"),
    appPermissions("29"),
    conferenceNumber("30"),
    transferInitiatorUserExt("31"),
    transferVoIPServer("32"),
    transferVoIPServerTcpPort("33"),
    transferVoIPServerUdpPort("34"),
    transferVoIPServerCallIndex("35"),
    transferConversationId("36"),
    transferCallerIdType("37"),
    transferCallerId("38"),
    transferQuality("39"),
    transferNumberDialled("40"),
    transferCallRole("41"),
    payload("42");

    protected String value;

    PushDataKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
