/* The update role of the stand-in server (StandInServer). */
package stubs;

import com.sun.net.httpserver.HttpServer;

final class UpdateStandIn {
    private UpdateStandIn() {
    }

    static void register(HttpServer server) {
    }
}
