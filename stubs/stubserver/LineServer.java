package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the server replacement: a TCP server on loopback that reads one request line per
 * connection and writes back what answer() returns.
 */
abstract class LineServer {

    private final ServerSocket serverSocket;

    LineServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, getClass().getSimpleName());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> handle(socket));
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            serve(in, out);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Reads one request and writes one answer; a side that keeps the line open overrides it. */
    void serve(BufferedReader in, Writer out) throws IOException {
        String line = in.readLine();
        if (line != null) {
            out.write(answer(line.split(" ", -1)) + "\n");
            out.flush();
        }
    }

    abstract String answer(String[] words);
}
