package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The messaging server's side of the server replacement: keeps push tokens and registrations,
 * users' presence, last-seen times and credit, and stores chat messages with the pushes that
 * relay them.
 */
public class MessagingSide extends LineServer {

    /** Push token by user extension. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** User extensions that have registered. */
    public final Set<String> registered = ConcurrentHashMap.newKeySet();

    /** Every message taken, as the data of the push that relays it to its recipient (title as "title"). */
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final AtomicLong nextMessageId = new AtomicLong(5000);
    // contact screen: users are named by their number's digits without leading zeros
    /** Users online now. */
    public final Set<String> online = ConcurrentHashMap.newKeySet();
    /** Last-seen time by user, in milliseconds. */
    public final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    /** Credit by user, in cents. */
    public final Map<String, Long> credits = new ConcurrentHashMap<>();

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
            case "MSG":
                // MSG from to payload -> stored and relayed; answers the message id
                if (words.length != 4) {
                    return "ERR bad message";
                }
                return "OK " + relay(words[1], words[2], words[3]).get("19");
            case "REGISTER": // a registering phone is online
                registered.add(words[1]);
                online.add(words[1]);
                lastSeen.put(words[1], System.currentTimeMillis());
                return "OK";
            case "STATUS": { // STATUS user...: "user:status:lastSeen" for each user known here
                StringBuilder known = new StringBuilder("OK");
                for (int i = 1; i < words.length; i++) {
                    String user = words[i];
                    if (online.contains(user)) {
                        known.append(' ').append(user).append(":1:").append(System.currentTimeMillis());
                    } else if (lastSeen.containsKey(user) || registered.contains(user)) {
                        known.append(' ').append(user).append(":0:").append(lastSeen.getOrDefault(user, -1L));
                    }
                }
                return known.toString();
            }
            case "TRANSFER": // TRANSFER from to cents
                synchronized (credits) {
                    long cents = words.length == 4 && words[3].matches("[0-9]{1,12}") ? Long.parseLong(words[3]) : 0;
                    long balance = credits.getOrDefault(words[1], 0L);
                    if (cents <= 0) {
                        return "ERR bad amount";
                    }
                    if (!online.contains(words[2]) && !lastSeen.containsKey(words[2]) && !registered.contains(words[2])) {
                        return "ERR no such user";
                    }
                    if (balance < cents) {
                        return "ERR insufficient credit";
                    }
                    credits.put(words[1], balance - cents);
                    credits.merge(words[2], cents, Long::sum);
                    return "OK " + (balance - cents);
                }
            default:
                return "ERR unknown request " + words[0];
        }
    }

    /**
     * Stores a chat message and returns the data of the push that carries it to its recipient:
     * keys 16-21 the header, 42 the payload as the sender wrote it.
     */
    public Map<String, String> relay(String from, String to, String payload) {
        long id = nextMessageId.incrementAndGet();
        Map<String, String> push = new HashMap<>();
        push.put("body_loc_key", "NPM");
        push.put("title", "New message");
        push.put("16", to);
        push.put("17", from);
        push.put("18", String.valueOf(id));
        push.put("19", String.valueOf(id));
        push.put("20", String.valueOf(id * 31));
        push.put("21", "1");
        push.put("42", payload);
        messages.add(push);
        return push;
    }
}
