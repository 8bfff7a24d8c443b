/*
 * Runs an Android service that hosts a peer-to-peer download manager and at most one playback
 * session, and exposes both to bound apps through the binder stub built in onCreate. Nearly every
 * entry point takes the service lock, checks whether the manager or the session exists, and
 * forwards the call, so calls made before beginPlay or after endPlay return neutral defaults. A
 * Handler made in onCreate pulls manager events every 500 ms while an app is bound and relays
 * them, and player messages, to listeners the app registered. Download permission and P2P use are
 * recomputed from shared preferences, bind count, foreground state and the active network type;
 * cache roots are saved in the same preferences and passed to the manager at the next start.
 */
package welbetor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import app.media.ByteRange;
import app.media.DataCallback;
import app.media.DownloadService;
import app.media.P2PMediaPlayer;
import app.media.RangeListener;
import app.media.RequestHeader;
import media.listener.BufferingListener;
import media.listener.DownloadCreatedListener;
import media.listener.DownloadFailedListener;
import media.listener.DownloadFinishedListener;
import media.listener.FileDownloadProgressListener;
import media.listener.FileListChangedListener;
import media.listener.HttpDataListener;
import media.listener.RangeResponseCallback;
import media.listener.VideoSizeListener;

import info.FileTimeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient;
import zensaren.P2PSManager;

public class P2PSService extends Service {
    public static final String TAG = "P2PSService";

    /**
     * Registered in onCreate for connectivity changes and unregistered in onDestroy; each change
     * recomputes download permission and the effective P2P flag under the service lock.
     */
    public BroadcastReceiver _networkChangedReceiver;
    /**
     * This and the four listener fields below are set by the app through the binder setters and
     * read under the service lock. They are all set back to null in onUnbind, and null means that
     * kind of callback is skipped.
     */
    public VideoSizeListener _onVideoSizeChanged;
    public FileListChangedListener _onFileListChangedListener;
    public FileDownloadProgressListener _onFileDownloadProgressListener;
    public BufferingListener _onBufferUpdate;
    public DownloadFinishedListener _onDownloadFinished;
    /**
     * Created and opened in onCreate, closed and set to null in onDestroy. Methods that need it
     * return false, 0 or null once it is gone, except _pullEvents, which needs it to be set.
     */
    public P2PSManager _mgr;
    /**
     * Number of outstanding binds. onBind raises it and onUnbind lowers it; reaching zero stops
     * event polling and marks the service as background, which can turn downloading off.
     */
    public int _appRefCount = 0;
    /**
     * Current playback session, non-null only between a successful beginPlay and endPlay or
     * onDestroy. Most playback queries check it first and return their default when it is null.
     */
    public P2PSClient _client;
    /**
     * Last surface passed to setSurface; kept so a player created later in beginPlay is built with
     * it.
     */
    public Surface _surface;
    /**
     * Player built only when beginPlay settles on "raw" mode; it stays null in "tsserver" mode,
     * which is how usingRaw tells the two modes apart.
     */
    public P2PMediaPlayer _player;
    /**
     * Built in onCreate on the thread running it; runs event polling and player notifications, and
     * createDownload posts failure callbacks through it, so those listener calls happen on that
     * thread.
     */
    public Handler _handler;
    /**
     * The user's stored P2P preference. The manager only ever receives it ANDed with the network
     * not being expensive, as in onCreate, the receiver and setAllowP2P.
     */
    public boolean _allowP2P = false;
    /**
     * Starts true and is reset to true when the last app unbinds; updateAllowDownload only looks
     * at it when background downloading is disallowed.
     */
    public boolean _isBackground = true;
    /**
     * Result of the last updateAllowDownload, handed to apps by isCurrentAllowDownload without
     * taking the lock.
     */
    public boolean _currentAllowDownload = false;

    /**
     * The handler in onCreate also reacts to what codes 100, 101 and 103; this one drives the
     * polling loop.
     */
    public static final int MSG_PULL_EVENT = 0;

    /**
     * Callbacks waiting for the manager to report the outcome of one createDownload call.
     */
    public static class DownloadItem {
        public DownloadCreatedListener onCreate;
        public DownloadFailedListener onFailed;
    }

    /**
     * Keyed by the "event_id" taken from createDownload's params JSON. A second download with the
     * same id replaces the earlier entry; entries leave on their first matching event and all are
     * dropped in onUnbind.
     */
    public Map<String, DownloadItem> _downloadCallbacks = new HashMap<String, DownloadItem>();

