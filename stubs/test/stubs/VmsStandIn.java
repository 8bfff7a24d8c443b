/*
 * The VOD role of the stand-in server (StandInServer): stands in for the VOD server ("VMS").
 * GET /api (IVMSCoreRTF.PATH) answers action listVideos or searchVideos from the data file
 * stubs/test/vms-data.json (videos with tags, playlists with episodes, live channels), filtered by
 * type, cid, vid and keyword (on the title for priority 1, on the tags for priority 2), sorted and
 * paged; thumbnails and asset images (/vod/..., /query/...) are one placeholder PNG.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class VmsStandIn {
    static final String DATA = "stubs/test/vms-data.json";

    private VmsStandIn() {
    }

    static void register(HttpServer server) {
        server.createContext("/api", ex -> {
            JsonObject reply = answer(query(ex.getRequestURI().getRawQuery()));
            StandInServer.reply(ex, 200, "application/json; charset=utf-8",
                    new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
        });
        // Image URLs carry "//" after the host ("//vod/x.jpg" reads as an authority), so match on the raw text.
        server.createContext("/", ex -> {
            String raw = ex.getRequestURI().toString().replaceAll("/+", "/");
            if (raw.startsWith("/vod/") || raw.startsWith("/query/")) {
                StandInServer.reply(ex, 200, "image/png", placeholder());
            } else {
                StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            }
        });
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static List<JsonObject> items() throws IOException {
        List<JsonObject> all = new ArrayList<>();
        String text = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
        for (JsonElement e : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("items")) {
            all.add(e.getAsJsonObject());
        }
        return all;
    }

    static JsonObject answer(Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", "");
        String type = q.getOrDefault("type", "video");
        String cid = q.get("cid");
        String vid = q.get("vid");
        String keyword = q.get("keyword");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items()) {
            String vodType = str(item, "vodType");
            if (!typeMatches(action, type, vodType)) {
                continue;
            }
            if (cid != null && !cid.isEmpty() && !"all".equals(cid) && !hasCid(item, cid)) {
                continue;
            }
            if (vid != null && !vid.equals(str(item, "id")) && !vid.equals(str(item, "linkId"))) {
                continue;
            }
            if ("searchVideos".equals(action) && !keywordMatches(item, keyword, q.getOrDefault("priority", "1"))) {
                continue;
            }
            if ("searchVideos".equals(action) || "listVideos".equals(action)) {
                found.add(item);
            }
        }
        sort(found, q.get("sort"));
        int total = found.size();
        int size = number(q.get("page_size"), total);
        int no = "1".equals(q.get("paged")) ? number(q.get("page_no"), 1) : 1;
        size = size <= 0 ? Math.max(total, 1) : size;
        int pageCount = (total + size - 1) / size;
        JsonArray result = new JsonArray();
        for (int i = (no - 1) * size; i >= 0 && i < Math.min(total, no * size); i++) {
            result.add(found.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        reply.addProperty("pageNo", no);
        reply.addProperty("pageSize", size);
        reply.addProperty("pageCount", pageCount);
        reply.addProperty("total", total);
        return reply;
    }

    /** listVideos names the type ("video", "playlist", "all"); searchVideos numbers it (0 videos, 2 playlists, else both). */
    static boolean typeMatches(String action, String type, String vodType) {
        if ("searchVideos".equals(action)) {
            return "0".equals(type) ? "video".equals(vodType) : "2".equals(type) ? "playlist".equals(vodType) : true;
        }
        return "all".equals(type) || type.equalsIgnoreCase(vodType);
    }

    static boolean hasCid(JsonObject item, String cid) {
        JsonArray cids = item.getAsJsonArray("cid");
        if (cids != null) {
            for (JsonElement c : cids) {
                if (cid.equals(c.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Priority 1: the title holds the keyword. Priority 2: each "|"-part of the keyword is one of the tags. */
    static boolean keywordMatches(JsonObject item, String keyword, String priority) {
        if (keyword == null || keyword.isEmpty()) {
            return true;
        }
        if (!"2".equals(priority)) {
            return str(item, "name").toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
        }
        String tags = "," + str(item, "tags").toLowerCase(Locale.ROOT).replace(" ", "") + ",";
        for (String part : keyword.split("\\|")) {
            if (!part.trim().isEmpty() && !tags.contains("," + part.trim().toLowerCase(Locale.ROOT) + ",")) {
                return false;
            }
        }
        return true;
    }

    /** "created_time desc" sorts on the item field createdTime; numbers by value, text by order. */
    static void sort(List<JsonObject> found, String sort) {
        if (sort == null || sort.trim().isEmpty()) {
            return;
        }
        String[] parts = sort.trim().split("\\s+");
        StringBuilder field = new StringBuilder();
        for (String w : parts[0].split("_")) {
            field.append(field.length() == 0 ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
        }
        String key = field.toString();
        Comparator<JsonObject> order = (a, b) -> {
            JsonElement x = a.get(key);
            JsonElement y = b.get(key);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            if (x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()) {
                return Double.compare(x.getAsDouble(), y.getAsDouble());
            }
            return x.getAsString().compareTo(y.getAsString());
        };
        found.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
    }

    static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String str(JsonObject item, String key) {
        JsonElement e = item.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static byte[] png;

    /** A solid slate-blue 160x90 image. */
    static synchronized byte[] placeholder() {
        if (png == null) {
            BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 90; y++) {
                for (int x = 0; x < 160; x++) {
                    image.setRGB(x, y, 0x3A5A8C);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = out.toByteArray();
        }
        return png;
    }
}
