/*
 * Relays text messages between one host socket and the player sockets that joined its game. Each
 * player gets a random six-character ID, and that ID is announced to the host with "join <id>". A
 * host message names the target player's ID as its second word. A player message is forwarded to
 * the host, prefixed with the sender's ID. IDs come from SecureRandom over 62 letters and digits.
 */
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;

public class Game {

    private static final SecureRandom RANDOM = new SecureRandom();

    public final String id;
    public final WebSocket host;
    private final Map<String, WebSocket> clients;

    public Game(String id, WebSocket host) {
        this.id = id;
        this.host = host;
        this.clients = new ConcurrentHashMap<>();
    }

    void handleMessage(WebSocket socket, String message) {
        if (socket == host) {
            // A host message "message <playerID> <text>" is split at most twice, so m[2] keeps any
            // spaces inside the text.
            var m = message.split(" ", 3);
            var recipient = clients.get(m[1]);
            // The player may have left, or never have been in this game.
            if (recipient == null) {
                System.err.println("no player " + m[1] + " in game " + id);
                return;
            }
            recipient.send("message " + m[2]);
            System.out.println("message from host " + id + " to player " + m[1] + ": " + m[2]);
        } else {
            // A player's "message hello there" is sent on as "message <playerID> hello there".
            host.send("message " + getClientID(socket) + " " + message.split(" ", 2)[1]);
            System.out.println("message from player " + getClientID(socket) + " to host " + id + ": " + message.split(" ", 2)[1]);
        }
    }

    boolean hasClient(WebSocket client) {
        return clients.containsValue(client);
    }

    void addClient(WebSocket client) {
        // Draws new IDs until one is not already a key in clients.
        var id = genID(6);
        while (clients.containsKey(id))
            id = genID(6);
        clients.put(id, client);
        host.send("join " + id);
    }

    void removeClient(WebSocket client) {
        // Removing through the values view deletes the entry that maps to this socket.
        clients.values().remove(client);
    }

    private String getClientID(WebSocket client) {
        for (var k : clients.keySet()) {
            if (clients.get(k) == client) {
                return k;
            }
        }
        return null;
    }

    static String genID() {
        return genID(8);
    }

    static String genID(int length) {
        String id = "";
        for (int i = 0; i < length; i++) {
            // For example, 5 becomes '5', 10 becomes 'a', and 36 becomes 'A'.
            int c = RANDOM.nextInt(62);
            // map 0-61 onto 0-9, a-z, A-Z
            id += (char) (c + (c < 10
                    ? '0' : c < 36
                    ? 'a' - 10 : 'A' - 36));
        }
        return id;
    }


}
