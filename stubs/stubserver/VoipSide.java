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
            default:
                return "ERR unknown request " + words[0];
        }
    }
}
