/*
 * Runs VMSCoreService against the local server on port 18321 and against a one-off HttpServer.
 * List and search replies must become VodInfo and PlaylistInfo lists with their Page data, and
 * thumbnail URLs are built from the host and each item's fields. Non-200 statuses and failed
 * connections must reach onError as an Error. Every result comes back through a callback, so each
 * test stores it in an AtomicReference and blocks in await until it is set. setUp clears the
 * static vmsCore so no client from an earlier test carries over.
 */
package b00li.vms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.vms.listVideo.VodInfo;

import com.torrozo.AppHost;
import com.torrozo.Wait;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StandInServer;

/** The VMS client against the stand-in server: paging, thumbnails, and the error mapping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VMSCoreServiceTest {
    /**
     * The trailing slash is kept, so built URLs join it with their own leading slash, as in HOST +
     * "/vod/...".
     */
    static final String HOST = "http://127.0.0.1:18321/";

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // getInstance returns the stored vmsCore when one exists, as asserted below, so it is
        // cleared to start each test with a new client.
        VMSCoreService.vmsCore = null;
    }

    /** Runs the main looper until the callback has stored a result; callbacks come on the main thread. */
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        Wait.until(() -> ref.get() != null);
        return ref.get();
    }

    /**
     * Each callback stores either {list, page, calling thread} or {error} in out; tests cast index
     * 0 to whichever they expect, and the thread lets a test check where delivery happened.
     */
    static VMSCoreService.IOnListVideosCallBack videos(AtomicReference<Object[]> out) {
        return new VMSCoreService.IOnListVideosCallBack() {
            public void onListVideo(List<VodInfo> list, VMSCoreService.Page page) {
                out.set(new Object[]{list, page, Thread.currentThread()});
            }

            public void onError(Error error) {
                out.set(new Object[]{error});
            }
        };
    }

    @Test
    public void pagesComeFromTheReplyAndItemsGetTheirThumbnails() throws Exception {
        VMSCoreService vms = VMSCoreService.getInstance("u", HOST, "r", "rtmfp://h", null, null, null);
        // a second call with empty VOD values falls back to the base ones, as the first does
        assertSame(vms, VMSCoreService.getInstance("u", HOST, "r", "rtmfp://h", "", "", ""));
        // With no VOD host given, the VOD host falls back to the base host.
        assertEquals(HOST, vms.getVodhost());
        AtomicReference<Object[]> hot = new AtomicReference<>();
        vms.listVideos("hot", "all", videos(hot), new VMSCoreService.Page(6, 1));
        Object[] r = await(hot);
        List<VodInfo> list = (List<VodInfo>) r[0];
        assertEquals(Looper.getMainLooper().getThread(), r[2]);
        assertEquals(6, list.size());
        // Items get one of two thumbnail forms: a /vod/ image URL with a thumbnail parameter, or a
        // /query/ asset URL built from the item's asset value.
        assertEquals(HOST + "/vod/film04.jpg?type=vod&thumbnail=thumbnail.jpg", list.get(0).getThumbnail());
        assertEquals(HOST + "/query/ap01?type=asset", list.get(4).getThumbnail());

        AtomicReference<Object[]> second = new AtomicReference<>();
        // Page(20, 2) asks for page 2 at 20 per page; with 25 results that is 2 pages, and the
        // second holds items 21 to 25, so 5 items starting at f21.
        vms.searchVideos("Film", VMSCoreService.PRIORITY_TAG, "no asc", videos(second), new VMSCoreService.Page(20, 2));
        r = await(second);
        VMSCoreService.Page page = (VMSCoreService.Page) r[1];
        assertEquals(5, ((List<VodInfo>) r[0]).size());
        assertEquals("f21", ((List<VodInfo>) r[0]).get(0).getId());
        assertEquals(Integer.valueOf(2), page.pageNo);
        assertEquals(Integer.valueOf(2), page.pageCount);
        assertEquals(Integer.valueOf(25), page.total);

        AtomicReference<List<PlaylistInfo>> playlists = new AtomicReference<>();
        vms.searchPlayList("harbor", VMSCoreService.PRIORITY_TITLE, null, new VMSCoreService.IOnListPlaylistCallBack() {
            public void onListPlaylist(List<PlaylistInfo> list, VMSCoreService.Page p) {
                playlists.set(list);
            }

            public void onError(Error error) {
            }
        }, new VMSCoreService.Page(200, 1));
        PlaylistInfo harbor = await(playlists).get(0);
        assertEquals("Harbor Days", harbor.getName());
        assertEquals(HOST + "/vod/s1-1/poster01.jpg", harbor.getAssets1());
        // The playlist converted to a VodInfo carries its last episode number.
        assertEquals(6, harbor.toVodInfo().getLastEpisode());

        AtomicReference<VodInfo> info = new AtomicReference<>();
        vms.getVideoInfo("p01", "playlist", new VMSCoreService.IOnGetVideoInfoCallBack() {
            public void onSuccess(VodInfo vodInfo) {
                info.set(vodInfo);
            }

            public void onError(Error error) {
            }
        });
        // Fetching a playlist item's info gives the same asset thumbnail as its entry in the hot
        // list.
        assertEquals(HOST + "/query/ap01?type=asset", await(info).getThumbnail());
    }

    @Test
    public void aReplyWithoutAResultListOrAnItemWithoutATypeStillReachesTheCallback() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers "{}" for playlist queries
        // and otherwise one item with no type field.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> StandInServer.reply(ex, 200, "application/json",
                (ex.getRequestURI().getQuery().contains("type=playlist") ? "{}" : "{\"result\":[{\"id\":\"x\",\"assets1\":\"a\"}]}").getBytes()));
        server.start();
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            VMSCoreService vms = VMSCoreService.getInstance("u", host, "r", "h", null, null, null);
            AtomicReference<Object[]> untyped = new AtomicReference<>();
            vms.listVideos(null, null, videos(untyped), null);
            // An item with no type still gets the asset-query thumbnail built from its assets1
            // value "a".
            assertEquals(host + "/query/a?type=asset", ((List<VodInfo>) await(untyped)[0]).get(0).getThumbnail());

            AtomicReference<Object[]> none = new AtomicReference<>();
            vms.listPlayList(new VMSCoreService.IOnListPlaylistCallBack() {
                public void onListPlaylist(List<PlaylistInfo> list, VMSCoreService.Page p) {
                    none.set(new Object[]{list});
                }

                public void onError(Error error) {
                }
            }, null);
            // A reply with no result array still calls onListPlaylist, with a null list rather
            // than an error.
            assertNull(await(none)[0]);
        } finally {
            // stop(0) closes the server at once so the port is not held after the test.
            server.stop(0);
        }
    }

    @Test
    public void anythingButHttp200AndTransportFailuresBecomeErrors() throws Exception {
        // The extra path segment makes the server answer Not Found, and the message carries that
        // status text.
        VMSCoreService vms = VMSCoreService.getInstance("u", HOST + "missing/", "r", "h", null, null, null);
        AtomicReference<Object[]> notFound = new AtomicReference<>();
        vms.listVideos(null, null, videos(notFound), null);
        assertEquals("java.lang.Throwable: HTTP Status: Not Found", ((Error) await(notFound)[0]).getMessage());

        // A connection to this port fails, which exercises the transport-failure path rather than
        // an HTTP status.
        vms = VMSCoreService.getInstance("u", "http://127.0.0.1:9/", "r", "h", null, null, null);
        AtomicReference<Object[]> refused = new AtomicReference<>();
        vms.searchVideos("x", 1, null, videos(refused), null);
        Error e = (Error) await(refused)[0];
        // Transport failures name the call in the message and keep the IOException as the cause.
        assertEquals("onFailure ListVideos", e.getMessage());
        assertTrue(e.getCause() instanceof java.io.IOException);
    }
}
