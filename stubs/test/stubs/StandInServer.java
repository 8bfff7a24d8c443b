/*
 * Stand-in for the app's outside servers (licence server, VOD server "VMS", update server): one
 * JDK HTTP server on 127.0.0.1:18321, the address that the app's settings name (see README).
 * Started by the tests that need it and by the start command.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18321;
    public static final String ROOT = "http://" + HOST + ":" + PORT;

    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        LicenceStandIn.register(s);
        VmsStandIn.register(s);
        UpdateStandIn.register(s);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Sends a whole reply with its length; the CORS header lets the live page read it. */
    public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
