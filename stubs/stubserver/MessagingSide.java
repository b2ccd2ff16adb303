package stubserver;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The messaging server's side of the server replacement: keeps push tokens and registrations.
 */
public class MessagingSide extends LineServer {

    /** Push token by user extension. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** User extensions that have registered. */
    public final Set<String> registered = ConcurrentHashMap.newKeySet();

    MessagingSide(int port) throws IOException {
        super(port);
    }

    @Override
    String answer(String[] words) {
        switch (words[0]) {
            case "TOKEN":
                if (words.length != 3 || words[2].isEmpty() || words[2].equals("null")) {
                    return "ERR no token";
                }
                tokens.put(words[1], words[2]);
                return "OK";
            case "REGISTER":
                registered.add(words[1]);
                return "OK";
            default:
                return "ERR unknown request " + words[0];
        }
    }
}
