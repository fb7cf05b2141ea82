/*
 * Tests a WebSocket signaling server for hosted games, using real client sockets on a port the
 * system picks. Before each test a fresh server starts; it signals readiness through a latch and
 * records server-side errors. Each test then connects Client instances that queue incoming text
 * and capture their close code. Helpers check and strip the "started" and "join" announcements to
 * get game and player ids, which the tests use to drive joining, rejection, two-way relaying,
 * ignored or unsupported input, and ending a game when its host closes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignalingServerTest {

    private SignalingServer server;
    /**
     * Thread-safe because the server's onError runs on server threads while the test thread reads
     * the list.
     */
    private final List<Exception> errors = new CopyOnWriteArrayList<>();

    /** A client that keeps every text it gets and the close code it ends with. */
    static class Client extends WebSocketClient {
        /**
         * Messages arrive on the client's own thread, so a blocking queue lets the test thread
         * wait for each one in order.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Completed once by onClose, so closeCode can wait for the code from another thread.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();

        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {}

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed.complete(code);
        }

        @Override
        public void onError(Exception ex) {}

        String next() throws InterruptedException {
            // Returns null after five seconds with no message; the assertion turns that into a
            // failure instead of a hang.
            var m = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(m, "no message within 5 s");
            return m;
        }

        int closeCode() throws Exception {
            // Throws a TimeoutException if the connection has not closed within five seconds.
            return closed.get(5, TimeUnit.SECONDS);
        }
    }

    @BeforeEach
    void start() throws InterruptedException {
        var started = new CountDownLatch(1);
        // Port 0 lets the operating system choose a free port, which connect reads back through
        // getPort.
        server = new SignalingServer(new InetSocketAddress("localhost", 0)) {
            @Override
            public void onStart() {
                super.onStart();
                started.countDown();
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                super.onError(conn, ex);
                errors.add(ex);
            }
        };
        server.start();
        // Waits for onStart so the port is bound before any test connects.
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.stop(1000);
    }

    /** Connects to the path; the server may already have closed it when this returns. */
    private Client connect(String path) throws InterruptedException {
        var c = new Client(URI.create("ws://localhost:" + server.getPort() + path));
        // The boolean result is not checked, because rejected paths may still complete the
        // handshake before the server sends "nope" and closes.
        c.connectBlocking(5, TimeUnit.SECONDS);
        return c;
    }

    private static String gameId(String started) {
        // Game ids are eight letters or digits: "started ab12CD34" gives "ab12CD34".
        assertTrue(started.matches("started [0-9a-zA-Z]{8}"), started);
        return started.substring("started ".length());
    }

    private static String playerId(Client host) throws InterruptedException {
        var join = host.next();
        // Each player who joins is announced to the host with a six-character id.
        assertTrue(join.matches("join [0-9a-zA-Z]{6}"), join);
        return join.substring("join ".length());
    }

    @Test
    void hostGetsGameIdAndPlayerJoinIsAnnounced() throws Exception {
        var host = connect("/skribbl/host");
        var id = gameId(host.next());
        var player = connect("/skribbl/join/" + id);
        playerId(host);
        assertTrue(player.isOpen());
    }

    @Test
    void unknownCodeAndOtherPathsGetNopeAndClose4000() throws Exception {
        for (var path : new String[] {"/skribbl/join/nosuchgm", "/other"}) {
            var c = connect(path);
            assertEquals("nope", c.next());
            assertEquals(4000, c.closeCode());
        }
    }

    @Test
    void messagesAreRelayedBetweenHostAndPlayers() throws Exception {
        var host = connect("/skribbl/host");
        var id = gameId(host.next());
        var first = connect("/skribbl/join/" + id);
        var firstId = playerId(host);
        var second = connect("/skribbl/join/" + id);
        var secondId = playerId(host);

        // Addresses a player id that was never issued; the later errors check expects this to be
        // dropped without a server error.
        host.send("message gone hello");
        host.send("message " + firstId + " hello  there you");
        host.send("message " + secondId + " hi");
        // The host's "message <id> <text>" reaches that player as "message <text>", keeping the
        // double space.
        assertEquals("message hello  there you", first.next());
        assertEquals("message hi", second.next());

        second.send("message back at  you");
        // In the other direction, the server inserts the sender's player id before the text it
        // relays to the host.
        assertEquals("message " + secondId + " back at  you", host.next());
        // Shows that the reply to the host and the message for the second player did not reach the
        // first player.
        assertTrue(first.received.isEmpty());
        assertTrue(errors.isEmpty(), errors::toString);
    }

    @Test
    void otherTextIsIgnoredAndBinaryCloses1003() throws Exception {
        var host = connect("/skribbl/host");
        var id = gameId(host.next());
        var player = connect("/skribbl/join/" + id);
        var playerId = playerId(host);

        player.send("hello");
        host.send("messages " + playerId + " x");
        // Only the exact "message" prefix is relayed, so the host's next frame being this one
        // shows that "hello" produced nothing.
        player.send("message after");
        assertEquals("message " + playerId + " after", host.next());
        host.send("message " + playerId + " after");
        assertEquals("message after", player.next());
        assertTrue(player.isOpen() && host.isOpen());

        // A binary frame closes only the sender, with 1003, and leaves the host connected.
        player.send(new byte[] {1, 2, 3});
        assertEquals(1003, player.closeCode());
        assertTrue(host.isOpen());
    }

    @Test
    void closingTheHostEndsItsGame() throws Exception {
        var host = connect("/skribbl/host");
        var id = gameId(host.next());
        var player = connect("/skribbl/join/" + id);
        playerId(host);

        host.closeBlocking();
        player.send("message anyone there");
        // Once the host leaves, the server closes its remaining players with 4000.
        assertEquals(4000, player.closeCode());
        var late = connect("/skribbl/join/" + id);
        assertEquals("nope", late.next());
        assertEquals(4000, late.closeCode());
    }
}
