package stubserver;

import java.io.IOException;

/**
 * Stands in for the app's servers, which can't be had: the routing, VoIP and messaging servers,
 * on loopback. Run it by itself with main (its first port from the argument, or 7001), or start it
 * in-process.
 */
public class ServerReplacement {

    public final CallTable calls = new CallTable();
    public final MessagingSide messaging;
    public final RoutingSide routing;
    public final VoipSide voip;

    private ServerReplacement(int basePort) throws IOException {
        messaging = new MessagingSide(port(basePort, 0));
        routing = new RoutingSide(port(basePort, 1), this);
        voip = new VoipSide(port(basePort, 2), this);
    }

    private static int port(int basePort, int offset) {
        return basePort == 0 ? 0 : basePort + offset;
    }

    /**
     * Starts every side: messaging on basePort, routing on basePort + 1, VoIP on basePort + 2.
     * A basePort of 0 takes free ports.
     */
    public static ServerReplacement start(int basePort) throws IOException {
        return new ServerReplacement(basePort);
    }

    public int getMessagingPort() {
        return messaging.getPort();
    }

    public int getRoutingPort() {
        return routing.getPort();
    }

    public int getVoipPort() {
        return voip.getPort();
    }

    public void stop() throws IOException {
        messaging.close();
        routing.close();
        voip.close();
    }

    public static void main(String[] args) throws Exception {
        ServerReplacement server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        System.out.println("Server replacement on 127.0.0.1: messaging " + server.getMessagingPort()
                + ", routing " + server.getRoutingPort() + ", VoIP " + server.getVoipPort());
        Thread.currentThread().join();
    }
}
