package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the server replacement: the calls it knows, shared by its routing and VoIP sides.
 */
public class CallTable {

    public static class Call {
        public final long conversationId;
        /** Fits the signed byte a push carries. */
        public final int callIndex;
        public final String callerNumber;
        public final String calleeNumber;
        public volatile String state = "RESERVED";
        /** What a phone must show to rejoin the call; given to both legs with the routing. */
        public final String handshakeKey = Long.toHexString(new java.security.SecureRandom().nextLong());

        Call(long conversationId, int callIndex, String callerNumber, String calleeNumber) {
            this.conversationId = conversationId;
            this.callIndex = callIndex;
            this.callerNumber = callerNumber;
            this.calleeNumber = calleeNumber;
        }
    }

    private final AtomicLong nextId = new AtomicLong(1000);
    private final Map<Long, Call> byConversation = new ConcurrentHashMap<>();

    /** Opens a call from callerNumber to calleeNumber. */
    public Call add(String callerNumber, String calleeNumber) {
        long id = nextId.incrementAndGet();
        Call call = new Call(id, (int) (id % 127) + 1, callerNumber, calleeNumber);
        byConversation.put(id, call);
        return call;
    }

    public Call byConversation(long conversationId) {
        return byConversation.get(conversationId);
    }

    /** The newest call with this index, or null. */
    public Call byIndex(int callIndex) {
        Call found = null;
        for (Call call : byConversation.values()) {
            if (call.callIndex == callIndex && (found == null || call.conversationId > found.conversationId)) {
                found = call;
            }
        }
        return found;
    }
}
