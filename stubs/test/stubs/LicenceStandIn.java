/* The licence role of the stand-in server (StandInServer). */
package stubs;

import com.sun.net.httpserver.HttpServer;

final class LicenceStandIn {
    private LicenceStandIn() {
    }

    static void register(HttpServer server) {
    }
}
