/*
 * Owns the playback pipeline. restart builds an AudioDecodeThread, a Demuxer bound to the surface
 * and a FeedThread that pulls raw items from the client and routes them by type. stop tears these
 * down in order: the feed thread first so nothing more is enqueued, then the demuxer and the audio
 * decoder are flagged, interrupted and joined, and their held items are released.
 * getBufferedDurationUs measures the larger of the video and audio backlogs; FeedThread uses it to
 * size its pulls and to switch buffering, reporting through handler messages. Static helpers query
 * the platform codec list.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.LinkedList;

import zensaren.P2PSClient;
import zensaren.P2PSManager;

@SuppressLint("NewApi")
public class P2PMediaPlayer implements DecoderHost {
	public P2PSClient client;
	public Surface surface;
	public Demuxer demuxer;
	public AudioDecodeThread audioDecoder;
	public Handler handler;
	public Thread feedThread;
	/**
	 * Volatile because the feed thread reads them while other threads set them.
	 */
	public volatile boolean stopping, buffering;
	/**
	 * Output latency in microseconds, passed to AudioDecodeThread as its sync mode; it stays -1
	 * when the fallback source reports -1.
	 */
	public int latencyUs = 0;

	/**
	 * True only after both the demuxer and the audio decoder have set finished.
	 */
	public boolean isReady() {
		if (demuxer == null)
			return false;
		return demuxer.finished && audioDecoder.finished;
	}

	/**
	 * Returns the larger of two spans. The demuxer span is the last minus the first dts in its
	 * queue, in ms, clamped at 0 and read under its lock.
	 */
	public long getBufferedDurationUs() {
		if (demuxer == null)
			return 0;
		int demuxerBufferedMs = 0;
		demuxer.lock.lock();
		try {
			if (demuxer.inputQueue.size() >= 1) {
				demuxerBufferedMs = demuxer.inputQueue.get(demuxer.inputQueue.size() - 1).dts - demuxer.inputQueue.get(0).dts;
				if (demuxerBufferedMs < 0)
					demuxerBufferedMs = 0;
			}
		}
		finally {
			demuxer.lock.unlock();
		}
		long durationUs = demuxerBufferedMs * 1000L;
		int audioBufferedMs;
		// Lock order is decoder, then chunks, the same order finishIfDone runs in. At two bytes
		// per sample per channel, 192,000 queued bytes at 48000 Hz stereo give 1000 ms, plus the
		// dts span of the pending items.
		synchronized (audioDecoder) {
			synchronized (audioDecoder.output.chunks) {
				if (audioDecoder.output.format == null)
					audioBufferedMs = 0;
				else
					audioBufferedMs = (int) ((audioDecoder.output.queuedBytes * 1000L) / (audioDecoder.output.format.channelCount * 2 * audioDecoder.output.format.sampleRate));
			}
			if (audioDecoder.pendingItems.size() >= 1) {
				int pendingMs = audioDecoder.pendingItems.get(audioDecoder.pendingItems.size() - 1).dts - audioDecoder.pendingItems.get(0).dts;
				if (pendingMs >= 0)
					audioBufferedMs += pendingMs;
			}
		}
		long audioDurationUs = audioBufferedMs * 1000L;
		if (durationUs > audioDurationUs)
			return durationUs;
		return audioDurationUs;
	}

	/**
	 * Refused once the output track is ready; before that it records the offset together with the
	 * current nanoTime.
	 */
	public boolean setPlaybackClock(long timeUs) {
		if (audioDecoder.output.trackReady)
			return false;
		audioDecoder.output.playbackOffset = timeUs;
		audioDecoder.output.lastUpdateNanos = System.nanoTime();
		return true;
	}

	/**
	 * The feed thread is joined first so that no new items reach the decoders during teardown.
	 */
	public void stop() {
		stopping = true;
		if (feedThread != null) {
			feedThread.interrupt();
			try {
				feedThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			feedThread = null;
		}
		// stopped is read and set under the lock, so only one caller does the teardown. The thread
		// is joined before its items are released so it no longer touches them.
		if (demuxer != null) {
			demuxer.lock.lock();
			boolean stopped = demuxer.stopped;
			if (!stopped)
				demuxer.stopped = true;
			demuxer.lock.unlock();

			if (!stopped) {
				demuxer.interrupt();
				try {
					demuxer.join();
				} catch (InterruptedException e) {
				}
				demuxer.lock.lock();
				try {
					if (demuxer.lastItem != null) {
						((P2PMediaPlayer) demuxer.host).client.releaseDataItem(demuxer.lastItem);
						demuxer.lastItem = null;
					}
					while (!demuxer.inputQueue.isEmpty()) {
						((P2PMediaPlayer) demuxer.host).client.releaseDataItem(demuxer.inputQueue.get(0));
						demuxer.inputQueue.remove(0);
					}
					demuxer.releaseCodec();
					demuxer.host = null;
				} finally {
					demuxer.lock.unlock();
				}
			}
		}
		// The same sequence for audio; previousItem is released separately because it is not held
		// in pendingItems.
		if (audioDecoder != null) {
			boolean stopped;
			synchronized (audioDecoder) {
				stopped = audioDecoder.stopped;
				if (!stopped)
					audioDecoder.stopped = true;
			}
			if (!stopped) {
				audioDecoder.interrupt();
				try {
					audioDecoder.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (audioDecoder) {
					if (audioDecoder.previousItem != null) {
						((P2PMediaPlayer) audioDecoder.host).client.releaseDataItem(audioDecoder.previousItem);
						audioDecoder.previousItem = null;
					}
					while (!audioDecoder.pendingItems.isEmpty()) {
						((P2PMediaPlayer) audioDecoder.host).client.releaseDataItem(audioDecoder.pendingItems.get(0));
						audioDecoder.pendingItems.remove(0);
					}
					audioDecoder.releaseCodec();
					audioDecoder.output.stop();
					audioDecoder.host = null;
				}
			}
		}
		// References are cleared, so a repeated stop skips the teardown blocks.
		demuxer = null;
		audioDecoder = null;
		buffering = false;
	}

	public P2PMediaPlayer(Context context, final P2PSClient client, Surface surface, final Handler handler) {
		super();
		this.client = client;
		this.handler = handler;
		this.surface = surface;
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// getOutputLatency is looked up by reflection and its milliseconds scaled to microseconds;
		// on any failure P2PSManager supplies the value, and -1 is kept unscaled.
		try {
			Method method = audioManager.getClass().getMethod("getOutputLatency", int.class);
			latencyUs = (Integer)method.invoke(audioManager, AudioManager.STREAM_MUSIC);
			latencyUs *= 1000;
		}
		catch (Throwable e) {
			latencyUs = P2PSManager.getAudioOutputLatency(AudioManager.STREAM_MUSIC);
			if (latencyUs != -1) {
				latencyUs *= 1000;
			}
			e.printStackTrace();
		}
		Log.v("P2PSMediaPlayer", "Latency: " + latencyUs);
	}

	/**
	 * Returns comma-joined short names for each decoder type ending in avc, hevc, mp4v-es or 3gpp,
	 * one entry per matching type per codec, so repeats are possible. Returns an empty string
	 * before Jelly Bean, and noGoogle skips the one codec named below.
	 */
	public static String listVideoDecoders(boolean noGoogle) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return "";
		MediaCodecInfo[] codecInfos = null;
		// Lollipop and later use the getCodecInfos array; older releases use the indexed static
		// calls.
		boolean newMethod = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		int codecCount;
		if (newMethod) {
			MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
			codecInfos = codecList.getCodecInfos();
			codecCount = codecInfos.length;
		}
		else
			codecCount = MediaCodecList.getCodecCount();
		String decoders = "";
		for (int codecIndex = 0; codecIndex < codecCount; codecIndex++) {
			MediaCodecInfo codecInfo;
			if (newMethod)
				codecInfo = codecInfos[codecIndex];
			else
				codecInfo = MediaCodecList.getCodecInfoAt(codecIndex);
			if (codecInfo.isEncoder())
				continue;
			Log.v("P2PSService", "codec name: " + codecInfo.getName());
			String[] types = codecInfo.getSupportedTypes();
			String typeString = "";
			for (int ii = 0; types != null && ii < types.length; ++ii)
			{
				typeString += types[ii] + ",";
			}
			if (noGoogle && codecInfo.getName().equals("OMX.google.hevc.decoder"))
				continue;
			if (codecInfo.isEncoder()) {
				Log.v("P2PSService", "encoder types: " + typeString);
			}
			else {
				Log.v("P2PSService", "decoder types: " + typeString);
				if (types == null || types.length == 0)
					continue;
				for (int mimeIndex = 0; mimeIndex < types.length; mimeIndex++) {
					if (!types[mimeIndex].startsWith("video/"))
						continue;
					if (types[mimeIndex].endsWith("/avc")) {
						if (decoders.length() != 0)
							decoders += ",";
						decoders += "h264,avc ,avc1";
					}
					else if (types[mimeIndex].endsWith("/hevc")) {
						if (decoders.length() != 0)
							decoders += ",";
						decoders += "h265,hevc";
					}
					else if (types[mimeIndex].endsWith("/mp4v-es")) {
						if (decoders.length() != 0)
							decoders += ",";
						decoders += "mp4v";
					}
					else if (types[mimeIndex].endsWith("/3gpp")) {
						if (decoders.length() != 0)
							decoders += ",";
						decoders += "h263 ";
					}
				}
			}
		}

		return decoders;
	}

	/**
	 * Exact MIME match over decoders whose names do not start with the prefix checked below; false
	 * before Jelly Bean.
	 */
	public static boolean hasDecoderFor(String mime) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return false;
		MediaCodecInfo[] codecInfos = null;
		boolean newMethod = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		int codecCount;
		if (newMethod) {
			MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
			codecInfos = codecList.getCodecInfos();
			codecCount = codecInfos.length;
		}
		else
			codecCount = MediaCodecList.getCodecCount();
		for (int codecIndex = 0; codecIndex < codecCount; codecIndex++) {
			MediaCodecInfo codecInfo;
			if (newMethod)
				codecInfo = codecInfos[codecIndex];
			else
				codecInfo = MediaCodecList.getCodecInfoAt(codecIndex);
			if (codecInfo.isEncoder())
				continue;
			if (codecInfo.getName().startsWith("OMX.google."))
				continue;
			String[] types = codecInfo.getSupportedTypes();
			if (types == null || types.length == 0)
				continue;
			for (int i = 0; i < types.length; i++) {
				if (types[i].equals(mime))
					return true;
			}
		}
		return false;
	}

	/**
	 * stopping is cleared only after stop has joined the old feed thread. buffering starts true so
	 * the new feed thread accumulates items first; both decoders exist before the feed thread
	 * starts routing to them.
	 */
	public void restart() {
		stop();
		stopping = false;
		buffering = true;

		audioDecoder = new AudioDecodeThread(this, latencyUs);
		audioDecoder.start();

		demuxer = new Demuxer(this);
		demuxer.setOutputSurface(surface);
		demuxer.start();

		feedThread = new FeedThread(this);
		feedThread.start();
	}

	/**
	 * Pulls raw items from the client, routes them to the demuxer or the audio decoder, and paces
	 * itself by the buffered duration.
	 */
	public static class FeedThread extends Thread {
		public P2PMediaPlayer player;

		@Override
		public void run() {
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			}
			catch (Throwable e) {
			}

			LinkedList<P2PSClient.DataItem> dataItems = new LinkedList<P2PSClient.DataItem>();
			boolean endDecoders = false, bufferFull = false;
			// Pull limit in ms handed to getRaw; -1 on the first pull, then derived from the
			// buffered time.
			int maxMs = -1;

			// wait for the client to be ready
			while (!player.client.ready() && !player.stopping) {
				try {
					Thread.sleep(5);
				}
				catch (InterruptedException e) {
				}
			}

			// then start processing packets
			while (!player.stopping) {
				// While the buffer is full no pull is made; only the routing and the buffered-time
				// check run.
				if (!bufferFull) {
					int sizeBefore = dataItems.size();
					player.client.getRaw(dataItems, maxMs);
					// An empty pull from a stopped client ends both decoders once, through null
					// items.
					boolean noMoreItems = dataItems.isEmpty() && player.client.stopped();
					if (noMoreItems && !endDecoders)
					{
						player.demuxer.queueItem(null);
						player.audioDecoder.enqueue(null);
						endDecoders = true;
					}
					// While buffering, pulls keep accumulating until 100 items or the end, posting
					// message 101 with the count whenever it grew.
					if (player.buffering && dataItems.size() < 100 && !noMoreItems) {
						if (sizeBefore != dataItems.size()) {
							Message msg = new Message();
							msg.what = 101;
							msg.arg1 = dataItems.size();
							player.handler.sendMessage(msg);
						}
						try {
							Thread.sleep(5);
						}
						catch (InterruptedException e) {
						}
						continue;
					}
				}
				boolean empty = dataItems.isEmpty();
				// Types 0, 2 and 4 go to the demuxer and 1, 3 and 5 to the audio decoder; type 8
				// ends both, and every other type is released.
				while (!dataItems.isEmpty()) {
					P2PSClient.DataItem dataItem = dataItems.get(0);
					dataItems.remove(0);
					switch (dataItem.type) {
						case 0:
						case 2:
						case 4: // video items
							player.demuxer.queueItem(dataItem);
							break;
						case 1:
						case 3:
						case 5: // audio items
							player.audioDecoder.enqueue(dataItem);
							break;
						case 8: // end of stream
							player.audioDecoder.enqueue(null);
							player.demuxer.queueItem(null);
							player.client.releaseDataItem(dataItem);
							endDecoders = true;
							break;
						default:
							player.client.releaseDataItem(dataItem);
							break;
					}
				}
				// At 30 s or more the buffer is full and the limit is 1000 ms; otherwise the limit
				// is the remaining time to 30 s, e.g. 12 s buffered gives 18000 ms.
				long bufferedUs = player.getBufferedDurationUs();
				bufferFull = false;
				if (bufferedUs >= 30 * 1000000) {
					bufferFull = true;
					maxMs = 1000;
				}
				else {
					maxMs = (int) ((30 * 1000000 - bufferedUs) / 1000);
					if (maxMs <= 0)
						maxMs = 1000;
				}
				// The first routed batch ends buffering with message 103. Later, under 100 µs
				// buffered before the end restarts buffering with message 101 and a count of 0.
				if (player.buffering) {
					player.buffering = false;
					player.handler.sendEmptyMessage(103);
				}
				else if (bufferedUs < 100 && !endDecoders) {
					player.buffering = true;
					Message msg = new Message();
					msg.what = 101;
					msg.arg1 = 0;
					player.handler.sendMessage(msg);
					bufferFull = false;
					continue;
				}
				// Sleeps 1 s when full and 5 ms when the pull was empty.
				if ((empty || bufferFull) && !player.stopping) { // nothing received or buffer full
					try {
						if (bufferFull)
							Thread.sleep(1000);
						else
							Thread.sleep(5);
					}
					catch (InterruptedException e) {}
				}
			}

			// The reference is dropped once stopping ends the loop.
			player = null;
			super.run();
			try {
				finalize();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}

		public FeedThread(P2PMediaPlayer player) {
			this.player = player;
		}
	}
}
