/* The VOD role of the stand-in server (StandInServer). */
package stubs;

import com.sun.net.httpserver.HttpServer;

final class VmsStandIn {
    private VmsStandIn() {
    }

    static void register(HttpServer server) {
    }
}
