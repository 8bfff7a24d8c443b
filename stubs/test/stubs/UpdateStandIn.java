/*
 * The update role of the stand-in server (StandInServer): stands in for the app's update server
 * and for the hosts that the diagnose screen probes.
 * - /update.json: {"verCode","hashCode","installer","fileSize","name"} built from the APK file it
 *   serves (target/resources.ap_, the build's own apk);
 *   verCode is the system property update.verCode (default 1, the manifest's versionCode: no update).
 * - /update.apk: that file, honouring "Range: bytes=N-" (the update thread's resume) with 206.
 * - /index.html, /crossdomain.xml, /global/player.swf: plain replies for the diagnose checks.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UpdateStandIn {
    /** The Range header of the last APK request (null when it had none). */
    public static volatile String lastRange;

    private UpdateStandIn() {
    }

    static void register(HttpServer server) {
        server.createContext("/update.json", ex -> {
            byte[] apk = apk();
            if (apk == null) {
                StandInServer.reply(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String json = "{\"verCode\":\"" + System.getProperty("update.verCode", "1") + "\",\"hashCode\":\"" + md5(apk)
                    + "\",\"installer\":\"" + StandInServer.ROOT + "/update.apk\",\"fileSize\":" + apk.length
                    + ",\"name\":\"update.apk\"}";
            StandInServer.reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/update.apk", UpdateStandIn::apkReply);
        plain(server, "/index.html", "text/html", "<html><body>ok</body></html>");
        plain(server, "/crossdomain.xml", "text/xml",
                "<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\"/></cross-domain-policy>");
        plain(server, "/global/player.swf", "application/x-shockwave-flash", "FWS");
    }

    private static void plain(HttpServer server, String path, String type, String body) {
        server.createContext(path, ex -> StandInServer.reply(ex, 200, type, body.getBytes(StandardCharsets.UTF_8)));
    }

    private static void apkReply(HttpExchange ex) throws IOException {
        byte[] apk = apk();
        if (apk == null) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange = range;
        int start = 0;
        int end = apk.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            start = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(apk, start, end - start + 1);
        }
    }

    private static byte[] apk() throws IOException {
        File f = new File("target/resources.ap_");
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
