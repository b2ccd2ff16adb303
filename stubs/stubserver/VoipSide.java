package stubserver;

import java.io.IOException;

/**
 * The VoIP server's side of the server replacement: call signalling over TCP.
 */
public class VoipSide extends LineServer {

    private final ServerReplacement server;

    VoipSide(int port, ServerReplacement server) throws IOException {
        super(port);
        this.server = server;
    }

    @Override
    String answer(String[] words) {
        switch (words[0]) {
            case "RING":
            case "RING_TRANSFER":
            case "DECLINE":
                return ringing(words[0], Integer.parseInt(words[1]));
            default:
                return "ERR unknown request " + words[0];
        }
    }

    /**
     * A phone rings for a call (RING: a new call; RING_TRANSFER: one handed over to it) or declines
     * it. Ringing needs a call that no phone rings for and that was not declined.
     */
    private String ringing(String command, int callIndex) {
        CallTable.Call call = server.calls.byIndex(callIndex);
        if (call == null) {
            return "ERR no call " + callIndex;
        }
        synchronized (call) {
            if (command.equals("DECLINE")) {
                call.state = "DECLINED";
                return "OK";
            }
            boolean free = command.equals("RING") ? call.state.equals("RESERVED")
                    : !call.state.equals("RINGING") && !call.state.equals("DECLINED");
            if (!free) {
                return "BUSY";
            }
            call.state = "RINGING";
            return "OK";
        }
    }
}
