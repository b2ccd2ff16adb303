package stubserver;

import java.io.IOException;

/**
 * The routing server's side of the server replacement: tells a phone where the call it was
 * pushed about runs, from the call table.
 */
public class RoutingSide extends LineServer {

    private final ServerReplacement server;

    RoutingSide(int port, ServerReplacement server) throws IOException {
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
