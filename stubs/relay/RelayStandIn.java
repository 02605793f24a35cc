package relay;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the messenger's relay server, which can't be had here: a WebSocket relay on
 * 127.0.0.1 at a free port, built on okhttp's MockWebServer. It serves /ws, keeps a subscription
 * only when its auth matches the token held for that inbox or mailbox, delivers each posted message
 * to its subscribers with one seq that rises across all messages, and can drop or close its connections.
 */
public class RelayStandIn implements AutoCloseable {
    private final int port;
    private MockWebServer server;
    /** Tokens and subscriptions are keyed "welcome:<inbox id>" or "mailbox_message:<mailbox id>". */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<WebSocket, Set<String>> sockets = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicLong lastSeq = new AtomicLong();
    private final AtomicInteger connections = new AtomicInteger();

    public RelayStandIn() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // A fixed port lets the relay serve again after drop(), and MockWebServer reuses it.
        server = serve();
    }

    private MockWebServer serve() throws IOException {
        MockWebServer relay = new MockWebServer();
        relay.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/ws".equals(request.getPath())) return new MockResponse().setResponseCode(404);
                return new MockResponse().withWebSocketUpgrade(new Connection());
            }
        });
        relay.start(InetAddress.getByName("127.0.0.1"), port);
        return relay;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void inbox(String inboxId, String auth) {
        tokens.put("welcome:" + inboxId, auth);
    }

    public void mailbox(String mailboxId, String auth) {
        tokens.put("mailbox_message:" + mailboxId, auth);
    }

    /** Every subscription asked for, in order, accepted or not. */
    public List<String> requests() {
        return requests;
    }

    public int connections() {
        return connections.get();
    }

    /** Posts a new message to an inbox ("welcome") or mailbox ("mailbox_message"); returns its seq. */
    public long post(String type, String id) {
        long seq = lastSeq.incrementAndGet();
        deliver(type, id, seq);
        return seq;
    }

    /** Sends an earlier message again, as a relay does after a reconnect. */
    public void deliver(String type, String id, long seq) {
        String frame = "{\"type\":\"" + type + "\",\"envelope\":{\"seq\":" + seq + ",\"to\":" + JSONObject.quote(id) + "}}";
        sockets.forEach((ws, subscribed) -> {
            if (subscribed.contains(type + ":" + id)) ws.send(frame);
        });
    }

    /** Cuts every connection as a relay restart does, and serves again on the same port. */
    public void drop() throws IOException {
        close();
        server = serve();
    }

    /** Closes every connection with a close frame that carries the code, as a relay does when it stops cleanly. */
    public void closeConnections(int code) {
        sockets.keySet().forEach(ws -> ws.close(code, "restart"));
        sockets.clear();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
        sockets.clear();
    }

    private class Connection extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            connections.incrementAndGet();
            sockets.put(ws, ConcurrentHashMap.newKeySet());
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JSONObject op;
            try {
                op = new JSONObject(text);
            } catch (JSONException e) {
                return;
            }
            String key = "subscribe_welcome".equals(op.optString("op")) ? "welcome:" + op.optString("inbox_id")
                : "subscribe_mailbox".equals(op.optString("op")) ? "mailbox_message:" + op.optString("mailbox_id") : null;
            if (key == null) return;
            requests.add(key);
            Set<String> subscribed = sockets.get(ws);
            if (subscribed != null && op.optString("auth").equals(tokens.get(key))) subscribed.add(key);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            sockets.remove(ws);
            ws.close(code, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            sockets.remove(ws);
        }
    }
}
