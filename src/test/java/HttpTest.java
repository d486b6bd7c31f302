import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Requests from op 63/240 126 to servers on this machine, on ports that the system picks.
public class HttpTest {
    /**
     * A Vector because the handlers run on the server's threads while the tests read on their own.
     */
    private static final Vector requests = new Vector();

    private static HttpServer server() throws Exception {
        // Port 0 lets the system pick a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // The Connection header is recorded so that the tests can expect "Close".
                requests.addElement(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Connection"));
                if (path.equals("/moved")) {
                    exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/new");
                    // -1 means the response has no body.
                    exchange.sendResponseHeaders(302, -1);
                } else if (path.equals("/chunked")) {
                    // 128 blocks of 64 KiB, 8 MiB in all. "delivered" is recorded only if the
                    // client reads to the end without closing.
                    exchange.sendResponseHeaders(200, 0);    // no length: sent in chunks
                    try {
                        for (int i = 0; i < 128; i++) {
                            exchange.getResponseBody().write(new byte[65536]);
                        }
                        exchange.getResponseBody().close();
                        requests.addElement("delivered");
                    } catch (java.io.IOException e) {
                        requests.addElement("dropped");
                    }
                } else {
                    exchange.sendResponseHeaders(200, 2);
                    exchange.getResponseBody().write("ok".getBytes());
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Waits up to 100 x 50 ms, 5 s, for the connection to finish.
     */
    private static void request(String url) throws Exception {
        Host.load(63, 240, 126, 2, 63, 240, 126, 2, 17);   // string 0 requested, twice
        Engine.setString(0, url);
        requests.removeAllElements();
        CGame.nextFrame();
        assertTrue(Engine.connectionActive);
        for (int i = 0; i < 100 && Engine.connectionActive; i++) {
            Thread.sleep(50);
        }
        assertFalse(Engine.connectionActive);
    }

    @Test
    public void aPostGoesOutAndASecondOneToo() throws Exception {
        HttpServer server = server();
        request("http://127.0.0.1:" + server.getAddress().getPort() + "/hello");
        assertEquals("[POST /hello Close]", requests.toString());
        // The second frame runs the second request op.
        CGame.nextFrame();
        for (int i = 0; i < 100 && requests.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, requests.size());
        server.stop(0);
    }

    @Test
    public void aRedirectIsFollowed() throws Exception {
        HttpServer server = server();
        request("http://127.0.0.1:" + server.getAddress().getPort() + "/moved");
        assertEquals("[POST /moved Close, POST /new Close]", requests.toString());
        server.stop(0);
    }

    @Test
    public void aReplyWithNoLengthIsReadToItsEnd() throws Exception {
        HttpServer server = server();
        request("http://127.0.0.1:" + server.getAddress().getPort() + "/chunked");
        for (int i = 0; i < 100 && requests.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("[POST /chunked Close, delivered]", requests.toString());
        server.stop(0);
    }

    @Test
    public void theWatchdogDropsASilentServer() throws Exception {
        // Accepts connections but never answers.
        ServerSocket silent = new ServerSocket(0);
        Host.load(63, 240, 126, 2, 17);
        Engine.setString(0, "http://127.0.0.1:" + silent.getLocalPort() + "/");
        CGame.nextFrame();
        Socket socket = silent.accept();
        // Still active after 15 s, and expected to be dropped within a further 10 s.
        Thread.sleep(15000);
        assertTrue(Engine.connectionActive);
        for (int i = 0; i < 100 && Engine.connectionActive; i++) {
            Thread.sleep(100);
        }
        assertFalse(Engine.connectionActive);
        socket.close();
        silent.close();
    }
}
