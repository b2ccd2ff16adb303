/*
 * Turns the many fields of a transfer push into a TransferRouting, keeping only server, ports,
 * call index, conversation, caller id, role and quality.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.CallRole;

/**
 * Builds routings from push fields.
 */
public class RoutingFactory {

    /**
     * The routing of a transferred call. The role byte is 0 for Caller, anything else Callee; the
     * remote party is the caller id. The fields a transfer does not route by are left out.
     */
    public static TransferRouting createTransferRouting(byte instruction, long initiatorUserExt, String voipServer,
                                                        short tcpPort, short udpPort, byte callIndex,
                                                        long conversationId, byte callerIdType, long callerId,
                                                        byte quality, long numberDialled, byte role) {
        // The caller id becomes the remote number; role 0 gives Caller, while role 1 and (byte) -1
        // both give Callee.
        return new TransferRouting(voipServer, tcpPort, udpPort, callIndex, conversationId, callerId,
                role == 0 ? CallRole.Caller : CallRole.Callee, quality);
    }
}
