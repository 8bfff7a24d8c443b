package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.torrozo.AppHost;
import com.torrozo.Controller;
import com.torrozo.Wait;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import welbetor.P2PSPlayer;
import zensaren.P2PSClient;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaRulesTest {

    @Test
    public void parseVideoInfoNeedsTheRequiredKeysAndKeepsTheStreams() throws Exception {
        JSONObject info = new JSONObject("{\"vsid\":\"s\",\"vid\":\"v\",\"downloadPolicy\":0,\"extra\":\"\","
                + "\"forDownload\":false,\"forPlay\":true,\"live\":false,\"onDiskSize\":0,\"percent\":50,"
                + "\"root\":\"/r\",\"useTime\":1}");
        P2PManager.VideoInfo vi = new P2PManager.VideoInfo();
        P2PManager.parseVideoInfo(info, vi);
        assertNull(vi.streams);
        info.put("streams", new org.json.JSONArray("[{\"vsid\":\"a\"},{\"width\":640}]"));
        P2PManager.parseVideoInfo(info, vi);
        assertEquals(2, vi.streams.length);
        info.remove("percent");
        try {
            P2PManager.parseVideoInfo(info, new P2PManager.VideoInfo());
            fail("percent is required");
        } catch (JSONException expected) {
        }
    }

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
        for (int pts : new int[] {80, 40, 120, 40}) {
            demuxer.submitItem(frame(pts));
        }
        assertEquals(Arrays.asList(40000L, 40000L, 80000L, 120000L), demuxer.ptsTracker.timestamps);
        assertEquals(40000L, demuxer.ptsTracker.consume());
        demuxer.ptsTracker.timestamps.clear();
        assertEquals(Long.MIN_VALUE, demuxer.ptsTracker.consume());
        assertEquals(40000L, demuxer.ptsTracker.lastTimestamp);
        demuxer.releaseCodec();
        assertEquals(Long.MIN_VALUE, demuxer.ptsTracker.lastTimestamp);
    }

    @Test
    public void theAudioClockFollowsThePlaybackHeadThroughTheWrittenSegments() throws Exception {
        P2PMediaPlayer host = new P2PMediaPlayer(RuntimeEnvironment.getApplication(), null, null, null);
        host.demuxer = new Demuxer(host);
        AudioDecodeThread decoder = new AudioDecodeThread(host, 20000);
        AudioOutput output = new AudioOutput(decoder, 20000);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 16384, AudioTrack.MODE_STREAM);
        track.play();
        output.track = track;
        output.clock = new AudioOutput.PlaybackClock(48000);
        output.clock.addSegment(5000000, 256);
        output.clock.addSegment(5005333, 256);
        track.write(new byte[300 * 4], 0, 300 * 4);
        output.onPeriodicNotification(track);
        // frame 300 is 44 frames (916 us) into the second segment; the latency (20000 us) is taken off
        assertEquals(5006249 - 20000, output.playbackOffset);
        assertEquals(1, output.clock.segments.size());
        output.stop();
        track.release();
    }

    @Test
    public void readFileAnswersThroughTheServiceOnTheMainThreadAndReleasesTheRequest() throws Exception {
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
            manager.readFile(root, null, root + "/own", true, cb);
            manager.readFile(root, null, "/missing", true, cb);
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
    public void formatTimeGivesZeroPaddedMinutesAndSecondsWithoutWrappingHours() {
        assertEquals("00:00", Controller.formatTime(999));
        assertEquals("01:05", Controller.formatTime(65000));
        assertEquals("62:05", Controller.formatTime(3725000));
    }

    private static P2PSClient.DataItem take(P2PSClient client, int size) {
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
        player._videoWidth = 640;
        player._videoHeight = 480;
        player.setDisplayAspectRatio(-1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getSurfaceView().getLayoutParams();
        assertEquals(960, lp.width);
        assertEquals(720, lp.height);
        assertEquals(160, lp.leftMargin);
        assertEquals(0, lp.topMargin);
        player.setDisplayAspectRatio(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                ((FrameLayout.LayoutParams) player.getSurfaceView().getLayoutParams()).width);
    }
}
