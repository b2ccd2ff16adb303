package stubserver;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The routing server's side of the server replacement: tells a phone where the call it was
 * pushed about runs, from the call table: the VoIP side's address and its TCP and UDP ports.
 */
public class RoutingSide extends LineServer {

    /** The name the VoIP side goes by; a phone resolves it through its VoipServerHost setting. */
    static final String SERVER_NAME = "voip1";

    private final ServerReplacement server;

    RoutingSide(int port, ServerReplacement server) throws IOException {
        super(port);
        this.server = server;
    }

    @Override
    String answer(String[] words) {
        switch (words[0]) {
            case "ROUTE":
                // ROUTE conversationId numberDialled -> where the call runs, for the phone it was dialled to
                CallTable.Call call = server.calls.byConversation(Long.parseLong(words[1]));
                if (call == null || Long.parseLong(call.calleeNumber.replaceAll("[^0-9]", "")) != Long.parseLong(words[2])) {
                    return "ERR no call " + words[1] + " to " + words[2];
                }
                return "OK " + call.callerNumber.replaceAll("[^0-9]", "") + " "
                        + InetAddress.getLoopbackAddress().getHostAddress() + " " + server.getVoipPort() + " "
                        + server.voip.getUdpPort() + " " + SERVER_NAME + " " + call.callIndex;
            default:
                return "ERR unknown request " + words[0];
        }
    }
}
