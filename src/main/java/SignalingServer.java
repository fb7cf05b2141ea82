/*
 * Runs a WebSocket server that matches game hosts with players by game code. A connection to
 * /skribbl/host creates a Game with an unused eight-character ID and replies "started <id>". A
 * connection to /skribbl/join/<id> adds the socket to that game as a player. Any other path gets
 * "nope" and is closed with code 4000. Text starting with "message " is routed through the
 * sender's game, and binary frames close the connection. The games map is shared by every handler
 * and is searched by socket when a message or close arrives.
 */
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SignalingServer extends WebSocketServer {

    /**
     * Maps each game ID to its Game, and holds only games whose host is still connected.
     */
    private Map<String, Game> games;

    public static void main(String[] args) {
        var server = new SignalingServer(new InetSocketAddress("localhost", 443));
        // run() serves on the calling thread, so main does not return while the server is running.
        server.run();
    }

    public SignalingServer(InetSocketAddress address) {
        super(address);
        this.games = new ConcurrentHashMap<>();
    }

    @Override
    public void onStart() {
        System.out.println("started server");
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        var path = socket.getResourceDescriptor();
        System.out.println("new connection to " + socket.getRemoteSocketAddress() + ", path: " + path);
        if (path.startsWith("/skribbl/host")) {
            var g = new Game(genUnusedID(), socket);
            games.put(g.id, g);
            socket.send("started " + g.id);
            System.out.println("started game " + g.id);
        } else if (path.startsWith("/skribbl/join/")) {
            // "/skribbl/join/abc" splits into "", "skribbl", "join" and "abc", so index 3 is the
            // game code.
            var id = path.split("/", 4)[3];
            var g = games.get(id);
            if (g == null) {
                socket.send("nope");
                // 4000 falls in the 4000–4999 range that RFC 6455 leaves for applications.
                socket.close(4000, "invalid game code");
            } else g.addClient(socket);
        } else {
            System.err.println("invalid connection attempt \"" + path + "\"");
            socket.send("nope");
            socket.close(4000, "invalid request path");
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        System.out.println("closed " + socket.getRemoteSocketAddress() + " with exit code " + code + " additional info: " + reason);
        // remove from games
        var g = gameWithClient(socket);
        if (g != null) {
            if (g.host == socket) {
                // When the host leaves, the whole game is dropped, but the player sockets are not
                // closed here.
                games.remove(g.id);
                System.out.println("closed game " + g.id);
            } else g.removeClient(socket);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        System.out.println("received message from " + socket.getRemoteSocketAddress() + ": \"" + message + "\"");
        if (message.startsWith("message ")) {
            Game g = gameWithClient(socket);
            // A "message" from a socket that is in no game ends that connection.
            if (g == null) socket.close(4000, "not currently in any game");
            else g.handleMessage(socket, message);
        } else System.err.println("can't interpret message: \"" + message + "\"");
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer message) {
        // unsupported operation
        socket.close(CloseFrame.REFUSE);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) System.err.print("an error occured: ");
        else System.err.print("an error occurred on connection " + conn.getRemoteSocketAddress() + ": ");
        ex.printStackTrace();
    }

    /**
     * Scans every game and returns the first one where the socket is the host or a player, or null
     * if there is none.
     */
    private Game gameWithClient(WebSocket socket) {
        for (var g : games.values()) {
            if (g.host == socket || g.hasClient(socket)) return g;
        }
        return null;
    }

    private String genUnusedID() {
        var id = Game.genID();
        while (games.containsKey(id)) id = Game.genID();
        return id;
    }
}