    /**
     * Sends the demuxer's width and height to the listener, or 0 and 0 while no demuxer exists; it
     * does nothing without a player or a listener. The handler calls it for message 100.
     */
    private void _handleVideoSize() {
        // Callback to UI App, must be in UI thread.
        synchronized (this) {
            if (_player == null) return;

            if (_onVideoSizeChanged != null) {
                try {
                    _onVideoSizeChanged.onVideoSizeChanged(
                            _player.demuxer == null ? 0 : _player.demuxer.width,
                            _player.demuxer == null ? 0 : _player.demuxer.height);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Values above 100 are clamped to 100 and lower values, negatives included, pass unchanged;
     * for example 130 is reported as 100. Message 101 supplies progress in arg1 and message 103
     * forces 100.
     */
    private void _handleBufferUpdate(int progress) {
        // Callback to UI App, must be in UI thread.
        synchronized (this) {
            if (_player == null) return;

            if (_onBufferUpdate != null) {
                if (progress > 100) {
                    progress = 100;
                }

                try {
                    Log.v(TAG, "Buffering: " + progress);
                    _onBufferUpdate.onBufferingUpdate(progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Position of the raw player in milliseconds, taken from the later of the demuxer's last video
     * timestamp and the last decoded audio frame time, both divided by 1000. Example: lastPts
     * 5,000,000 and audio 5,040,000 give 5040. It returns 0 if there is no demuxer or neither
     * stream has a time, and -1 without a session or player.
     */
    public int getRawTime() {
        synchronized (this) {
            if (_client == null) return -1;

            if (_player != null) {
                long time = 0;
                if (_player.demuxer != null) {
                    long vtime = _player.demuxer.lastPts;
                    long atime;
                    // The audio decoder's lastFrame is checked and read inside one block under the
                    // decoder's own monitor, so the null test and the timeUs read see the same
                    // frame.
                    synchronized (_player.audioDecoder) {
                        if (_player.audioDecoder.lastFrame == null)
                            atime = -1;
                        else
                            atime = _player.audioDecoder.lastFrame.timeUs;
                    }
                    if (atime > vtime)
                        vtime = atime;
                    // -1 means neither stream has produced a time yet; time then stays at 0.
                    if (vtime != -1)
                        time = vtime;
                }
                // The millisecond count fits in an int until about 2^31 ms, roughly 24.8 days of
                // stream time.
                return (int)(time / 1000);
            }
            return -1;
        }
    }

    /**
     * Resumes the session first, then the raw player: with no demuxer the player is restarted,
     * otherwise video and audio are unpaused together so both streams continue.
     */
    public void play() {
        synchronized (this) {
            if (_client == null) return;
            _client.play();
            if (_player != null) {
                if (_player.demuxer == null) {
                    _player.restart();
                } else {
                    _player.demuxer.paused = false;
                    _player.audioDecoder.setPaused(false);
                }
            }
        }
    }

    /**
     * Pauses the session; the player side is only paused when a demuxer exists, since video and
     * audio are paused through it and its audio decoder.
     */
    public void pause() {
        synchronized (this) {
            if (_client == null) return;
            _client.pause();
            if (_player != null) {
                if (_player.demuxer != null) {
                    _player.demuxer.paused = true;
                    _player.audioDecoder.setPaused(true);
                }
            }
        }
    }

    /**
     * With a raw player the answer comes from the player's isReady; in tsserver mode from the
     * session's stopped state; with no session it is true.
     */
    public boolean isEof() {
        synchronized (this) {
            if (_client == null) return true;
            if (_player != null) {
                return _player.isReady();
            }
            return _client.stopped();
        }
    }

    /**
     * Uses exactly the checks isEof uses, so both return the same value in every state.
     */
    public boolean stopped() {
        synchronized (this) {
            if (_client == null) return true;
            if (_player != null) {
                return _player.isReady();
            }
            return _client.stopped();
        }
    }

    /**
     * False without a session; otherwise the session decides.
     */
    public boolean ready() {
        synchronized (this) {
            if (_client == null) return false;
            return _client.ready();
        }
    }

    /**
     * False without a session, so callers can't tell "no session" from "no error".
     */
    public boolean error() {
        synchronized (this) {
            if (_client == null) return false;
            return _client.error();
        }
    }

    /**
     * The raw player's own buffering flag; false in tsserver mode or with no session.
     */
    public boolean rawBufferring() {
        synchronized (this) {
            if (_client == null) return false;
            if (_player == null) return false;
            return _player.buffering;
        }
    }

    /**
     * The session's buffering state, which is also reported in raw mode, unlike rawBufferring.
     */
    public boolean bufferring() {
        synchronized (this) {
            if (_client == null) {
                Log.d(TAG, "bufferring no _client");
                return false;
            }
            return _client.bufferring();
        }
    }

    /**
     * True exactly when beginPlay built a raw player and no endPlay has followed.
     */
    public boolean usingRaw() {
        synchronized (this) {
            return _player != null;
        }
    }

    /**
     * Buffered duration reported by the raw player; 0 in tsserver mode or with no session.
     */
    public long getRawBufferLength() {
        synchronized (this) {
            if (_client == null) return 0;
            if (_player == null) return 0;
            return _player.getBufferedDurationUs();
        }
    }

    /**
     * 0 without a session; otherwise the session's value is passed through unchanged.
     */
    public int inTimeShiftMode() {
        synchronized (this) {
            if (_client == null) return 0;
            return _client.inTimeShiftMode();
        }
    }

    /**
     * 0 without a session.
     */
    public int duration() {
        synchronized (this) {
            if (_client == null) return 0;
            return _client.duration();
        }
    }

    public boolean isLive() {
        synchronized (this) {
            if (_client == null) return false;
            return _client.isLive();
        }
    }

    /**
     * After the session accepts the seek, a raw player restarts so it reads from the new position;
     * a refused seek leaves the player running where it was.
     */
    private boolean seekByTimeCode(double timeCode,
                                   boolean strict,
                                   boolean accurate,
                                   boolean queryBufferedTime) {
        synchronized (this) {
            if (_client == null) return false;
            if (_client.seekByTimeCode(timeCode, strict, accurate, queryBufferedTime)) {
                if (_player != null) {
                    _player.restart();
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Same pattern as seekByTimeCode: a key-frame seek accepted by the session restarts the raw
     * player, a refused one changes nothing.
     */
    private boolean seekToKeyFrame(int offset) {
        synchronized (this) {
            if (_client == null) return false;
            if (_client.seekToKeyFrame(offset)) {
                if (_player != null) {
                    _player.restart();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Catches Error as well as Exception, so even a linkage error while listing decoders returns
     * an empty string to the app instead of failing the binder call.
     */
    public String getSupportedVideoCodecList() {
        try {
            return P2PMediaPlayer.listVideoDecoders(true);
        } catch (Exception e) {
            return "";
        } catch (Error e) {
            return "";
        }
    }

    /**
     * Opens one session at a time and refuses while one is open or before the manager exists. The
     * mode is normalised: "raw" is kept only on API 16 or later, "tsserver" is kept, anything else
     * becomes null, and null or empty then becomes "raw" on API 16+ or "tsserver" below. Example:
     * "hls" on API 21 ends as "raw"; "raw" on API 15 ends as "tsserver".
     */
    public boolean beginPlay(String mode) {
        synchronized (this) {
            if (_client != null) {
                Log.d(TAG, "_client is there");
                return false;
            }

            if (_mgr == null) {
                Log.d(TAG, "_mgr is not created");
                return false;
            }

            // Assigned before open so a failed open can close it and put _client back to null,
            // which lets a later beginPlay try again.
            _client = new P2PSClient();

            if (mode != null) {
                if (mode.equals("raw")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        mode = null;
                } else if (mode.equals("tsserver")) {
                } else {
                    mode = null;
                }
            }

            if (mode == null || mode.equals("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // 16
                    mode = "raw";
                } else {
                    mode = "tsserver";
                }
            }

            if (!_client.open(this, _mgr, mode)) {
                Log.d(TAG, "_client.open failed");
                _client.close();
                _client = null;
                return false;
            }

            // Stops any player still present before a new one may be built, so at most one player
            // holds the surface and handler.
            if (_player != null) {
                _player.stop();
                _player = null;
            }
            // The player is given the saved surface and the service handler; in tsserver mode no
            // player exists and the raw-only queries return their defaults.
            if (mode.equals("raw")) {
                _player = new P2PMediaPlayer(getApplicationContext(),
                        _client,
                        _surface,
                        _handler);
            }

            Log.d(TAG, "beginPlay ok");
            return true;
        }
    }

    /**
     * Stops the player before closing the session it was built on, then frees the session's data
     * items and drops it, which lets beginPlay run again. Without a session it only logs.
     */
    public void endPlay() {
        synchronized (this) {
            if (_client == null) {
                Log.d(TAG, "endPlay no _client");
                return;
            }

            if (_player != null) {
                _player.stop();
                _player = null;
            }

            {
                _client.close();
                _client.freeAllDataItems();
                _client = null;
            }

            Log.d(TAG, "endPlay OK");
        }
    }

    /**
     * Saves the surface even with no player; a running player gets it under the player's own lock,
     * and an active demuxer switches its output to it. Null is passed on as given.
     */
    public void setSurface(Surface surface) {
        synchronized (this) {
            _surface = surface;
            if (_player != null) {
                synchronized (_player) {
                    _player.surface = surface;
                    if (_player.demuxer != null)
                        _player.demuxer.setOutputSurface(surface);
                }
            }
        }
    }

    /**
     * Fills a new FileTimeInfo from the session; returns null with no session or when the session
     * reports failure.
     */
    private FileTimeInfo getFileTimeInfo(int fileIndex) {
        synchronized (this) {
            if (_client == null) return null;
            FileTimeInfo timeinfo = new FileTimeInfo();
            if (!_client.getFileTimeInfo(fileIndex, timeinfo)) {
                return null;
            }
            return timeinfo;
        }
    }

    /**
     * Null without a session.
     */
    public String getStatus() {
        synchronized (this) {
            if (_client == null) return null;
            return _client.getStatus();
        }
    }

    /**
     * True without a session, the same as when the session reports no signal.
     */
    public boolean noSignal() {
        synchronized (this) {
            if (_client == null) return true;
            return _client.noSignal();
        }
    }

    /**
     * Ignored once the manager is gone.
     */
    private void setAllowRtmfpGet(boolean allow) {
        synchronized (this) {
            if (_mgr == null) return;
            _mgr.setAllowRtmfpGet(allow);
        }
    }

    /**
     * Served by the manager, so it works with no playback session, unlike addFile and removeFile.
     */
    public String getFiles() {
        synchronized (this) {
            if (_mgr == null) return null;
            return _mgr.getFiles();
        }
    }

    /**
     * Requires an open session; the file is added to it, not to the manager directly.
     */
    public boolean addFile(
            String url,
            String streamer,
            String opts,
            int start,
            int duration,
            int index,
            int type
    ) {
        synchronized (this) {
            if (_client == null) {
                Log.d(TAG, "addFile no _client");
                return false;
            }
            Log.d(TAG, "addFile: " + url);
            return _client.addFile(url, streamer, opts, start, duration, index, type);
        }
    }

    /**
     * Answered by the manager, so no playback session is needed.
     */
    public boolean existsFile(String id) {
        synchronized (this) {
            if (_mgr == null) return false;
            return _mgr.existsFile(id);
        }
    }

    /**
     * Failure, whether from a missing manager or a refusal, is reported twice: false is returned
     * and onFailed("") is posted to the handler, so it runs after this call returns and outside
     * the lock. On success the callbacks are stored only when params is JSON with a non-empty
     * "event_id"; otherwise the caller gets no callback. Manager events carrying that id later
     * fire them through _handleDownloadEvents.
     */
    public boolean createDownload(
            final String vsid,
            String id,
            String params,
            int fileType,
            int permission,
            DownloadCreatedListener onCreate,
            DownloadFailedListener onFailed) {
        synchronized (this) {
            if (_mgr == null) {
                if (onFailed != null) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onFailed.onDownloadFailed("");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return false;
            }

            if (!_mgr.createDownload(vsid, id, params, fileType, permission)) {
                if (onFailed != null) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onFailed.onDownloadFailed("");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return false;
            } else {
                // A parse error or a missing "event_id" (getString throws) is logged and the
                // method still returns true, since the manager has already accepted the download.
                if (params != null && !params.equals("")) {
                    try {
                        JSONObject obj = new JSONObject(params);
                        String eventId = obj.getString("event_id");
                        if (eventId != null && !eventId.equals("")) {
                            DownloadItem item = new DownloadItem();
                            item.onCreate = onCreate;
                            item.onFailed = onFailed;
                            _downloadCallbacks.put(eventId, item);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        }
    }

    /**
     * The manager call gets an empty string as its last argument here.
     */
    public boolean setDownloadType(String vs_id,
                                   int fileIndex,
                                   boolean type_is_download) {
        synchronized (this) {
            if (_mgr == null) return false;
            return _mgr.setDownloadType(vs_id, fileIndex, type_is_download, "");
        }
    }

    /**
     * Works on the session's file list by index, so it needs an open session.
     */
    public boolean removeFile(int fileIndex) {
        synchronized (this) {
            if (_client == null) return false;
            return _client.removeFile(fileIndex);
        }
    }

    /**
     * Works on the manager by id, so it needs no session.
     */
    public boolean removeFileByID(String id) {
        synchronized (this) {
            if (_mgr == null) return false;
            return _mgr.removeFile(id);
        }
    }

    /**
     * 0 without a session.
     */
    public int fileCount() {
        synchronized (this) {
            if (_client == null) return 0;
            return _client.fileCount();
        }
    }

    /**
     * On success, the raw player restarts to follow the new position.
     */
    public boolean seek(int time) {
        synchronized (this) {
            if (_client == null) return false;
            boolean succeed = _client.seek(time);
            if (succeed) {
                if (_player != null)
                    _player.restart();
            }

            return succeed;
        }
    }

    /**
     * 0 without a session; otherwise the session converts the player time.
     */
    public int getOutSidePlayerStreamTime(int playerTime) {
        synchronized (this) {
            if (_client == null) return 0;
            return _client.getOutSidePlayerStreamTime(playerTime);
        }
    }

    /**
     * False without a session.
     */
    public boolean fileReady(int fileIndex) {
        synchronized (this) {
            if (_client == null) return false;
            return _client.fileReady(fileIndex);
        }
    }

    /**
     * 0 without a session.
     */
    public int port() {
        synchronized (this) {
            if (_client == null) return 0;
            return _client.port();
        }
    }

    /**
     * Adapts the app's binder callback to the manager's RangeListener. A RemoteException from the
     * app, such as when its process has died, becomes false from onResponseHeader and onProgress,
     * and is only logged from onResponseEnd.
     */
    private void readHttpRanges(
            String vs_id,
            String id,
            RequestHeader header,
            ByteRange[] ranges,
            final RangeResponseCallback cb) throws RemoteException {
        synchronized (this) {
            if (_mgr != null) {
                _mgr.readHttpRanges(
                        vs_id,
                        id,
                        header,
                        ranges,
                        new RangeListener() {
                            @Override
                            public boolean onResponseHeader(
                                    int code,
                                    RequestHeader header,
                                    long contentLength,
                                    int statusFlags,
                                    String error) {
                                try {
                                    return cb.onResponseHeader(
                                            code,
                                            header,
                                            contentLength,
                                            statusFlags,
                                            error);
                                } catch (RemoteException e) {
                                    return false;
                                }
                            }

                            @Override
                            public boolean onProgress(byte[] data, int length) {
                                try {
                                    return cb.onProgress(data, length);
                                } catch (RemoteException e) {
                                    return false;
                                }
                            }

                            @Override
                            public void onResponseEnd(boolean success) {
                                try {
                                    cb.onResponseEnd(success);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
                // Returning inside the lock means the fallback below runs only when no manager
                // exists.
                return;
            }
        }
        // Without a manager the app gets one header call with code -1 and "Service closed", made
        // outside the lock; no onResponseEnd follows.
        cb.onResponseHeader(-1, null, -1, -1, "Service closed");
    }

    /**
     * Same adapter as readHttpRanges, with statusFlags passed to the manager unchanged.
     */
    private void readRtmfpRanges(
            String vs_id,
            String id,
            RequestHeader header,
            ByteRange[] ranges,
            int statusFlags,
            final RangeResponseCallback cb) throws RemoteException {
        synchronized (this) {
            if (_mgr != null) {
                _mgr.readRtmfpRanges(
                        vs_id,
                        id,
                        header,
                        ranges,
                        statusFlags,
                        new RangeListener() {
                            @Override
                            public boolean onResponseHeader(
                                    int code,
                                    RequestHeader header,
                                    long contentLength,
                                    int statusFlags,
                                    String error) {
                                try {
                                    return cb.onResponseHeader(
                                            code,
                                            header,
                                            contentLength,
                                            statusFlags,
                                            error);
                                } catch (RemoteException e) {
                                    return false;
                                }
                            }

                            @Override
                            public boolean onProgress(byte[] data, int length) {
                                try {
                                    return cb.onProgress(data, length);
                                } catch (RemoteException e) {
                                    return false;
                                }
                            }

                            @Override
                            public void onResponseEnd(boolean success) {
                                try {
                                    cb.onResponseEnd(success);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
                return;
            }
        }
        // Same fallback as for HTTP ranges: a single header call with code -1 and no end call.
        cb.onResponseHeader(-1, null, -1, -1, "Service closed");
    }

    /**
     * 0 without a session.
     */
    public double getOutSidePlayerTimeCode(int playerTime) {
        synchronized (this) {
            if (_client == null) return 0;
            return _client.getOutSidePlayerTimeCode(playerTime);
        }
    }

    /**
     * 0 once the manager is gone.
     */
    public int getMaxDownloads() {
        synchronized (this) {
            if (_mgr == null) return 0;
            return _mgr.getMaxDownloads();
        }
    }

    /**
     * Ignored once the manager is gone; nothing is saved to preferences here.
     */
    public void setMaxDownload(int maxDownload) {
        synchronized (this) {
            if (_mgr == null) return;
            _mgr.setMaxDownload(maxDownload);
        }
    }


    /**
     * Hands back the service object for in-process use; onBind returns _intfPlay, not an instance
     * of this class.
     */
    public class P2PSBinder extends Binder {
        public P2PSService getService() {
            return P2PSService.this;
        }
    }

    /**
     * Adds or removes one path in the "cache_root" string set of the "P2PSService" preferences,
     * which onCreate joins into the manager's startup params. Removing a path that is not in the
     * set still rewrites the unchanged set. commit writes before returning.
     */
    private void saveCacheRoot(String cacheRoot, boolean add) {
        SharedPreferences shared = getSharedPreferences(
                "P2PSService",
                Context.MODE_PRIVATE
        );

        Set<String> rootNames = shared.getStringSet("cache_root", null);
        if (rootNames == null) {
            rootNames = new TreeSet<String>();
        } else {
            // The set handed out by the preferences must not be changed in place: a copy is
            // edited, so the commit sees a new value and writes it.
            rootNames = new TreeSet<String>(rootNames);
        }

        if (add) {
            rootNames.add(cacheRoot);
        } else {
            rootNames.remove(cacheRoot);
        }

        SharedPreferences.Editor editor = shared.edit();
        editor.putStringSet("cache_root", rootNames);
        editor.commit();
    }

    /**
     * False once the manager is gone.
     */
    public boolean cacheSpaceTooSmall() {
        synchronized (this) {
            if (_mgr == null) return false;

            return _mgr.cacheSpaceTooSmall();
        }
    }

    /**
     * The root is saved to preferences only when the manager accepts it, so the saved set holds
     * only roots the manager took.
     */
    public boolean addCacheRoot(String cacheRoot, boolean force) {
        synchronized (this) {
            if (_mgr == null) return false;

            if (_mgr.addCacheRoot(cacheRoot, force)) {
                saveCacheRoot(cacheRoot, true);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The root leaves preferences only when the manager agrees to remove it.
     */
    public boolean removeCacheRoot(String cacheRoot, boolean force) {
        synchronized (this) {
            if (_mgr == null) return false;

            if (_mgr.removeCacheRoot(cacheRoot, force)) {
                saveCacheRoot(cacheRoot, false);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Null once the manager is gone; the string format is the manager's.
     */
    public String getCacheRoots() {
        synchronized (this) {
            if (_mgr == null) return null;
            return _mgr.getCacheRoots();
        }
    }

    /**
     * Null once the manager is gone; _handleEvents reads a "percent" key from this same JSON.
     */
    public String getFileInfo(String vsId) {
        synchronized (this) {
            if (_mgr == null) return null;
            return _mgr.getFileInfo(vsId);
        }
    }

    /**
     * Adds or removes cache roots in two groups. When useAppCache is false, a
     * "<mount>/<package>/download" folder for each vfat mount in /proc/mounts comes first. Then
     * one more root: the app data folder "p2psdownload" if useAppCache, else "<package>/download"
     * on external storage. Missing folders are created; adds are forced, removes are not. Returns
     * true if any root changed.
     */
    public boolean enableLocalStorage(boolean enable,
                                      boolean useAppCache) {
        synchronized (this) {
            if (_mgr == null) return false;

            String rootPath = null;
            boolean ret = false;

            List<String> paths = null;

            if (!useAppCache)
                paths = getExtCachePath();

            if (paths != null) {
                for (int i = 0; i < paths.size(); ++i) {
                    rootPath = paths.get(i);
                    Log.v(TAG, "Using SD card root: " + rootPath);

                    try {
                        File file = new File(rootPath);
                        // The result of mkdirs is not used; the isDirectory test below skips the
                        // path when creation failed.
                        if (!file.exists()) {
                            file.mkdirs();
                            file = new File(rootPath);
                        }

                        // Skips a path that is still not a directory, for example an existing
                        // plain file.
                        if (!file.isDirectory()) {
                            continue;
                        }

                        if (enable) {
                            // A path the manager rejects is neither saved nor counted in the
                            // return value.
                            if (!_mgr.addCacheRoot(rootPath, true)) {
                                continue;
                            }
                            saveCacheRoot(rootPath, true);
                        } else {
                            if (!_mgr.removeCacheRoot(rootPath, false)) {
                                continue;
                            }
                            saveCacheRoot(rootPath, false);
                        }

                        ret = true;
                    } catch (Throwable e) {
                        // A Throwable for one path is logged and the loop goes on with the next
                        // path.
                        e.printStackTrace();
                    }
                }
            }

            if (useAppCache)
                rootPath = getAppCachePath();
            else
                rootPath = getInnerCachePath();


            // Null when external storage isn't mounted and useAppCache is false; then only the
            // vfat paths above can change anything.
            if (rootPath != null) {
                Log.v(TAG, "Using user cache root: " + rootPath);
                try {
                    File file = new File(rootPath);
                    if (!file.exists()) {
                        file.mkdirs();
                        file = new File(rootPath);
                    }

                    if (file.isDirectory()) {
                        if (enable) {
                            if (_mgr.addCacheRoot(rootPath, true)) {
                                saveCacheRoot(rootPath, true);
                                ret = true;
                            }
                        } else {
                            if (_mgr.removeCacheRoot(rootPath, false)) {
                                saveCacheRoot(rootPath, false);
                                ret = true;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }
    }

    /**
     * Any active network other than Ethernet or Wi-Fi counts as expensive; no active network, or
     * an exception, counts as not expensive. Example: mobile data returns true, so P2P is off and
     * allow_download value 1 blocks downloads.
     */
    private boolean isExpensiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE
        );

        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null)
                return false;

            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    return false;

                case ConnectivityManager.TYPE_WIFI:
                    return false;

                default:
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fires at most once per event id, since the entry is removed before any callback runs. Code 6
     * calls onCreate and code 7 calls onFailed, each with the event's vsid; a Throwable from
     * either is logged. Events without a matching id are ignored.
     */
    private void _handleDownloadEvents(P2PSManager.P2PSMgrEventInfo info) {
        if (info.eventId == null || info.eventId.equals(""))
            return;
        DownloadItem cb = _downloadCallbacks.get(info.eventId);
        if (cb == null)
            return;
        _downloadCallbacks.remove(info.eventId);

        try {
            if (cb.onCreate != null &&
                    info.eventCode == 6) {
                cb.onCreate.onDownloadCreated(info.vsid);
            }

            if (cb.onFailed != null &&
                    info.eventCode == 7) {
                cb.onFailed.onDownloadFailed(info.vsid);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches one pulled event: codes 6 and 7 go to the download callbacks, 8 to the file-list
     * listener, 9 to the progress listener and 10 to the finished listener; any other code is
     * ignored. _pullEvents calls it with the service lock held, so listeners run under that lock.
     */
    private void _handleEvents(P2PSManager.P2PSMgrEventInfo info) {
        switch (info.eventCode) {
            case 6:
            case 7: {
                _handleDownloadEvents(info);
                break;
            }

            case 8: {
                if (_onFileListChangedListener != null) {
                    try {
                        _onFileListChangedListener.onFileListChanged(info.vsid);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case 9: {
                if (_onFileDownloadProgressListener != null) {
                    // The percent value is read from the manager's JSON for that vsid; a missing
                    // "percent" key throws and is logged, and no progress is sent.
                    String json = _mgr.getFileInfo(info.vsid);
                    // An empty info string skips the callback; returning here has the same effect
                    // as break, since nothing follows the switch.
                    if (json == null || json.equals(""))
                        return;
                    try {
                        JSONObject obj = new JSONObject(json);
                        int percent = obj.getInt("percent");
                        _onFileDownloadProgressListener.onFileDownloadProgress(
                                info.vsid,
                                percent
                        );
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case 10: {
                if (_onDownloadFinished != null) {
                    try {
                        _onDownloadFinished.onDownloadFinished(info.vsid);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True while the polling loop should keep rescheduling; _pullEvents reads it after draining.
     */
    public boolean _eventPullerStarted = false;

    /**
     * Drains every queued manager event, then schedules the next run 500 ms later if polling is
     * still on. It runs on the handler thread under the service lock, and _stopPullEvents clears
     * the flag and removes pending messages, which ends the loop. It needs _mgr to be non-null;
     * onDestroy stops polling before the manager is dropped.
     */
    public void _pullEvents() {
        synchronized (this) {
            P2PSManager.P2PSMgrEventInfo info = new P2PSManager.P2PSMgrEventInfo();
            // One info object is refilled by each pullEvent call, so handlers read it only during
            // their own call.
            while (_mgr.pullEvent(info)) {
                _handleEvents(info);
            }

            if (_eventPullerStarted) {
                _handler.sendEmptyMessageDelayed(MSG_PULL_EVENT, 500);
            }
        }
    }

    /**
     * Does nothing if polling is already on. Removing old messages before sending leaves exactly
     * one poll pending. The poll is posted, not run here, so it can only run after the caller
     * releases the service lock, by which time the queue below is enabled.
     */
    private void _startPullEvents() {
        if (_eventPullerStarted)
            return;
        _eventPullerStarted = true;

        _handler.removeMessages(MSG_PULL_EVENT);
        _handler.sendEmptyMessage(MSG_PULL_EVENT);

        _mgr.enableEventsQueue(true);
    }

    /**
     * Can be called repeatedly; it clears the flag, drops any pending poll and turns off the
     * manager's event queue.
     */
    private void _stopPullEvents() {
        _eventPullerStarted = false;
        _handler.removeMessages(MSG_PULL_EVENT);
        _mgr.enableEventsQueue(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MSG_PULL_EVENT runs a poll, 100 relays video size, 101 relays buffering progress from
        // arg1, 103 reports buffering as 100; other codes are ignored.
        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PULL_EVENT: {
                        _pullEvents();
                        break;
                    }

                    case 100: {
                        P2PSService.this._handleVideoSize();
                        break;
                    }

                    case 101: {
                        P2PSService.this._handleBufferUpdate(msg.arg1);
                        break;
                    }

                    case 103: {
                        P2PSService.this._handleBufferUpdate(100);
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // Each connectivity change recomputes download permission first, then gives the manager
        // the P2P preference ANDed with the new network state; both happen under the service lock.
        _networkChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    synchronized (P2PSService.this) {
                        updateAllowDownload();

                        if (_mgr == null) return;
                        _mgr.setAllowP2P(_allowP2P && !isExpensiveNetwork());
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(_networkChangedReceiver, filter);

        SharedPreferences shared = getSharedPreferences(
                "P2PSService",
                Context.MODE_PRIVATE);

        Set<String> rootNames = shared.getStringSet(
                "cache_root",
                null
        );

        // allow_p2p defaults to true when it was never saved.
        _allowP2P = shared.getBoolean(
                "allow_p2p",
                true
        );

        Log.v(TAG, "Service creating");
        _mgr = new P2PSManager();

        JSONObject params = new JSONObject();
        // Joins the saved roots with "|" in the set's iteration order; for example "/a" and "/b"
        // become "/a|/b". The key is left out when nothing is saved.
        if (rootNames != null && rootNames.size() != 0) {
            String root = null;

            for (String rootName : rootNames) {
                if (root == null)
                    root = rootName;
                else
                    root = new StringBuilder(
                            root
                    )
                            .append("|")
                            .append(rootName)
                            .toString();
            }

            try {
                params.put("cache_root", root);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Limits come from preferences, defaulting to 256 pull requests and 32 files when the keys
        // were never saved.
        try {
            params.put("max_p2p_pull_requests",
                    shared.getInt(
                            "max_p2p_pull_requests",
                            256
                    ));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            params.put("max_p2p_files",
                    shared.getInt(
                            "max_p2p_files",
                            32
                    ));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The startup P2P flag already takes the current network into account, like every
            // later update.
            params.put("allow_p2p", _allowP2P && !isExpensiveNetwork());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The proxy is always enabled; getProxyPort in the stub reports its port.
        JSONObject proxyParams = new JSONObject();
        try {
            proxyParams.put("enable", true);
            params.put("proxy", proxyParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _mgr.open(params.toString());

        // The single binder handed to every bound app. Most methods forward to service methods,
        // which do their own locking. The listener setters, getCurrentPlayVsid, getProxyPort,
        // readHttpRtmfpFile and the pull controls lock here instead, and isCurrentAllowDownload
        // reads its field without the lock.
        _intfPlay = new DownloadService.P2PSInterfaceStub() {
            public boolean beginPlay(String mode) throws RemoteException {
                return P2PSService.this.beginPlay(mode);
            }

            public void endPlay() throws RemoteException {
                P2PSService.this.endPlay();
            }

            public void setSurface(Surface surface)
                    throws RemoteException {
                P2PSService.this.setSurface(surface);
            }

            public void play() throws RemoteException {
                P2PSService.this.play();
            }

            public void pause() throws RemoteException {
                P2PSService.this.pause();
            }

            public boolean isEof() throws RemoteException {
                return P2PSService.this.isEof();
            }

            public boolean stopped() throws RemoteException {
                return P2PSService.this.stopped();
            }

            public boolean ready() throws RemoteException {
                return P2PSService.this.ready();
            }

            public boolean error() throws RemoteException {
                return P2PSService.this.error();
            }

            public boolean bufferring() throws RemoteException {
                return P2PSService.this.bufferring();
            }

            public boolean rawBufferring() throws RemoteException {
                return P2PSService.this.rawBufferring();
            }

            public long getRawBufferLength() throws RemoteException {
                return P2PSService.this.getRawBufferLength();
            }

            public boolean usingRaw() {
                return P2PSService.this.usingRaw();
            }

            // A listener stays until replaced by another call or cleared in onUnbind; passing null
            // turns that callback off.
            public void setOnVideoSizeChangedListener(
                    VideoSizeListener listener) throws RemoteException {
                synchronized (P2PSService.this) {
                    _onVideoSizeChanged = listener;
                }
            }

            public void setOnFileListChangedListener(
                    FileListChangedListener listener) throws RemoteException {
                synchronized (P2PSService.this) {
                    _onFileListChangedListener = listener;
                }
            }

            public void setOnFileDownloadProgressListener(
                    FileDownloadProgressListener listener) throws RemoteException {
                synchronized (P2PSService.this) {
                    _onFileDownloadProgressListener = listener;
                }
            }

            public void setOnBufferingUpdateListener(
                    BufferingListener listener) throws RemoteException {
                synchronized (P2PSService.this) {
                    _onBufferUpdate = listener;
                }
            }

            public void setOnFileDownloadFinishedListener(
                    DownloadFinishedListener listener) throws RemoteException {
                synchronized (P2PSService.this) {
                    _onDownloadFinished = listener;
                }
            }

            public void setAllowRtmfpGet(boolean enable) throws RemoteException {
                P2PSService.this.setAllowRtmfpGet(enable);
            }

            public String getFiles() throws RemoteException {
                return P2PSService.this.getFiles();
            }

            public boolean addFile(
                    String url,
                    String streamer,
                    String opts,
                    int start,
                    int duration,
                    int index,
                    int type) throws RemoteException {
                return P2PSService.this.addFile(
                        url,
                        streamer,
                        opts,
                        start,
                        duration,
                        index,
                        type
                );
            }

            public boolean existsFile(String id) throws RemoteException {
                return P2PSService.this.existsFile(id);
            }

            public boolean createDownload(String vsid,
                                          String id,
                                          String params,
                                          int fileType,
                                          int permission,
                                          DownloadCreatedListener onCreate,
                                          DownloadFailedListener onFailed)
                    throws RemoteException {
                return P2PSService.this.createDownload(
                        vsid,
                        id,
                        params,
                        fileType,
                        permission,
                        onCreate,
                        onFailed);
            }

            public boolean removeFile(int fileIndex) throws RemoteException {
                return P2PSService.this.removeFile(fileIndex);
            }

            public boolean removeFileByID(String id) throws RemoteException {
                return P2PSService.this.removeFileByID(id);
            }

            public boolean seek(int time) throws RemoteException {
                return P2PSService.this.seek(time);
            }

            public void readHttpRanges(
                    String vs_id,
                    String id,
                    RequestHeader header,
                    ByteRange[] ranges,
                    final RangeResponseCallback cb) throws RemoteException {
                P2PSService.this.readHttpRanges(vs_id, id, header, ranges, cb);
            }

            public void readRtmfpRanges(
                    String vs_id,
                    String id,
                    RequestHeader header,
                    ByteRange[] ranges,
                    int flags,
                    final RangeResponseCallback cb) throws RemoteException {
                P2PSService.this.readRtmfpRanges(vs_id, id, header, ranges, flags, cb);
            }

            // Wraps the app's data listener; a RemoteException from it is logged. Without a
            // manager the app gets onData(true, false, null) once, outside the lock.
            public void readHttpRtmfpFile(String httpRoot,
                                          final String rtmfpHost,
                                          String pathOrUrl,
                                          final HttpDataListener cb)
                    throws RemoteException {
                synchronized (P2PSService.this) {
                    if (_mgr != null) {
                        _mgr.readHttpRtmfpFile(httpRoot,
                                rtmfpHost,
                                pathOrUrl,
                                new DataCallback() {
                                    public void onData(boolean is_error,
                                                       boolean is_not_found,
                                                       byte[] data) {
                                        try {
                                            cb.onData(is_error,
                                                    is_not_found,
                                                    data);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        return;
                    }
                }
                cb.onData(true, false, null);
            }

            public void clear() throws RemoteException {
                P2PSService.this.clear();
            }

            public void setBackground(boolean is_background) {
                P2PSService.this.setBackground(is_background);
            }

            public int getAllowDownload() throws RemoteException {
                return P2PSService.this.getAllowDownload();
            }


            public void allowDownload(int allow, boolean always) throws RemoteException {
                P2PSService.this.allowDownload(allow, always);
            }

            // Reads the value stored by the last updateAllowDownload without taking the lock.
            public boolean isCurrentAllowDownload() throws RemoteException {
                return _currentAllowDownload;
            }

            // Null without a session; otherwise the session names the vsid it plays.
            public String getCurrentPlayVsid() throws RemoteException {
                synchronized (P2PSService.this) {
                    if (_client == null) return null;
                    return _client.getCurrentPlayVsid();
                }
            }

            public boolean getAllowDownloadBackground() throws RemoteException {
                return P2PSService.this.getAllowDownloadBackground();
            }

            public boolean getAllowP2P() throws RemoteException {
                return P2PSService.this.getAllowP2P();
            }

            public FileTimeInfo getFileTimeInfo(int fileIndex) throws RemoteException {
                return P2PSService.this.getFileTimeInfo(fileIndex);
            }

            public String getStatus() throws RemoteException {
                return P2PSService.this.getStatus();
            }

            public int inTimeShiftMode() throws RemoteException {
                return P2PSService.this.inTimeShiftMode();
            }

            public boolean fileReady(int fileIndex) throws RemoteException {
                return P2PSService.this.fileReady(fileIndex);
            }

            public int getOutSidePlayerStreamTime(int playerTime) throws RemoteException {
                return P2PSService.this.getOutSidePlayerStreamTime(playerTime);
            }

            public double getOutSidePlayerTimeCode(int playerTime) throws RemoteException {
                return P2PSService.this.getOutSidePlayerTimeCode(playerTime);
            }

            public int port() throws RemoteException {
                return P2PSService.this.port();
            }

            // 0 once the manager is gone; the proxy itself is enabled in onCreate.
            public int getProxyPort() throws RemoteException {
                synchronized (P2PSService.this) {
                    if (_mgr == null) return 0;
                    return _mgr.getProxyPort();
                }
            }

            public int fileCount() throws RemoteException {
                return P2PSService.this.fileCount();
            }

            public int getMaxDownloads() throws RemoteException {
                return P2PSService.this.getMaxDownloads();
            }

            public void setMaxDownload(int maxDownloads) throws RemoteException {
                P2PSService.this.setMaxDownload(maxDownloads);
            }

            // The second argument is passed on to the service as the file index.
            public boolean setDownloadType(
                    String vsId,
                    int priority,
                    boolean type
            ) throws RemoteException {
                return P2PSService.this.setDownloadType(
                        vsId,
                        priority,
                        type
                );
            }

            // Takes the lock because _startPullEvents relies on it to delay the first poll until
            // the queue is enabled.
            public void startPullEvents() throws RemoteException {
                synchronized (P2PSService.this) {
                    _startPullEvents();
                }
            }

            public void stopPullEvents() throws RemoteException {
                synchronized (P2PSService.this) {
                    _stopPullEvents();
                }
            }

            public boolean isLive() throws RemoteException {
                return P2PSService.this.isLive();
            }

            public int duration() throws RemoteException {
                return P2PSService.this.duration();
            }

            public boolean seekByTimeCode(double timeCode,
                                          boolean strict,
                                          boolean accurate,
                                          boolean queryBufferedTime) throws RemoteException {
                return P2PSService.this.seekByTimeCode(timeCode,
                        strict,
                        accurate,
                        queryBufferedTime);
            }

            public int getRawTime() throws RemoteException {
                return P2PSService.this.getRawTime();
            }

            public boolean noSignal() throws RemoteException {
                return P2PSService.this.noSignal();
            }

            public boolean seekToKeyFrame(int offset) throws RemoteException {
                return P2PSService.this.seekToKeyFrame(offset);
            }

            public String getSupportedVideoCodecList()
                    throws RemoteException {
                return P2PSService.this.getSupportedVideoCodecList();
            }

            public boolean cacheSpaceTooSmall() throws RemoteException {
                return P2PSService.this.cacheSpaceTooSmall();
            }

            public boolean addCacheRoot(String cacheRoot, boolean force) throws RemoteException {
                return P2PSService.this.addCacheRoot(cacheRoot, force);
            }

            public boolean removeCacheRoot(String cacheRoot, boolean force) throws RemoteException {
                return P2PSService.this.removeCacheRoot(cacheRoot, force);
            }

            public String getCacheRoots() throws RemoteException {
                return P2PSService.this.getCacheRoots();
            }

            public String getFileInfo(String vsId) throws RemoteException {
                return P2PSService.this.getFileInfo(vsId);
            }

            public void setAllowP2P(boolean allow) throws RemoteException {
                P2PSService.this.setAllowP2P(allow);
            }

            public boolean enableLocalStorage(boolean enable,
                                              boolean useAppCache) throws RemoteException {
                return P2PSService.this.enableLocalStorage(enable, useAppCache);
            }
        };

        // At this point no app is bound, so only allow_download_background can turn downloading
        // on.
        updateAllowDownload();

        Log.v(TAG, "Service creation is done");
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Service is destroying");

        synchronized (this) {
            _stopPullEvents();

            if (_player != null) {
                _player.stop();
                _player = null;
            }

            if (_client != null) {
                _client.close();
                _client = null;
            }

            if (_mgr != null) {
                _mgr.close();
                _mgr = null;
            }
        }

        unregisterReceiver(_networkChangedReceiver);
        Log.v(TAG, "Service destroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "Service bind");
        synchronized (this) {
            _appRefCount++;
            _startPullEvents();
        }
        return _intfPlay;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "Service unbind");

        synchronized (this) {
            _appRefCount--;
            if (_appRefCount == 0) {
                _isBackground = true;
                _stopPullEvents();
            }

            updateAllowDownload();

            _onVideoSizeChanged = null;
            _onFileListChangedListener = null;
            _onFileDownloadProgressListener = null;
            _onBufferUpdate = null;
            _onDownloadFinished = null;
            _downloadCallbacks.clear();
        }

        endPlay();

        return super.onUnbind(intent);
    }

    /**
     * Built in onCreate and returned by every onBind.
     */
    public DownloadService.P2PSInterfaceStub _intfPlay;

    /**
     * Reads /proc/mounts and, for each line whose third space-separated field is "vfat", builds
     * "<second field>/<package>/download". Example: "/dev/sd1 /mnt/sdcard vfat rw 0 0" with
     * package com.example.app gives "/mnt/sdcard/com.example.app/download". Returns null, never an
     * empty list, when no vfat mount is found or reading fails.
     */
    private List<String> getExtCachePath() {
        try {
            String mountStr = readFileAsString("/proc/mounts");
            if (mountStr == null || mountStr.equals("")) return null;

            String[] lines = mountStr.split("\\n");
            if (lines == null || lines.length == 0) return null;

            List<String> paths = null;
            String vfat_line = null;
            for (int i = 0; i < lines.length; ++i) {
                vfat_line = lines[i];
                if (vfat_line == null) continue;
                vfat_line = vfat_line.trim();
                if (vfat_line.equals("")) continue;
                // Fields are read by position after splitting on single spaces; lines with fewer
                // than three fields are skipped.
                String[] vfat_parts = vfat_line.split(" ");
                if (vfat_parts == null || vfat_parts.length < 3)
                    continue;

                if (vfat_parts[2].equals("vfat")) {
                    if (paths == null)
                        paths = new LinkedList<String>();
                    paths.add(vfat_parts[1] + "/" + getAppName() + "/download");
                }
            }

            return paths;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The package name, used as the folder name in every external download path.
     */
    private String getAppName() {
        return getApplication().getPackageName();
    }

    /**
     * A "p2psdownload" folder inside the app's data directory, used when enableLocalStorage is
     * asked for the app cache.
     */
    private String getAppCachePath() {
        return new StringBuilder(
                getApplicationInfo().dataDir)
                .append("/p2psdownload")
                .toString();
    }

    /**
     * Returns what a single read of up to 65,536 bytes gives, decoded as UTF-8, so only that first
     * read is seen. An empty file, a missing file or an IOException gives "".
     */
    public static String readFileAsString(String filePath) {
        FileInputStream fis = null;
        String contents = "";
        File f = new File(filePath);

        try {
            fis = new FileInputStream(f);
            byte[] buf = new byte[65536];

            int res = fis.read(buf);
            if (res <= 0) return "";
            contents = new String(buf, 0, res, "UTF-8");
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return contents;
    }

    /**
     * Null when external storage is not mounted or a Throwable is caught; otherwise the folder
     * sits under the external storage root with the package name.
     */
    private String getInnerCachePath() {
        try {
            String rootPath = null;
            // SD卡是否存在
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                // 获取跟目录
                File sdDir = Environment.getExternalStorageDirectory();
                rootPath = sdDir.toString() + "/" + getAppName() + "/download";
            }
            return rootPath;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only stores the two values; allowDownload calls updateAllowDownload afterwards to apply
     * them.
     */
    public void saveAllowDownload(int allow, boolean always) {
        synchronized (this) {
            SharedPreferences shared = getSharedPreferences(
                    "P2PSService",
                    Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = shared.edit();
            editor.putInt("allow_download", allow);
            editor.putBoolean("allow_download_background", always);
            editor.commit();
        }
    }

    /**
     * Defaults to 2 when never saved. updateAllowDownload treats 0 as off, 1 as allowed except on
     * expensive networks, and any other value as allowed on any network.
     */
    public int getAllowDownload() {
        synchronized (this) {
            SharedPreferences shared = getSharedPreferences(
                    "P2PSService",
                    Context.MODE_PRIVATE
            );
            return shared.getInt(
                    "allow_download",
                    2
            );
        }
    }

    /**
     * Saves the preference and the field even when the manager is gone; the manager gets the value
     * ANDed with the network not being expensive.
     */
    public void setAllowP2P(boolean allow) {
        synchronized (this) {
            SharedPreferences shared = getSharedPreferences(
                    "P2PSService",
                    Context.MODE_PRIVATE
            );

            shared.edit().putBoolean("allow_p2p", allow).commit();
            _allowP2P = allow;

            if (_mgr == null) return;
            _mgr.setAllowP2P(allow && !isExpensiveNetwork());
        }
    }

    /**
     * The stored preference, not the network-adjusted value the manager uses; read without the
     * lock.
     */
    public boolean getAllowP2P() {
        return _allowP2P;
    }

    /**
     * Defaults to true, so downloads may run with no app in the foreground until a value is saved.
     */
    public boolean getAllowDownloadBackground() {
        synchronized (this) {
            SharedPreferences shared = getSharedPreferences(
                    "P2PSService",
                    Context.MODE_PRIVATE
            );

            return shared.getBoolean(
                    "allow_download_background",
                    true
            );
        }
    }

    /**
     * Value 0 turns downloading off. Otherwise it is on if background downloading is allowed, or
     * if an app is bound and reports foreground; value 1 then turns it off on an expensive
     * network. Example: 1, background false, one foreground app, mobile data gives true, then
     * false. The result is stored and sent to the manager. The nested getters lock again, which
     * Java allows.
     */
    public void updateAllowDownload() {
        synchronized (this) {
            int allowDownload = getAllowDownload();
            boolean allowDownloadBackground = getAllowDownloadBackground();

            boolean allowDownloadNow = (allowDownload != 0) &&
                    (allowDownloadBackground || ((_appRefCount != 0) && !_isBackground));

            if (allowDownload == 1 && isExpensiveNetwork()) {
                allowDownloadNow = false;
            }

            _currentAllowDownload = allowDownloadNow;

            if (_mgr != null) {
                _mgr.allowDownload(allowDownloadNow);
            }
        }
    }

    /**
     * Saves first so updateAllowDownload, which reads preferences, sees the new values.
     */
    public void allowDownload(int allowDownload, boolean allowDownloadBackground) {
        synchronized (this) {
            saveAllowDownload(allowDownload, allowDownloadBackground);
            updateAllowDownload();
        }
    }

    /**
     * The new state takes effect at once through updateAllowDownload.
     */
    public void setBackground(boolean is_background) {
        synchronized (this) {
            _isBackground = is_background;
            updateAllowDownload();
        }
    }

    /**
     * Requires an open session; it only logs when there is none.
     */
    public void clear() {
        synchronized (this) {
            if (_client == null) {
                Log.d(TAG, "clear no _client");
                return;
            }

            _client.clear();

            Log.d(TAG, "clear OK");
        }
    }
}
