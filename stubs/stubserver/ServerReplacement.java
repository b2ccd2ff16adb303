package stubserver;

import java.io.IOException;

/**
 * Stands in for the app's servers, which can't be had: the messaging server, on loopback. Run it
 * by itself with main (ports from the arguments, or the defaults), or start it in-process.
 */
public class ServerReplacement {

    public final MessagingSide messaging;

    private ServerReplacement(int messagingPort) throws IOException {
        messaging = new MessagingSide(messagingPort);
    }

    /** Starts every side; a port of 0 takes a free one. */
    public static ServerReplacement start(int messagingPort) throws IOException {
        return new ServerReplacement(messagingPort);
    }

    public int getMessagingPort() {
        return messaging.getPort();
    }

    public void stop() throws IOException {
        messaging.close();
    }

    public static void main(String[] args) throws Exception {
        ServerReplacement server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        System.out.println("Server replacement on 127.0.0.1: messaging " + server.getMessagingPort());
        Thread.currentThread().join();
    }
}
