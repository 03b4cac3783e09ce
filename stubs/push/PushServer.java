/*
 * Stand-in for the user's push server, which cannot be had here. It is not part of the app: a small
 * WebSocket server on 127.0.0.1 that accepts the app's WebSocketService at /web/webSocket, prints
 * each client's Cookie header, and sends each line typed on its standard input (one JSON push
 * message a line) to every connected client.
 *
 * Start (after a build): mvn -q exec:java@push-server -Dexec.args=PORT
 */
package push;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public class PushServer extends WebSocketServer {

    public static final String PATH = "/web/webSocket";

    public PushServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(Integer.parseInt(args[0]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                System.out.println("sent to " + server.push(line) + " client(s)");
            }
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Sends one push message to every connected client and answers how many got it.
     */
    public int push(String message) {
        int sent = 0;
        for (WebSocket client : connections()) {
            if (client.isOpen()) {
                client.send(message);
                sent++;
            }
        }
        return sent;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        if (!PATH.equals(request.getResourceDescriptor())) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path: " + request.getResourceDescriptor());
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() {
        System.out.println("push server listening on ws://127.0.0.1:" + getPort() + PATH);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("client connected, Cookie: " + handshake.getFieldValue("Cookie"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("client closed: " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("client said: " + message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }
}
