/*
 * Each test places a P2PSPlayer, taken from the live layout, inside a bare Activity. It plays one
 * item from a local HTTP server on port 18321, whose query asks for a duration or an error. The
 * test thread sleeps briefly and advances the main looper so the player's own threads and its
 * looper work both move on. Four paths are covered: raw decoding when traditionalMode is false;
 * the system MediaPlayer reading the service's loopback playlist, including rebuilding the player
 * on a new surface and completing without one; reporting a client error once; and seeking by key,
 * by drag and by tap through a Controller, then pausing and resuming.
 */
package welbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.torrozo.AppHost;
import com.torrozo.Controller;
import com.torrozo.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P2PSPlayerTest {
    private static final String OPTS = "{\"buffer_length\": 45000, \"referer\": \"r\", \"video_codecs\": \"\"}";
    private P2PSPlayer player;

    @Before
    public void setUp() throws Exception {
        AppHost.wire();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_bonatv_live);
        player = (P2PSPlayer) activity.findViewById(R.id.videoView);
    }

    @After
    public void tearDown() {
        player.stop();
    }

    /**
     * Stopping and clearing first leaves the new item as the only one. With traditional false the
     * raw decoder is used (_usingRaw true); with true the system player is used.
     */
    private void play(boolean traditional, String url) {
        player.stop();
        player.clear();
        player.traditionalMode = traditional;
        player.addFile(url, "v1", OPTS, 0, -1, -1, 0);
        player.resume();
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // It runs at most 1000 rounds of 10 ms real sleep and 100 ms looper time, which is about
        // 10 s of real time and 100 s of looper time. It returns quietly on timeout, so the
        // assertions that follow report the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void innerModeDecodesTheStreamAndCompletesOnTheEndItem() throws Exception {
        AtomicInteger audioBytes = new AtomicInteger();
        // This adds up every PCM byte that the shadow AudioTrack is given.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
        AtomicInteger completions = new AtomicInteger();
        AtomicInteger maxPos = new AtomicInteger();
        player.setOnCompletionListener(completions::incrementAndGet);
        play(false, "http://127.0.0.1:18321/v/1.ts?duration=3000");
        runUntil(() -> {
            // The largest position seen is kept, because only positions read before completion
            // show how far playback got.
            maxPos.accumulateAndGet(player.currentPosition(), Math::max);
            return completions.get() > 0;
        });
        assertTrue(player._usingRaw);
        // The expected 640x360 size is what the decoder reports for this stream.
        assertEquals(640, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());
        assertEquals(1, completions.get());
        assertTrue(player.ended());
        // 2900 ms allows 100 ms of slack on the 3000 ms that the URL asks for.
        assertTrue("position " + maxPos.get(), maxPos.get() >= 2900);
        // The bound is 3*48000*4*9/10 = 518400 bytes, which is 90 percent of 3 s at 192000 bytes
        // per second.
        assertTrue("audio bytes " + audioBytes.get(), audioBytes.get() > 3 * 48000 * 4 * 9 / 10);
    }

    @Test
    public void systemPlayerModePlaysTheServiceLoopbackStream() throws Exception {
        AtomicInteger prepared = new AtomicInteger();
        player.setOnPreparedListener(prepared::incrementAndGet);
        play(true, "http://127.0.0.1:18321/v/2.ts?duration=60000");
        runUntil(() -> prepared.get() > 0);
        assertFalse(player._usingRaw);
        assertEquals(1, prepared.get());
        // The system player is given the service's own loopback playlist, not the source URL.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:" + player.getService().port() + "/live.m3u8"),
                shadowOf(player._player).getDataSource());
        int before = player.currentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.playing());
        // 2 s of looper time must move the position by at least 1900 ms, leaving 100 ms of slack.
        assertTrue(player.currentPosition() >= before + 1900);
        // The duration matches the duration=60000 asked for in the URL.
        assertEquals(60000, player.duration());

        // a new surface rebuilds the player where playback was
        int at = player.currentPosition();
        // Clearing the screen forces the player to be rebuilt, and playback must continue no
        // earlier than where it was.
        player.clearScreen();
        runUntil(player::ready);
        assertTrue("rebuilt at " + player.currentPosition(), player.currentPosition() >= at);

        // the stream ends while the surface is gone: completion still comes
        AtomicInteger completions = new AtomicInteger();
        player.setOnCompletionListener(completions::incrementAndGet);
        // Seeking to 59000 leaves about 1 s of the 60000 ms stream, so the end comes soon after
        // the surface is removed.
        player.seek(59000);
        runUntil(player::ready);
        // Removing the surface view takes the surface away before the end is reached.
        player.removeView(player.getSurfaceView());
        runUntil(() -> completions.get() > 0);
        assertEquals(1, completions.get());
    }

    @Test
    public void anErrorOfTheClientFiresOnPlayErrorOnce() throws Exception {
        AtomicInteger errors = new AtomicInteger();
        player.setOnPlayError((e, msg) -> errors.incrementAndGet());
        play(false, "http://127.0.0.1:18321/v/3.ts?error=1");
        runUntil(() -> errors.get() > 0);
        // An extra second of looper time gives a second error report the chance to fire, so the
        // check below really means exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, errors.get());
        // No data provider is left after the error.
        assertFalse(player.dataProviderCreated());
    }

    @Test
    public void theControllerSeeksByKeysAndByTouchAndThePlayerPausesAndResumes() throws Exception {
        Controller controller = (Controller) LayoutInflater.from(player.getContext()).inflate(R.layout.controller, null);
        player.setControllerView(controller, 1200, 80, 0, true);
        // handleKey is set so that the player acts on the key events sent below.
        player.handleKey = true;
        AtomicInteger seeks = new AtomicInteger();
        player.setOnSeekCompleteListener(seeks::incrementAndGet);
        play(true, "http://127.0.0.1:18321/v/4.ts?duration=120000");
        runUntil(player::ready);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        player.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One right press, starting from under a second into the stream, puts the bar's target
        // between 15000 and 16000 ms.
        int target = controller.progressBar.getProgress();
        assertTrue("key target " + target, target >= 15000 && target < 16000);
        // The seek runs on key up, which makes the seek count 1.
        player.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        runUntil(() -> seeks.get() == 1);
        assertTrue(player.currentPosition() >= target);

        ProgressBar bar = controller.progressBar;
        int x = bar.getWidth() / 2;
        assertTrue(x > 0);
        // The press starts at x=10 and moves to the bar's midpoint. The drag sets seeking, and
        // releasing it seeks to half of 120000, which is 60000 and is shown as "01:00".
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, 5, 0));
        assertTrue(controller.seeking);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, 5, 0));
        runUntil(() -> seeks.get() == 2);
        assertTrue("touch seek " + player.currentPosition(), Math.abs(player.currentPosition() - 60000) < 1000);
        assertEquals("01:00", controller.currentTimeText.getText().toString());
        // A tap at a quarter of the width, with no move in between, seeks to about 30000.
        bar.dispatchTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, x / 2, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(200, 250, MotionEvent.ACTION_UP, x / 2, 5, 0));
        runUntil(() -> seeks.get() == 3);
        assertTrue("tap seek " + player.currentPosition(), Math.abs(player.currentPosition() - 30000) < 1000);

        player.pause();
        int paused = player.currentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // While paused, 2 s of looper time must leave the position unchanged.
        assertEquals(paused, player.currentPosition());
        player.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After resuming, the same 2 s must move the position by at least 1900 ms.
        assertTrue(player.currentPosition() >= paused + 1900);
    }
}
