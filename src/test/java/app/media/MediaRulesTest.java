/*
 * Robolectric tests of the media pipeline's rules: the keys parseVideoInfo needs, how the
 * Demuxer's pts tracker orders pending timestamps, and how AudioOutput's playback clock maps the
 * track's head position to a media time. They also cover how AudioDecodeThread copes with a new
 * config and a format the track refuses, that the feed stops buffering on its end item, how
 * readFile delivers replies and clears its request counts, how P2PSService keeps cache roots,
 * Controller.formatTime, the P2PSClient buffer pool and the player's aspect fit.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.torrozo.AppHost;
import com.torrozo.Controller;
import com.torrozo.Wait;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import welbetor.P2PSPlayer;
import welbetor.P2PSService;
import zensaren.P2PSClient;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaRulesTest {

    @Test
    public void parseVideoInfoNeedsTheRequiredKeysAndKeepsTheStreams() throws Exception {
        // Every key the parser requires is present, and streams is left out.
        JSONObject info = new JSONObject("{\"vsid\":\"s\",\"vid\":\"v\",\"downloadPolicy\":0,\"extra\":\"\","
                + "\"forDownload\":false,\"forPlay\":true,\"live\":false,\"onDiskSize\":0,\"percent\":50,"
                + "\"root\":\"/r\",\"useTime\":1}");
        P2PManager.VideoInfo vi = new P2PManager.VideoInfo();
        P2PManager.parseVideoInfo(info, vi);
        // Without streams the field stays null; with two entries of different keys it holds two.
        assertNull(vi.streams);
        info.put("streams", new org.json.JSONArray("[{\"vsid\":\"a\"},{\"width\":640}]"));
        P2PManager.parseVideoInfo(info, vi);
        assertEquals(2, vi.streams.length);
        // Removing percent makes parseVideoInfo throw JSONException.
        info.remove("percent");
        try {
            P2PManager.parseVideoInfo(info, new P2PManager.VideoInfo());
            fail("percent is required");
        } catch (JSONException expected) {
        }
    }

    /**
     * A 16-byte item of type 4 with its pts in milliseconds; the tracker holds it times 1000, so
     * 40 becomes 40000.
     */
    private static P2PSClient.DataItem frame(int pts) {
        P2PSClient.DataItem item = new P2PSClient.DataItem(16, 4);
        item.size = 16;
        item.pts = pts;
        return item;
    }

    @Test
    public void theVideoTimestampTrackerKeepsPendingPtsSortedAndHandsOutTheEarliest() throws Exception {
        AppHost.wire();
        Demuxer demuxer = new Demuxer(null);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        demuxer.codec = MediaCodec.createDecoderByType("video/avc");
        demuxer.codec.configure(format, null, null, 0);
        demuxer.codec.start();
        // Feeding 80, 40, 120, 40 must leave the list sorted, with the duplicate 40 kept.
        for (int pts : new int[] {80, 40, 120, 40}) {
            demuxer.submitItem(frame(pts));
        }
        assertEquals(Arrays.asList(40000L, 40000L, 80000L, 120000L), demuxer.ptsTracker.timestamps);
        // consume hands out the earliest, 40000; with nothing pending it returns Long.MIN_VALUE,
        // while lastTimestamp keeps the last value handed out.
        assertEquals(40000L, demuxer.ptsTracker.consume());
        demuxer.ptsTracker.timestamps.clear();
        assertEquals(Long.MIN_VALUE, demuxer.ptsTracker.consume());
        assertEquals(40000L, demuxer.ptsTracker.lastTimestamp);
        // releaseCodec resets lastTimestamp to Long.MIN_VALUE.
        demuxer.releaseCodec();
        assertEquals(Long.MIN_VALUE, demuxer.ptsTracker.lastTimestamp);
    }

    @Test
    public void theAudioClockFollowsThePlaybackHeadThroughTheWrittenSegments() throws Exception {
        P2PMediaPlayer host = new P2PMediaPlayer(RuntimeEnvironment.getApplication(), null, null, null);
        host.demuxer = new Demuxer(host);
        AudioDecodeThread decoder = new AudioDecodeThread(host, 20000);
        AudioOutput output = new AudioOutput(decoder, 20000);
        // A 48 kHz stereo 16-bit track, so one frame is 4 bytes and 300 frames are 1200 bytes.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 16384, AudioTrack.MODE_STREAM);
        track.play();
        output.track = track;
        output.clock = new AudioOutput.PlaybackClock(48000);
        // Two segments of 256 frames each; at 48 kHz 256 frames last 5333 us, so the second starts
        // where the first ends, at 5005333.
        output.clock.addSegment(5000000, 256);
        output.clock.addSegment(5005333, 256);
        track.write(new byte[300 * 4], 0, 300 * 4);
        output.onPeriodicNotification(track);
        // frame 300 is 44 frames (916 us) into the second segment; the latency (20000 us) is taken off
        assertEquals(5006249 - 20000, output.playbackOffset);
        // The first segment lies wholly behind the head and is dropped, which leaves one.
        assertEquals(1, output.clock.segments.size());
        output.stop();
        track.release();
    }

    /**
     * Type 5 items report the full 4096 bytes as their size; other types report only the text
     * length.
     */
    private static P2PSClient.DataItem audio(int type, String data, int pts) {
        P2PSClient.DataItem item = new P2PSClient.DataItem(4096, type);
        System.arraycopy(data.getBytes(StandardCharsets.UTF_8), 0, item.data, 0, data.length());
        item.size = type == 5 ? 4096 : data.length();
        item.pts = pts;
        return item;
    }

    @Test
    public void theAudioDecoderKeepsDrainedChunksAcrossANewConfigAndOutlivesAnUnplayableFormat() throws Exception {
        AppHost.wire();
        AtomicInteger bytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        P2PMediaPlayer host = new P2PMediaPlayer(RuntimeEnvironment.getApplication(), new P2PSClient(), null,
                new Handler(Looper.getMainLooper()));
        host.demuxer = new Demuxer(host);
        AudioDecodeThread decoder = new AudioDecodeThread(host, 0);
        String config = "{\"mime\":\"audio/aac\",\"sampleRate\":48000,\"channels\":2}";
        // A type 1 config item holding the JSON format, one type 3 item, then twelve type 5 chunks
        // with a second config at index 6.
        decoder.enqueue(audio(1, config, 0));
        decoder.enqueue(audio(3, "\u0011", 0));
        for (int i = 0; i < 12; i++) {
            decoder.enqueue(audio(i == 6 ? 1 : 5, config, i * 21));
        }
        decoder.enqueue(null);
        decoder.start();
        // the chunks drained before the second config item are played (the flush drains one more)
        Wait.until(() -> bytes.get() >= 10 * 4096);
        // a 7-channel format the track refuses is skipped, and the next format plays
        decoder.output.setFormat(MediaFormat.createAudioFormat("audio/raw", 48000, 7));
        decoder.output.setFormat(MediaFormat.createAudioFormat("audio/raw", 48000, 2));
        int before = bytes.get();
        // One 4096-byte frame followed by null; exactly 4096 more bytes must reach the track,
        // which shows that the 2-channel format took over after the refused one.
        decoder.output.enqueue(new AudioFrame[] {new AudioFrame(new byte[4096], 0), null});
        Wait.until(() -> bytes.get() == before + 4096);
        host.stop();
    }

    @Test
    public void theFeedEndsTheDecodersOnTheEndItemAndBuffersNoMore() throws Exception {
        AppHost.wire();
        // the end item comes while the connection still reports itself running
        P2PSClient client = new P2PSClient() {
            @Override
            public boolean stopped() {
                return false;
            }
        };
        // Opens the client in raw mode and queues one file before the player restarts on it.
        client.open(null, null, "raw");
        client.addFile("http://127.0.0.1:18321/v/1.ts?duration=3000", "v1", "", 0, -1, -1, 0);
        client.play();
        P2PMediaPlayer player = new P2PMediaPlayer(RuntimeEnvironment.getApplication(), client, null,
                new Handler(Looper.getMainLooper()));
        player.restart();
        Wait.until(player::isReady);
        // A short pause after readiness gives the feed time to reach the end item; buffering must
        // still be false afterwards.
        Thread.sleep(200);
        assertFalse(player.buffering);
        player.stop();
    }

    @Test
    public void readFileAnswersThroughTheServiceOnTheMainThreadAndReleasesTheRequest() throws Exception {
        // A local server on a free port answers every path with the same JSON body, with status
        // 200 for /own and 404 for anything else.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"code\":\"OK\",\"own\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/own") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            P2PManager manager = new P2PManager(RuntimeEnvironment.getApplication(), false, false);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> answers = new ArrayList<>();
            DataCallback cb = (isError, isNotFound, data) -> answers.add(isError + "," + isNotFound + ","
                    + new String(data, StandardCharsets.UTF_8) + "," + (Looper.myLooper() == Looper.getMainLooper()));
            // The first call passes a full URL and the second a bare path; both get the same body,
            // and the 404 one is flagged as both error and not found.
            manager.readFile(root, null, root + "/own", true, cb);
            manager.readFile(root, null, "/missing", true, cb);
            // Both pending calls are counted under their shared callback; once both answers arrive
            // the map must be empty.
            assertEquals(2, manager.requestCounts.get(cb).count);
            Wait.until(() -> answers.size() == 2);
            assertTrue(answers.contains("false,false,{\"code\":\"OK\",\"own\":true},true"));
            assertTrue(answers.contains("true,true,{\"code\":\"OK\",\"own\":true},true"));
            assertTrue(manager.requestCounts.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theServiceSavesEachCacheRootAndALostServiceIsUnbound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        P2PManager manager = new P2PManager(app, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The service is built directly; each addCacheRoot must return true, and both roots must
        // end up in its shared preferences file.
        P2PSService service = Robolectric.buildService(P2PSService.class).create().get();
        assertTrue(service.addCacheRoot("/a", false));
        assertTrue(service.addCacheRoot("/b", false));
        String saved = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/P2PSService.xml")
                .toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("/a") && saved.contains("/b"));
        ServiceConnection lost = manager.serviceConnection;
        // Calling onServiceDisconnected on the manager's connection must unbind that connection.
        lost.onServiceDisconnected(null);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(lost));
    }

    @Test
    public void formatTimeGivesZeroPaddedMinutesAndSecondsWithoutWrappingHours() {
        // 999 ms rounds down to 00:00, and 3725000 ms is 62 min 5 s, shown as 62:05 with no hours
        // field.
        assertEquals("00:00", Controller.formatTime(999));
        assertEquals("01:05", Controller.formatTime(65000));
        assertEquals("62:05", Controller.formatTime(3725000));
    }

    private static P2PSClient.DataItem take(P2PSClient client, int size) {
        // Calls the private _getDataItem with the given size and type 5 through reflection.
        return ReflectionHelpers.callInstanceMethod(client, "_getDataItem",
                ClassParameter.from(int.class, size), ClassParameter.from(int.class, 5));
    }

    @Test
    public void theClientPoolReusesReleasedBuffersByTheirSizeLevel() {
        P2PSClient client = new P2PSClient();
        P2PSClient.DataItem item = take(client, 1000);
        assertEquals(1000, item.data.length);
        client.releaseDataItem(item);
        // a 1000-byte buffer is pooled at level 1 (512 bytes), so it serves requests of 257..512
        assertNotSame(item, take(client, 600));
        assertSame(item, take(client, 400));
        // A released 300000-byte buffer is not handed out again for the same size.
        P2PSClient.DataItem big = take(client, 300000);
        client.releaseDataItem(big);
        assertNotSame(big, take(client, 300000));
    }

    @Test
    public void theVideoKeepsItsAspectInsideThePlayer() {
        P2PSPlayer player = new P2PSPlayer(RuntimeEnvironment.getApplication());
        player.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        player.layout(0, 0, 1280, 720);
        // A 640x480 (4:3) video in a 1280x720 player: with -1 the height of 720 sets the width to
        // 960, centred with (1280 - 960) / 2 = 160 on the left.
        player._videoWidth = 640;
        player._videoHeight = 480;
        player.setDisplayAspectRatio(-1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getSurfaceView().getLayoutParams();
        assertEquals(960, lp.width);
        assertEquals(720, lp.height);
        assertEquals(160, lp.leftMargin);
        assertEquals(0, lp.topMargin);
        // With 0 the surface fills the player's width instead.
        player.setDisplayAspectRatio(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                ((FrameLayout.LayoutParams) player.getSurfaceView().getLayoutParams()).width);
    }
}
