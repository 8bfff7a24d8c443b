/*
 * The licence role of the stand-in server (StandInServer): stands in for the licence server.
 * It always refuses: every licence path (login, register, change password, refresh, activation
 * by hardware id, ownership poll) answers {"code":"AUTH","desc":...,"server_time":<s>}, the reply
 * form that app.license.LoginRequestCallback reads. It never grants or stores a licence.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenceStandIn {
    /** The paths the app's licence code sends to. */
    static final String[] PATHS = {"/logon.sjs", "/regsn.sjs", "/chpwd.sjs", "/refresh.sjs", "/activate.sjs", "/single.sjs"};

    /** Every request URI it has refused, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private LicenceStandIn() {
    }

    static void register(HttpServer server) {
        for (String path : PATHS) {
            server.createContext(path, ex -> {
                requests.add(ex.getRequestURI().toString());
                String body = "{\"code\":\"AUTH\",\"desc\":\"refused\",\"server_time\":"
                        + System.currentTimeMillis() / 1000 + "}";
                StandInServer.reply(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
            });
        }
    }
}
