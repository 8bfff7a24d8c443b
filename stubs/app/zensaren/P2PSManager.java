/*
 * Stand-in for the manager of the native P2P engine (no source or package of it can be had). It
 * keeps the flags, cache roots and download list in memory and queues no events. readHttpRtmfpFile
 * does a real HTTP GET on a worker thread: the licence, ownership and diagnose requests travel
 * through it. RTMFP itself is not rebuilt: an RTMFP host is read over HTTP.
 */
package zensaren;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.ByteRange;
import app.media.DataCallback;
import app.media.RangeListener;
import app.media.RequestHeader;

public class P2PSManager {

    public static class P2PSMgrEventInfo {
        public String eventId;
        public int eventCode;
        public String vsid;
    }

    public boolean allowP2P, allowRtmfpGet, allowDownload, eventsQueue;
    public int maxDownloads = 32;
    public final Map<String, Boolean> cacheRoots = new LinkedHashMap<String, Boolean>();
    public final Map<String, String> files = new LinkedHashMap<String, String>();

    public boolean open(String paramsJson) {
        try {
            allowP2P = new JSONObject(paramsJson).optBoolean("allow_p2p", false);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public synchronized void close() {
        files.clear();
        cacheRoots.clear();
    }

    public void setAllowP2P(boolean allow) {
        allowP2P = allow;
    }

    public void setAllowRtmfpGet(boolean allow) {
        allowRtmfpGet = allow;
    }

    public void allowDownload(boolean allow) {
        allowDownload = allow;
    }

    public synchronized String getFiles() {
        return new JSONArray(files.keySet()).toString();
    }

    public synchronized boolean existsFile(String vsid) {
        return files.containsKey(vsid);
    }

    /** Records the download with the keys that P2PManager.parseVideoInfo reads; nothing is fetched. */
    public synchronized boolean createDownload(String vsid, String id, String params, int fileType, int permission) {
        if (vsid == null || vsid.equals("")) {
            return false;
        }
        try {
            JSONObject info = new JSONObject().put("vsid", vsid).put("vid", id == null ? "" : id)
                    .put("downloadPolicy", permission).put("extra", params == null ? "" : params)
                    .put("forDownload", true).put("forPlay", false).put("live", false).put("onDiskSize", 0L)
                    .put("percent", 0).put("root", cacheRoots.isEmpty() ? "" : cacheRoots.keySet().iterator().next())
                    .put("useTime", System.currentTimeMillis());
            files.put(vsid, info.toString());
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public synchronized boolean setDownloadType(String vsid, int fileIndex, boolean download, String extra) {
        return files.containsKey(vsid);
    }

    public synchronized boolean removeFile(String vsid) {
        return files.remove(vsid) != null;
    }

    public int getMaxDownloads() {
        return maxDownloads;
    }

    public void setMaxDownload(int max) {
        maxDownloads = max;
    }

    public boolean cacheSpaceTooSmall() {
        return false;
    }

    public synchronized boolean addCacheRoot(String root, boolean force) {
        return cacheRoots.put(root, force) == null || force;
    }

    public synchronized boolean removeCacheRoot(String root, boolean force) {
        return cacheRoots.remove(root) != null;
    }

    public synchronized String getCacheRoots() {
        StringBuilder sb = new StringBuilder();
        for (String root : cacheRoots.keySet()) {
            sb.append(sb.length() == 0 ? "" : "|").append(root);
        }
        return sb.toString();
    }

    public synchronized String getFileInfo(String vsid) {
        return vsid == null ? null : files.get(vsid);
    }

    public int getProxyPort() {
        return 0;
    }

    public void enableEventsQueue(boolean enable) {
        eventsQueue = enable;
    }

    /** The stand-in produces no events. */
    public boolean pullEvent(P2PSMgrEventInfo info) {
        return false;
    }

    /**
     * GETs pathOrUrl when it is absolute, else the HTTP root (or the RTMFP host over HTTP) plus the
     * path, on a worker thread; answers (isError, isNotFound, body).
     */
    public void readHttpRtmfpFile(final String httpRoot, final String rtmfpHost, final String pathOrUrl,
            final DataCallback cb) {
        new Thread("P2PSManager-read") {
            @Override
            public void run() {
                String url = pathOrUrl == null ? "" : pathOrUrl;
                if (!url.contains("://")) {
                    url = (httpRoot != null ? httpRoot : "http://" + rtmfpHost) + url;
                }
                int code;
                byte[] body;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(30000);
                    c.setReadTimeout(30000);
                    code = c.getResponseCode();
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                    }
                    c.disconnect();
                    body = out.toByteArray();
                } catch (Exception e) {
                    cb.onData(true, false, null);
                    return;
                }
                cb.onData(code < 200 || code >= 300, code == 404, body);
            }
        }.start();
    }

    public void readHttpRanges(String vsid, String id, RequestHeader header, ByteRange[] ranges, RangeListener cb) {
        cb.onResponseHeader(-1, null, -1, -1, "unsupported");
        cb.onResponseEnd(false);
    }

    public void readRtmfpRanges(String vsid, String id, RequestHeader header, ByteRange[] ranges, int flags,
            RangeListener cb) {
        cb.onResponseHeader(-1, null, -1, -1, "unsupported");
        cb.onResponseEnd(false);
    }

    /** Unknown here: -1. */
    public static int getAudioOutputLatency(int streamType) {
        return -1;
    }
}
