/*
 * Stand-in for the native library p2psclient (the natives of zensaren.P2PSClient), as a
 * Robolectric shadow: no source or build of the P2P engine can be had. Per client it keeps the
 * play list and the play state. Inner ("raw") mode: getRaw hands out a synthetic stream through
 * the client's own DataItem pool: the video and audio header JSON, codec config, then video frames
 * at 25 fps and AAC-sized audio frames (1024 stereo samples at 48 kHz) with rising pts, then the
 * end item. System-player ("tsserver") mode: port() is a loopback HTTP server whose /live.m3u8,
 * /live.ts and /livep.ts redirect to the file URL; the MediaPlayer that opens it is the host's.
 * A file URL may carry duration=<ms> (default 10000), live=1 and error=1 (the client fails).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import android.os.SystemClock;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import info.FileTimeInfo;
import zensaren.P2PSClient;
import zensaren.P2PSManager;

@Implements(P2PSClient.class)
public class ShadowP2PSClient {
    public static final int VIDEO_FRAME_MS = 40;
    public static final double AUDIO_FRAME_MS = 1024 * 1000.0 / 48000;
    /** Loopback port -> client, so that the host's MediaPlayer learns the stream's length. */
    public static final Map<Integer, ShadowP2PSClient> SERVERS = new ConcurrentHashMap<>();

    @RealObject
    private P2PSClient client;
    private String mode;
    private HttpServer server;
    private final List<String> urls = new ArrayList<>();
    private boolean opened, started, playing, headersSent, endSent;
    private int base;
    private int nextVideo;
    private double nextAudio;
    private long playStart, played;

    @Implementation
    protected synchronized boolean open(Object ctx, P2PSManager mgr, String mode) {
        this.mode = mode;
        opened = true;
        if ("tsserver".equals(mode)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", ex -> {
                    String url = current();
                    ex.getResponseHeaders().set("Location", url == null ? "" : url);
                    ex.sendResponseHeaders(url == null ? 404 : 302, -1);
                    ex.close();
                });
                server.start();
                SERVERS.put(server.getAddress().getPort(), this);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected synchronized void close() {
        opened = false;
        playing = false;
        if (server != null) {
            SERVERS.remove(server.getAddress().getPort());
            server.stop(0);
            server = null;
        }
    }

    private String current() {
        return urls.isEmpty() ? null : urls.get(0);
    }

    private int param(String name, int def) {
        Matcher m = Pattern.compile("[?&]" + name + "=(\\d+)").matcher(current() == null ? "" : current());
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    @Implementation
    protected synchronized boolean addFile(String url, String name, String opts, int start, int duration, int index,
            int type) {
        int at = index == -1 ? urls.size() : index;
        if (at < 0 || at > urls.size()) {
            return false;
        }
        urls.add(at, url);
        return true;
    }

    @Implementation
    protected synchronized boolean removeFile(int index) {
        if (index < 0 || index >= urls.size()) {
            return false;
        }
        urls.remove(index);
        return true;
    }

    @Implementation
    protected synchronized void clear() {
        urls.clear();
    }

    @Implementation
    protected synchronized int fileCount() {
        return urls.size();
    }

    @Implementation
    protected synchronized boolean fileReady(int index) {
        return index >= 0 && index < urls.size();
    }

    @Implementation
    protected synchronized void play() {
        if (!playing) {
            playStart = SystemClock.uptimeMillis();
        }
        playing = true;
        started = true;
    }

    @Implementation
    protected synchronized void pause() {
        if (playing) {
            played += SystemClock.uptimeMillis() - playStart;
        }
        playing = false;
    }

    /** Stream time served so far (tsserver mode). */
    private long position() {
        return base + played + (playing ? SystemClock.uptimeMillis() - playStart : 0);
    }

    /** What is left to play from the seek base, for the host's MediaPlayer. */
    public synchronized int remaining() {
        return isLive() ? Integer.MAX_VALUE / 2 : duration() - base;
    }

    @Implementation
    protected synchronized boolean ready() {
        return opened && started && current() != null;
    }

    @Implementation
    protected synchronized boolean error() {
        return param("error", 0) == 1;
    }

    @Implementation
    protected synchronized boolean stopped() {
        if ("raw".equals(mode)) {
            return endSent;
        }
        return current() != null && !isLive() && position() >= duration();
    }

    @Implementation
    protected boolean bufferring() {
        return false;
    }

    @Implementation
    protected synchronized boolean isLive() {
        return param("live", 0) == 1;
    }

    @Implementation
    protected boolean noSignal() {
        return false;
    }

    @Implementation
    protected synchronized int duration() {
        return isLive() ? 0 : param("duration", 10000);
    }

    @Implementation
    protected int inTimeShiftMode() {
        return 0;
    }

    /** Seeks restart the emission at the new position. */
    @Implementation
    protected synchronized boolean seek(int time) {
        if (current() == null || time < 0) {
            return false;
        }
        base = time;
        played = 0;
        playStart = SystemClock.uptimeMillis();
        nextVideo = time;
        nextAudio = time;
        headersSent = false;
        endSent = false;
        return true;
    }

    @Implementation
    protected boolean seekToKeyFrame(int time) {
        return seek(time - time % 1000);
    }

    /** The synthetic stream carries no time code. */
    @Implementation
    protected boolean seekByTimeCode(double timeCode, boolean abs, boolean precise, boolean resume) {
        return false;
    }

    @Implementation
    protected synchronized int port() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    @Implementation
    protected synchronized String getStatus() {
        return "mode=" + mode + " files=" + urls.size() + " next=" + nextVideo + (endSent ? " end" : "");
    }

    /** The id of the playing file: the last path segment of its URL. */
    @Implementation
    protected synchronized String getCurrentPlayVsid() {
        return current() == null ? null : current().replaceAll("[?#].*", "").replaceAll(".*/", "");
    }

    /** Raw mode: the pts are stream times already; tsserver mode: the player starts at the seek base. */
    @Implementation
    protected synchronized int getOutSidePlayerStreamTime(int playerTime) {
        return "raw".equals(mode) ? playerTime : base + playerTime;
    }

    @Implementation
    protected double getOutSidePlayerTimeCode(int playerTime) {
        return 0;
    }

    @Implementation
    protected boolean getFileTimeInfo(int index, FileTimeInfo info) {
        return false;
    }

    private P2PSClient.DataItem item(int type, byte[] data, int pts) {
        P2PSClient.DataItem d = ReflectionHelpers.callInstanceMethod(client, "_getDataItem",
                ClassParameter.from(int.class, data.length), ClassParameter.from(int.class, type));
        System.arraycopy(data, 0, d.data, 0, data.length);
        d.size = data.length;
        d.pts = pts;
        d.dts = pts;
        return d;
    }

    /** Appends the items of up to maxMs of stream (1 s when -1); returns how many were added. */
    @Implementation
    protected synchronized int getRaw(List<P2PSClient.DataItem> out, int maxMs) {
        if (!opened || !playing || endSent || current() == null) {
            return 0;
        }
        int n = out.size();
        if (!headersSent) {
            headersSent = true;
            out.add(item(0, "{\"mime\":\"video/h264\",\"width\":640,\"height\":360,\"sarNum\":1,\"sarDen\":1}"
                    .getBytes(StandardCharsets.UTF_8), base));
            out.add(item(2, new byte[] {0, 0, 0, 1, 103, 66}, base));
            out.add(item(1, "{\"mime\":\"audio/aac\",\"sampleRate\":48000,\"channels\":2}"
                    .getBytes(StandardCharsets.UTF_8), base));
            out.add(item(3, new byte[] {17, -112}, base));
        }
        int end = isLive() ? Integer.MAX_VALUE : duration();
        int limit = (int) Math.min((long) end, (long) Math.min(nextVideo, (int) nextAudio) + (maxMs < 0 ? 1000 : maxMs));
        while (nextVideo < limit || nextAudio < limit) {
            if (nextVideo <= nextAudio) {
                out.add(item(4, new byte[512], nextVideo));
                nextVideo += VIDEO_FRAME_MS;
            } else {
                out.add(item(5, new byte[4096], (int) nextAudio));
                nextAudio += AUDIO_FRAME_MS;
            }
        }
        if (nextVideo >= end && nextAudio >= end) {
            out.add(item(8, new byte[0], end));
            endSent = true;
        }
        return out.size() - n;
    }
}
