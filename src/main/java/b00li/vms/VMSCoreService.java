/*
 * Wraps a video-management server's list, search and detail calls for an Android client. A shared
 * instance holds the user ids, hosts and referer, and builds one OkHttp client and a Retrofit
 * proxy whose base URL is the VOD host. Each request method fills a string option map, enqueues it
 * through the proxy, and handles the reply on the main thread. A status other than 200 becomes an
 * Error through getErrorMessage. Otherwise the results get thumbnail URLs built from the VOD host,
 * and paging figures are copied into a fresh Page before the caller's callback runs. Setting the
 * play host or VOD host rebuilds Retrofit, so requests made after that use the current _vodhost.
 */
package b00li.vms;

import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.vms.listVideo.ResPojo;
import b00li.vms.listVideo.VodInfo;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class VMSCoreService {

    /**
     * Values for the type option. VOD_TYPE_VIDEO is the default when a caller gives none and is
     * the type that decides how thumbnails are built, and listPlayList always sends
     * VOD_TYPE_PLAYLIST.
     */
    public static final String VOD_TYPE_VIDEO = "video";
    public static final String VOD_TYPE_FOLDER = "folder";
    public static final String VOD_TYPE_SHARE_FOLDER = "share_folder";
    public static final String VOD_TYPE_PLAYLIST = "playlist";
    public static final String VOD_TYPE_ALL = "all";


    /**
     * Values a caller may pass as priority to searchPlayList or searchVideos, which send it as its
     * decimal string.
     */
    public static final int PRIORITY_TITLE = 1;
    public static final int PRIORITY_TAG = 2;

    /**
     * The only status treated as success, so any other 2xx code such as 204 is also reported
     * through getErrorMessage.
     */
    public static final int HTTP_OK = 200;

    /**
     * The shared instance that getInstance creates on first use and updates on later calls.
     */
    public static VMSCoreService vmsCore = null;

    /**
     * Base user id: it is the fallback for _vodUid and is not sent in requests itself.
     */
    public String _uid;
    /**
     * Base URL of the Retrofit proxy and prefix of every thumbnail and image URL built here;
     * Retrofit needs it to end in "/".
     */
    public String _vodhost;
    public String _prevhost;
    /**
     * Fallback for _vodhost when no VOD host is given.
     */
    public String _playhost;
    /**
     * Sent as the referer option in every request.
     */
    public String _referer;
    /**
     * Fallback for _vodRtmfpHost; not used in any request built here.
     */
    public String _rtmfpHost;
    /**
     * Timeout in seconds for connect, read and write, read only when getOkHttpClient runs, so a
     * change after the client exists has no effect.
     */
    public int _okHttpTimeOut = 60;
    /**
     * Held for callers through getMarqueeMsg and setMarqueeMsg; no request uses it.
     */
    public String _marqueeMsg;

    /**
     * Sent as the uid option in every request; equals _uid when no VOD uid is given.
     */
    public String _vodUid;
    public String _vodRtmfpHost;

    /**
     * Created lazily once and kept across Retrofit rebuilds, so timeouts and the interceptor stay
     * the same.
     */
    public OkHttpClient _okHttpClient;

    /**
     * Proxy for the server calls, replaced on each _initRetrofit together with _retrofit.
     */
    public IVMSCoreRTF _iVMSCore;
    public Retrofit _retrofit;

    /**
     * Each VOD value falls back to its base value when null or empty, so vodHost "" makes host the
     * Retrofit base URL, and that URL must then be valid or construction throws.
     */
    public VMSCoreService(String uid, String host, String referer, String rtmfpHost, String vodUid, String vodHost, String vodRtmfp) {
        _uid = uid;
        _playhost = host;
        _referer = referer;
        _rtmfpHost = rtmfpHost;

        if (vodUid != null && !vodUid.isEmpty())
            _vodUid = vodUid;
        else
            _vodUid = uid;

        if (vodHost != null && !vodHost.isEmpty())
            _vodhost = vodHost;
        else
            _vodhost = host;

        if (vodRtmfp != null && !vodRtmfp.isEmpty())
            _vodRtmfpHost = vodRtmfp;
        else
            _vodRtmfpHost = rtmfpHost;

        _initRetrofit();
    }

    public void cancel() {
    }

    private void _initRetrofit() {

        // Only the first call builds the client; later rebuilds reuse it.
        if (_okHttpClient == null) {
            _okHttpClient = getOkHttpClient();
        }
        // Builds the Retrofit instance and the service proxy against the VOD host. A null, unparsable
        // or not "/"-ending base URL throws. Every Callback in this class is invoked on the
        // Android platform's callback executor, the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        _retrofit = new Retrofit.Builder().baseUrl(_vodhost).client(_okHttpClient)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Handler posts to the main looper, which is how callbacks reach the UI
                        // thread.
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create(new Gson())).build();
        _iVMSCore = _retrofit.create(IVMSCoreRTF.class);
    }

    /**
     * Error(Throwable) takes the cause's toString as its message, so callers see
     * "java.lang.Throwable: HTTP Status: Not Found" for 404. Codes not listed give the bare code,
     * such as "HTTP Status: 501".
     */
    private Error getErrorMessage(int httpCode) {
        String errorMessage = "";
        // Reached for every status except 200, including 2xx codes.
        switch (httpCode) {
            case 100:
                errorMessage = "HTTP Status: Continue";
                break;
            case 101:
                errorMessage = "HTTP Status: Switching Protocols";
                break;
            case 201:
                errorMessage = "HTTP Status: Created";
                break;
            case 202:
                errorMessage = "HTTP Status: Accepted";
                break;
            case 203:
                errorMessage = "HTTP Status: Non-Authoritative Information";
                break;
            case 204:
                errorMessage = "HTTP Status: No Content";
                break;
            case 205:
                errorMessage = "HTTP Status: Reset Content";
                break;
            case 206:
                errorMessage = "HTTP Status: Partial Content";
                break;
            case 300:
                errorMessage = "HTTP Status: Multiple Choices";
                break;
            case 301:
                errorMessage = "HTTP Status: Moved Permanently";
                break;
            case 302:
                errorMessage = "HTTP Status: Found";
                break;
            case 303:
                errorMessage = "HTTP Status: See Other";
                break;
            case 304:
                errorMessage = "HTTP Status: Not Modified";
                break;
            case 305:
                errorMessage = "HTTP Status: Use Proxy";
                break;
            case 307:
                errorMessage = "HTTP Status: Temporary Redirect";
                break;
            case 400:
                errorMessage = "HTTP Status: Bad Request";
                break;
            case 401:
                errorMessage = "HTTP Status: Unauthorized";
                break;
            case 402:
                errorMessage = "HTTP Status: Payment Required";
                break;
            case 403:
                errorMessage = "HTTP Status: Forbidden";
                break;
            case 404:
                errorMessage = "HTTP Status: Not Found";
                break;
            case 405:
                errorMessage = "HTTP Status: Method Not Allowed";
                break;
            case 406:
                errorMessage = "HTTP Status: Not Acceptable";
                break;
            case 407:
                errorMessage = "HTTP Status: Proxy Authentication Required";
                break;
            case 408:
                errorMessage = "HTTP Status: Request Time-out";
                break;
            case 409:
                errorMessage = "HTTP Status: Proxy Conflict";
                break;
            case 410:
                errorMessage = "HTTP Status: Gone";
                break;
            case 411:
                errorMessage = "HTTP Status: Length Required";
                break;
            case 412:
                errorMessage = "HTTP Status: Precondition Failed";
                break;
            case 413:
                errorMessage = "HTTP Status: Request Entity Too Large";
                break;
            case 414:
                errorMessage = "HTTP Status:  Request-URI Too Large";
                break;
            case 415:
                errorMessage = "HTTP Status: Unsupported Media Type";
                break;
            case 416:
                errorMessage = "HTTP Status: Requested range not satisfiable";
                break;
            case 417:
                errorMessage = "HTTP Status: Expectation Failed";
                break;
            case 500:
                errorMessage = "HTTP Status: Internal Server Error";
                break;
            case 502:
                errorMessage = "HTTP Status: Bad Gateway";
                break;
            case 503:
                errorMessage = "HTTP Status: Service Unavailable";
                break;
            case 504:
                errorMessage = "HTTP Status: Gateway Time-out";
                break;
            case 505:
                errorMessage = "HTTP Status: HTTP Version not supported";
                break;
            default:
                errorMessage = "HTTP Status: " + httpCode;
                break;
        }
        return new Error(new Throwable(errorMessage));
    }

    /**
     * The first call builds the instance. Every later call ignores nothing and pushes all seven
     * arguments into the existing object, so values from the earlier call are overwritten.
     */
    public static VMSCoreService getInstance(String uid, String host, String referer, String rtmfphost, String vodUid, String vodHost, String vodRtmfp) {


        if (vmsCore == null) {
            vmsCore = new VMSCoreService(uid, host, referer, rtmfphost, vodUid, vodHost, vodRtmfp);
        } else {
            // Base values are set before their VOD counterparts, because the VOD setters fall back
            // to the current base field. In the other order, a null vodUid would fall back to the
            // previous uid.
            vmsCore.setUid(uid);
            vmsCore.setReferer(referer);
            vmsCore.setRtmfphost(rtmfphost);
            // setPlayhost and setVodHost each rebuild Retrofit, so this branch builds it twice.
            vmsCore.setPlayhost(host);
            // As in the constructor, these setters fall back to the base value on null or empty.
            vmsCore.setVodUid(vodUid);
            vmsCore.setVodHost(vodHost);
            vmsCore.setVodRtmfphost(vodRtmfp);
        }


        return vmsCore;
    }

    public String getMarqueeMsg() {
        return _marqueeMsg;
    }

    /**
     * The interceptor records headers, but its logger body is empty, so nothing is output. The
     * three timeouts all use _okHttpTimeOut.
     */
    public OkHttpClient getOkHttpClient() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);

        return new OkHttpClient.Builder()
                .connectTimeout(_okHttpTimeOut, TimeUnit.SECONDS)
                .readTimeout(_okHttpTimeOut, TimeUnit.SECONDS)
                .writeTimeout(_okHttpTimeOut, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
    }


    /**
     * Plain concatenation. With _vodhost H, storageId "7", sliceId "3" and path "/p.png", the
     * result is H + "/vod/7-3/p.png". A null argument appears as the text "null".
     */
    public String getPlaylistImagePath(String storageId, String sliceId, String path) {

        return this._vodhost + "/vod/" + storageId + "-" + sliceId + path;
    }

    /**
     * With _vodhost H and asset "a1", the result is H + "/query/a1?type=asset".
     */
    public String getPlayListThumbnail(String asset) {

        return this._vodhost + "/query/" + asset + "?type=asset";
    }

    public String getPlayhost() {
        return _playhost;
    }

    public String getReferer() {
        return _referer;
    }

    public String getRtmfphost() {
        return _rtmfpHost;
    }

    /**
     * With _vodhost H, playPath "/x/y" and isLiveStream false, the result is H +
     * "/x/y.jpg?type=vod&thumbnail=thumbnail.jpg"; true gives type=live instead.
     */
    public String getThumbnail(String playPath, boolean isLiveStream) {

        StringBuilder fullPlayPath = new StringBuilder(_vodhost + playPath + ".jpg?").append(isLiveStream ? "type=live" : "type=vod");
        return fullPlayPath.toString() + "&thumbnail=thumbnail.jpg";
    }

    public String getUid() {
        return _uid;
    }


    /**
     * Asks for one item by vid with details. Only the first result is used, and onSuccess receives
     * null when the result list is null or empty.
     */
    public void getVideoInfo(final String vId, String vType, final IOnGetVideoInfoCallBack callBack) {

        HashMap<String, String> options = new HashMap<>();
        options.put("action", "listVideos");
        // A null or empty vType is sent as "video".
        options.put("type", (vType == null || vType.isEmpty()) ? VOD_TYPE_VIDEO : vType);
        options.put("uid", _vodUid);
        options.put("referer", _referer);
        // show_link is sent as the string "0".
        options.put("show_link", String.valueOf(0));
        options.put("details", "1");
        options.put("cid", "all");
        options.put("vid", vId);

        Call<ResPojo> getVideoInfoCall = _iVMSCore.getVideoInfo(options);
        getVideoInfoCall.enqueue(new Callback<ResPojo>() {
            @Override
            public void onResponse(Call<ResPojo> call, Response<ResPojo> response) {

                // The error message comes from the status code alone; the response body is not
                // read.
                if (response.code() != HTTP_OK) {
                    callBack.onError(getErrorMessage(response.code()));
                    return;
                }
                ResPojo resPojo = response.body();
                List<VodInfo> vodInfos = resPojo.getResult();

                VodInfo vodInfo = null;

                if (vodInfos != null && vodInfos.size() > 0) {
                    // Any further results are ignored.
                    vodInfo = vodInfos.get(0);


                    // The type comparison ignores case. Only items of type "video" get a thumbnail
                    // derived from their play path here; every other type gets the asset query URL.
                    if (VOD_TYPE_VIDEO.equalsIgnoreCase(vodInfo.getVodType()))
                        vodInfo.setThumbnail(getThumbnail(vodInfo.getPlaypath(), false));
                    else
                        vodInfo.setThumbnail(getPlayListThumbnail(vodInfo.getAssets1()));

                    // A null created time is left untouched. A value without "T" is stored
                    // unchanged.
                    String formatCreatedTime = "";
                    if(vodInfo.getCreatedTime() != null){

                        formatCreatedTime = vodInfo.getCreatedTime();
                        if(formatCreatedTime.contains("T")) {
                            // The trailing Z becomes a zone name that SimpleDateFormat can parse
                            formatCreatedTime = formatCreatedTime.replace("Z", " UTC");

                            // The pattern needs a dot and three-digit milliseconds before the
                            // zone, so a "T" value without them fails to parse and is stored as
                            // "".
                            String serverPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS Z";
                            SimpleDateFormat serverFormat = new SimpleDateFormat(serverPattern);

                            try {

                                Date d = serverFormat.parse(formatCreatedTime);

                                String localPattern = "yyyy-MM-dd HH:mm:ss";
                                // localFormat uses the device's default time zone, so the stored
                                // text is local time with no zone shown.
                                SimpleDateFormat localFormat = new SimpleDateFormat(localPattern);
                                formatCreatedTime = localFormat.format(d);

                            } catch (ParseException e) {
                                e.printStackTrace();
                                // A parse failure stores an empty string instead of the server
                                // text.
                                formatCreatedTime = "";
                            }
                        }

                        vodInfo.setCreatedTime(formatCreatedTime);

                    }

                }
                // Runs for any non-null 200 body, including an empty result, in which case vodInfo
                // is null.
                callBack.onSuccess(vodInfo);
            }

            @Override
            public void onFailure(Call<ResPojo> call, Throwable t) {
                t.printStackTrace();
                // The cause is kept inside the Error, and the message text is the same one
                // listVideos and searchVideos use.
                callBack.onError(new Error("onFailure ListVideos", t));
            }
        });
    }

    public String getVodRtmfpHost() {
        return _vodRtmfpHost;
    }

    public String getVodUid() {
        return _vodUid;
    }

    public String getVodhost() {
        return _vodhost;
    }


    /**
     * Lists playlists newest first. A null page sends paged 0 and no page size; otherwise page_no
     * and page_size come from the given Page.
     */
    public void listPlayList(final IOnListPlaylistCallBack callBack, Page page) {

        HashMap<String, String> options = new HashMap<>();
        options.put("action", "listVideos");
        options.put("type", VOD_TYPE_PLAYLIST);
        options.put("uid", _vodUid);
        options.put("referer", _referer);

        if (page != null) {
            options.put("paged", "1");
            options.put("page_no", String.valueOf(page.pageNo));
            options.put("page_size", String.valueOf(page.pageSize));

        } else {
            options.put("paged", "0");
        }

        options.put("sort", "created_time desc");
        options.put("details", "1");

        // The playlist ResPojo is named in full because the imported ResPojo is the video one.
        Call<b00li.vms.listPlaylist.ResPojo> listPlaylistCall = _iVMSCore.ListPlaylist(options);
        listPlaylistCall.enqueue(new Callback<b00li.vms.listPlaylist.ResPojo>() {
            @Override
            public void onResponse(Call<b00li.vms.listPlaylist.ResPojo> call, Response<b00li.vms.listPlaylist.ResPojo> response) {


                if (response.code() != HTTP_OK) {
                    callBack.onError(getErrorMessage(response.code()));
                    return;
                }

                b00li.vms.listPlaylist.ResPojo resPojo = response.body();

                List<PlaylistInfo> playlistInfos = resPojo.getResult();

                // This Page shadows the parameter and carries the server's paging figures, not the
                // request's.
                Page page = new Page();
                page.pageSize = resPojo.getPageSize();
                page.pageCount = resPojo.getPageCount();
                page.pageNo = resPojo.getPageNo();
                page.total = resPojo.getTotal();

                // The assets1 field is overwritten with its query thumbnail URL, so callers read a
                // URL there rather than the asset value.
                if (playlistInfos != null) {
                    for (PlaylistInfo plItem : playlistInfos)
                        plItem.setAssets1(getPlayListThumbnail(plItem.getAssets1()));
                }

                callBack.onListPlaylist(playlistInfos, page);
            }

            @Override
            public void onFailure(Call<b00li.vms.listPlaylist.ResPojo> call, Throwable t) {
                t.printStackTrace();
                callBack.onError(new Error("onFailure ListPlayList", t));
            }
        });

    }

    /**
     * Lists videos, optionally within one cid, and the cid also changes the sort order.
     */
    public void listVideos(String cid, String vType, final IOnListVideosCallBack callBack, Page page) {

        HashMap<String, String> options = new HashMap<>();
        options.put("action", "listVideos");
        options.put("type", (vType == null || vType.isEmpty()) ? VOD_TYPE_VIDEO : vType);
        options.put("uid", _vodUid);
        options.put("referer", _referer);

        if (page != null) {
            options.put("paged", "1");
            options.put("page_no", String.valueOf(page.pageNo));
           // String.valueOf on a null Integer field sends the text "null".
           options.put("page_size", String.valueOf(page.pageSize));

        } else {
            options.put("paged", "0");
            // An unpaged request still sends page_size 200.
            options.put("page_size", "200");
        }

        String sort = "created_time desc";
        // Example: cid "c1" sends cid c1 with sort "no desc"; a null or "" cid sends no cid and
        // sorts by "created_time desc".
        if (cid != null && !cid.isEmpty()) {
            options.put("cid", cid);
            sort = "no desc";
        }
        options.put("sort", sort);
        options.put("details", "1");


        Call<ResPojo> listVideosCall = _iVMSCore.ListVideos(options);
        listVideosCall.enqueue(new Callback<ResPojo>() {
            @Override
            public void onResponse(Call<ResPojo> call, Response<ResPojo> response) {
                if (response.code() != HTTP_OK) {
                    callBack.onError(getErrorMessage(response.code()));
                    return;
                }
                ResPojo resPojo = response.body();
                List<VodInfo> vodInfos = resPojo.getResult();

                Page page = new Page();
                page.pageSize = resPojo.getPageSize();
                page.pageCount = resPojo.getPageCount();
                page.pageNo = resPojo.getPageNo();
                page.total = resPojo.getTotal();

                // Each item's own type chooses its thumbnail, as in getVideoInfo: the play-path
                // URL for "video" in any case, otherwise the asset query URL.
                if (vodInfos != null) {
                    for (VodInfo vodInfo : vodInfos)
                        vodInfo.setThumbnail(VOD_TYPE_VIDEO.equalsIgnoreCase(vodInfo.getVodType()) ? getThumbnail(vodInfo.getPlaypath(), false) : getPlayListThumbnail(vodInfo.getAssets1()));
                }


                callBack.onListVideo(vodInfos, page);
            }

            @Override
            public void onFailure(Call<ResPojo> call, Throwable t) {
                t.printStackTrace();
                callBack.onError(new Error("onFailure ListVideos", t));
            }
        });
    }

    /**
     * Searches playlists by keyword, sending type "2". A null or empty sort becomes "updated_time
     * desc", and a null keyword is still put into the map.
     */
    public void searchPlayList(String keyword, int priority, String sort, final IOnListPlaylistCallBack callBack, Page page) {

        HashMap<String, String> options = new HashMap<>();
        options.put("action", "searchVideos");
        options.put("type", "2");
        options.put("uid", _vodUid);
        options.put("referer", _referer);
        options.put("priority", String.valueOf(priority));
        // A HashMap put replaces the value, so the branch below decides paged: 1 with a page and 0
        // without.
        options.put("paged", "1");

        if (page != null) {
            options.put("paged", "1");
            options.put("page_no", String.valueOf(page.pageNo));
            options.put("page_size", String.valueOf(page.pageSize));

        } else {
            options.put("paged", "0");
        }

        options.put("sort", (sort == null || sort.isEmpty()) ? "updated_time desc" : sort);
        options.put("keyword", keyword);


        Call<b00li.vms.listPlaylist.ResPojo> searchPlayListCall = _iVMSCore.searchPlaylist(options);
        searchPlayListCall.enqueue(new Callback<b00li.vms.listPlaylist.ResPojo>() {
            @Override
            public void onResponse(Call<b00li.vms.listPlaylist.ResPojo> call, Response<b00li.vms.listPlaylist.ResPojo> response) {
                if (response.code() != HTTP_OK) {
                    callBack.onError(getErrorMessage(response.code()));
                    return;
                }
                b00li.vms.listPlaylist.ResPojo resPojo = response.body();

                List<PlaylistInfo> playlistInfos = resPojo.getResult();

                Page page = new Page();
                page.pageSize = resPojo.getPageSize();
                page.pageCount = resPojo.getPageCount();
                page.pageNo = resPojo.getPageNo();
                page.total = resPojo.getTotal();

                if (playlistInfos != null) {
                    for (PlaylistInfo plItem : playlistInfos)
                        plItem.setAssets1(getPlaylistImagePath(plItem.getAssets1StorageId(),plItem.getAssets1SliceId(), plItem.getAssets1Path()));
                }
                callBack.onListPlaylist(playlistInfos, page);
            }

            @Override
            public void onFailure(Call<b00li.vms.listPlaylist.ResPojo> call, Throwable t) {
                t.printStackTrace();
                callBack.onError(new Error("onFailure searchPlayList", t));
            }
        });

    }

    /**
     * Searches videos by keyword, sending type "0" and show_link "0". A null or empty sort becomes
     * "created_time desc".
     */
    public void searchVideos(String keyword, int priority, String sort, final IOnListVideosCallBack callBack, Page page) {

        HashMap<String, String> options = new HashMap<>();
        options.put("action", "searchVideos");
        options.put("type", "0");
        options.put("priority", String.valueOf(priority));
        options.put("uid", _vodUid);
        options.put("referer", _referer);
        options.put("show_link", String.valueOf(0));
        // Overwritten below to "0" when page is null.
        options.put("paged", "1");

        if (page != null) {
            options.put("paged", "1");
            options.put("page_no", String.valueOf(page.pageNo));
            options.put("page_size", String.valueOf(page.pageSize));

        } else {
            options.put("paged", "0");
        }

        options.put("sort", (sort == null || sort.isEmpty()) ? "created_time desc" : sort);
        options.put("keyword", keyword);

        Call<ResPojo> listVideosCall = _iVMSCore.searchVideos(options);
        listVideosCall.enqueue(new Callback<ResPojo>() {
            @Override
            public void onResponse(Call<ResPojo> call, Response<ResPojo> response) {

                if (response.code() != HTTP_OK) {
                    callBack.onError(getErrorMessage(response.code()));
                    return;
                }

                ResPojo resPojo = response.body();
                List<VodInfo> vodInfos = resPojo.getResult();

                Page page = new Page();
                page.pageSize = resPojo.getPageSize();
                page.pageCount = resPojo.getPageCount();
                page.pageNo = resPojo.getPageNo();
                page.total = resPojo.getTotal();

                if (vodInfos != null) {
                    // Every result gets a play-path thumbnail whatever its type, unlike
                    // listVideos.
                    for (VodInfo vodInfo : vodInfos)
                        vodInfo.setThumbnail(getThumbnail(vodInfo.getPlaypath(), false));
                }
                callBack.onListVideo(vodInfos, page);
            }

            @Override
            public void onFailure(Call<ResPojo> call, Throwable t) {
                t.printStackTrace();
                callBack.onError(new Error("onFailure ListVideos", t));
            }
        });
    }


    public void setMarqueeMsg(String msg) {
        this._marqueeMsg = msg;
    }

    /**
     * Rebuilds Retrofit against the current _vodhost, which this setter does not change; the VOD
     * host only follows a new play host through setVodHost or construction.
     */
    public void setPlayhost(String host) {
        this._playhost = host;
        this._initRetrofit();
    }


    public void setReferer(String referer) {
        this._referer = referer;
    }

    public void setRtmfphost(String host) {
        this._rtmfpHost = host;
    }

    public void setUid(String uid) {
        this._uid = uid;
    }

    public void setVodHost(String host) {
        // Setting null or empty falls back to the current play host, then Retrofit is rebuilt
        // against the result.
        this._vodhost = (host == null || host.isEmpty()) ? this._playhost : host;
        this._initRetrofit();
    }

    public void setVodRtmfphost(String host) {
        // Null or empty falls back to the current RTMFP host.
        this._vodRtmfpHost = (host == null || host.isEmpty()) ? this._rtmfpHost : host;
    }

    public void setVodUid(String uid) {
        // Null or empty falls back to the current uid.
        this._vodUid = (uid == null || uid.isEmpty()) ? this._uid : uid;
    }

    /**
     * Callback methods run on the main thread through the Retrofit callback executor. onSuccess
     * can receive null when nothing matched.
     */
    public interface IOnGetVideoInfoCallBack {
        void onSuccess(VodInfo vodInfo);

        /**
         * Receives either a status Error built by getErrorMessage or an Error wrapping the
         * transport failure.
         */
        void onError(Error error);
    }

    /**
     * The page argument is a new Page filled from the response's paging figures, and each
     * PlaylistInfo has its assets1 replaced by a URL.
     */
    public interface IOnListPlaylistCallBack {
        void onListPlaylist(List<PlaylistInfo> playlists, Page page);

        void onError(Error error);
    }

    /**
     * The page argument is a new Page from the response, and each VodInfo already has its
     * thumbnail set.
     */
    public interface IOnListVideosCallBack {
        void onListVideo(List<VodInfo> vodinfo, Page page);

        void onError(Error error);
    }

    /**
     * Requests read only pageNo and pageSize, while responses fill all four fields. Fields are
     * boxed, so an unset one is null and is sent as the text "null".
     */
    public static class Page {
        public Integer pageSize;
        public Integer pageNo;
        public Integer total;
        public Integer pageCount;
        public Page() {
        }

        /**
         * The argument order is pageNo, total, pageSize, pageCount, which differs from the field
         * order and from the two-argument form.
         */
        public Page(Integer pageNo, Integer total, Integer pageSize, Integer pageCount) {
            this.total = total;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.pageCount = pageCount;
        }

        /**
         * Here pageSize comes first, the reverse of the four-argument constructor.
         */
        public Page(Integer pageSize, Integer pageNo) {
            this.pageSize = pageSize;
            this.pageNo = pageNo;
        }

        /**
         * Leaves pageNo null, so a paged request built from this Page sends page_no as "null".
         */
        public Page(Integer pageSize) {
            this.pageSize = pageSize;
        }
    }
}
