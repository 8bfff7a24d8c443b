/*
 * Plays decoded 16-bit PCM through an AudioTrack owned by a worker thread, and turns the track's
 * playback head into a presentation time in microseconds. Callers queue a format marker with
 * setFormat and data chunks with enqueue into the shared chunk list. The PlaybackThread started by
 * the constructor drains that list: each marker rebuilds the track, and each chunk is written in
 * slices that are recorded in a PlaybackClock. onPeriodicNotification maps the head position
 * through that clock into playbackOffset and wakes the demuxer thread. stop() ends the loop and
 * waits for the thread, which releases the track as it exits.
 */
package app.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class AudioOutput implements AudioTrack.OnPlaybackPositionUpdateListener {
	/**
	 * Set only by the playback thread, under this object's monitor; onPeriodicNotification ignores
	 * any track that is not this one.
	 */
	public AudioTrack track;
	public List<AudioFrame> chunks = new LinkedList<AudioFrame>();
	public boolean trackReady;
	public TrackFormat format;
	public volatile boolean stopped;
	public volatile boolean paused;
	/**
	 * Default slice size until the first format marker replaces it with
	 * AudioTrack.getMinBufferSize.
	 */
	public int minBuffer = 16384;
	/**
	 * -1 writes slices of at most 256 frames and subtracts the measured latency; any other value
	 * is subtracted from the position as a fixed offset in microseconds.
	 */
	public int syncMode = 0;
	/**
	 * Presentation time in microseconds, -1 until a position is first resolved.
	 */
	public long playbackOffset = -1;
	public long lastUpdateNanos = -1;
	/**
	 * Sum of data lengths of queued chunks, changed only under the chunk list's lock: added in
	 * enqueue, subtracted when the thread takes a chunk.
	 */
	public int queuedBytes = 0;
	public int maxQueuedBytes = 512 * 1024;
	public PositionListener listener;
	public Thread thread;
	public PlaybackClock clock;
	/**
	 * Native frame count in microseconds, e.g. 4096 frames at 48000 Hz gives 85333.
	 */
	public int latency = 0;
	
	
	/**
	 * Maps frame ranges written to the current track onto presentation times; segments stay in
	 * write order and their frame ranges are contiguous from zero.
	 */
	public static class PlaybackClock {
		public static class Segment {
			public long startTime;
			public int startFrame;
			public int endFrame;
		}
		public int sampleRate;
		public int totalFrames;
		public List<Segment> segments = new LinkedList<Segment>();

		public PlaybackClock(int sampleRate) {
			this.sampleRate = sampleRate;
		}

		/**
		 * The new segment starts where the previous one ended, e.g. after 256 and 100 frames
		 * totalFrames is 356 and the next segment covers 356 onward.
		 */
		public void addSegment(long startTime, int frames) {
			Segment segment = new Segment();
			segment.startTime = startTime;
			segment.startFrame = totalFrames;
			totalFrames += frames;
			segment.endFrame = totalFrames;
			segments.add(segment);
		}

	}

	public interface PositionListener {
	}

	public static class PlaybackThread extends Thread {
		public AudioOutput player;

		public PlaybackThread(AudioOutput player) {
			this.player = player;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			AudioTrack track = null;
			TrackFormat format = null;
			// Local copies let the thread work with its own track and format while other threads
			// read the published fields.
			int minBuffer = player.minBuffer;
			PlaybackClock clock = null;
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			} catch (Exception e) {
				e.printStackTrace();
			}
			while (!player.stopped) {
				AudioFrame chunk = null;
				// The head chunk is taken under the list's lock so enqueue and setFormat can
				// append concurrently.
				synchronized (player.chunks) {
					if (!player.chunks.isEmpty()) {
						chunk = player.chunks.get(0);
						player.chunks.remove(0);
						if (chunk.data != null)
							player.queuedBytes -= chunk.data.length;
					}
				}
				// A chunk with no data but a format is a marker; the old track is flushed, stopped
				// and released before a new one is built.
				if (chunk != null && chunk.data == null && chunk.format != null) {
					if (track != null) {
						try {
							track.flush();
							track.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							track.release();
						} catch (Error e) {
							e.printStackTrace();
						}

						track = null;
					}
					format = chunk.format;
					minBuffer = AudioTrack.getMinBufferSize(format.sampleRate, format.channelMask,
							AudioFormat.ENCODING_PCM_16BIT);
					player.minBuffer = minBuffer;
					Log.v("SoundPlayer", "minsize=" + minBuffer);
					try {
						track = new PlayerAudioTrack(AudioManager.STREAM_MUSIC, format.sampleRate, format.channelMask,
								AudioFormat.ENCODING_PCM_16BIT, minBuffer,
								AudioTrack.MODE_STREAM);
						track.play();
						// Latency comes from the new track's native frame count at its sample
						// rate.
						player.latency = (int) (((PlayerAudioTrack) track).getNativeFrames()
								* 1000000L / format.sampleRate);
						player.maxQueuedBytes = minBuffer * 50;
						// A fresh clock is needed because the new track's playback head counts
						// from zero again.
						clock = new PlaybackClock(format.sampleRate);
						player.trackReady = true;
					} catch (Error | RuntimeException e) {
						e.printStackTrace();
						// A track that was built but failed to start is released, not kept.
						if (track != null)
							track.release();
						track = null;
					}
					// Track and clock are published together under the monitor that
					// onPeriodicNotification takes.
					synchronized (player) {
						player.track = track;
						player.clock = clock;
					}
					if (track == null) {
						// With no track, data chunks fail the check below and are dropped until
						// the next marker.
						player.trackReady = false;
					}
				}
				if (track != null && chunk != null && chunk.data != null) {
					// Two bytes per sample, e.g. stereo gives 4 bytes per frame.
					int frameBytes = format.channelCount * 2;
					int maxBytes = minBuffer;
					int maxFrames = maxBytes / frameBytes;
					// Slice size: minBuffer 15376 in stereo gives 3844 frames; with syncMode -1 it
					// is capped at 256 frames, 1024 bytes.
					if (player.syncMode == -1 && maxFrames > 256) {
						maxFrames = 256;
					}
					maxBytes = maxFrames * frameBytes;
					// Whole slices only, e.g. a 4600-byte chunk in 1024-byte slices gives 4 cycles
					// and 504 bytes left.
					int cycles = chunk.data.length / maxBytes;
					int p;
					long timeUs = chunk.timeUs;
					for (p = 0; p < cycles; p++) {
						if (player.stopped) {
							break;
						}
						synchronized (player) {
							// The segment is added before the write so the clock covers those
							// frames by the time the head can reach them.
							player.clock.addSegment(timeUs, maxFrames);
						}
						long now = System.nanoTime();
						track.write(chunk.data, maxBytes * p, maxBytes);
						// Each slice time is derived from the chunk start rather than summed, so
						// rounding does not drift: slice 1 of 256 frames at 48000 Hz starts 5333
						// µs in.
						timeUs = chunk.timeUs + (p + 1) * maxFrames * 1000000L / format.sampleRate;
						// In syncMode -1 a write that returned within 1 ms skips the position
						// update; otherwise it runs on this thread.
						if (player.syncMode == -1
								&& System.nanoTime() - now <= 1000000L) {
							continue;
						}
						player.onPeriodicNotification(track);
					}
					// Bytes that do not fill a whole frame are not written.
					int left = (chunk.data.length - maxBytes * p) / frameBytes;
					if (left != 0 && !player.stopped) {
						synchronized (player) {
							player.clock.addSegment(timeUs, left);
						}
						long now = System.nanoTime();
						track.write(chunk.data, maxBytes * p, left * frameBytes);
						if (player.syncMode != -1
								|| System.nanoTime() - now > 1000000L) {
							player.onPeriodicNotification(track);
						}
					}
				}
				// While paused the thread polls every 5 ms and takes no chunks.
				while (player.paused && !player.stopped) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
				if (chunk == null && !player.stopped) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
			}
			// Unpublished before release, so later notifications reject this track.
			synchronized (player) {
				player.track = null;
			}
			if (track != null) {
				try {
					track.flush();
					track.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					track.release();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
			player = null;
			super.run();
			try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	public AudioOutput(PositionListener listener, int syncMode) {
		this.listener = listener;
		this.syncMode = syncMode;
		thread = new PlaybackThread(this);
		thread.start();
	}

	/**
	 * Copying stops at the first null, so a partly filled array may be passed; every non-null
	 * chunk must carry data.
	 */
	public void enqueue(AudioFrame[] chunks) {
		synchronized (this.chunks) {
			for (int i = 0; i < chunks.length; i++) {
				if (chunks[i] == null) {
					break;
				}
				this.chunks.add(chunks[i]);
				queuedBytes += chunks[i].data.length;
			}
		}
	}

	/**
	 * An explicit nonzero "channel-mask" wins; otherwise the mask follows the channel count, e.g.
	 * 3 channels give stereo plus LFE, and 7 or more than 8 give the default mask.
	 */
	public void setFormat(MediaFormat format) {
		int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		int mask = 0;
		
		try {
			if (format.containsKey("channel-mask"))
				mask = format.getInteger("channel-mask");
		} catch (Error err) {
			err.printStackTrace();
		}
		
		if (mask == 0) {
			if (channels == 1) {
				mask = AudioFormat.CHANNEL_OUT_MONO;
			} else if (channels == 2) {
				mask = AudioFormat.CHANNEL_OUT_STEREO;
			} else if (channels == 3) {
				mask = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
			} else if (channels == 4) {
				mask = AudioFormat.CHANNEL_OUT_QUAD;
			} else if (channels == 5) {
				mask = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
			} else if (channels == 6) {
				mask = AudioFormat.CHANNEL_OUT_5POINT1;
			} else if (channels == 8) {
				mask = AudioFormat.CHANNEL_OUT_7POINT1;
			} else {
				mask = AudioFormat.CHANNEL_OUT_DEFAULT;
			}
		}
		TrackFormat tf = new TrackFormat();
		tf.channelMask = mask;
		tf.sampleRate = sampleRate;
		tf.channelCount = channels;
		// The marker carries timestamp 0; format and marker are updated under the list's lock so
		// the thread sees them in order.
		AudioFrame audio = new AudioFrame(null, 0L);
		audio.format = tf;
		trackReady = true;
		synchronized (chunks) {
			this.format = tf;
			chunks.add(audio);
		}
	}

	/**
	 * The interrupt cuts short the thread's 5 ms sleeps, and join returns only after the thread
	 * has released its track.
	 */
	public void stop() {
		stopped = true;
		try {
			thread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			thread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			thread = null;
		}
		chunks.clear();
		track = null;
		listener = null;
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		long usPosition = -1;
		boolean positionKnown = false;
		synchronized (this) {
			if (track != this.track)
				return;
			if (clock == null) {
				return;
			}
			// Finds the segment holding the head position; a position equal to a segment's end
			// frame still counts as inside it.
			if (syncMode != -1) {
				int pos = track.getPlaybackHeadPosition();
				int segmentNr = -1;
				clock: {
					Iterator<PlaybackClock.Segment> it = clock.segments.iterator();
					while (it.hasNext()) {
						PlaybackClock.Segment seg = it.next();
						// E.g. segments 0–256 and 256–512 starting at 0 and 5333 µs at 48000 Hz,
						// head 300: the first is passed (segmentNr 0), the second gives 44 frames,
						// 916 µs, so 6249 µs.
						if (pos - seg.startFrame < 0)
							break;
						if (pos - seg.endFrame > 0) {
							segmentNr++;
							continue;
						}
						usPosition = pos - seg.startFrame;
						usPosition = usPosition * 1000000 / clock.sampleRate + seg.startTime;
						break clock;
					}
					// Reached when the head lies before the first segment or past the last; no
					// position is reported.
					usPosition = -1;
				}
				// Drops segmentNr + 1 leading segments, all ones the head has passed, e.g. one in
				// the example above.
				for (int i = segmentNr; i >= 0; i--) {
					clock.segments.remove(0);
				}
			} else {
				// In syncMode -1 only the newest segment is kept and its start time is taken as
				// the position.
				while (clock.segments.size() > 1) {
					clock.segments.remove(0);
				}
				if (clock.segments.size() == 1) {
					usPosition = clock.segments.get(0).startTime;
				}
			}
			if (usPosition != -1) {
				long nanos = System.nanoTime();
				// The offset is refreshed at most every 5 ms
				if (lastUpdateNanos == -1 || nanos - lastUpdateNanos >= 5 * 1000000) {
					playbackOffset = usPosition - (syncMode != -1 ? syncMode : latency);
					lastUpdateNanos = nanos;
				}
				positionKnown = true;
			}
		}
		// The demuxer is woken outside the monitor.
		if (positionKnown) {
			PositionListener listener = this.listener;
			if (listener != null) {
				// The listener is the audio decoder; the video thread (the demuxer) is woken.
				Demuxer renderThread = ((P2PMediaPlayer) ((AudioDecodeThread) listener).host).demuxer;
				// It is interrupted when busy, or in any mode other than -1.
				if (!renderThread.idle || syncMode != -1) {
					try {
						renderThread.interrupt();
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	/**
	 * Exposes the protected native frame count used to derive latency.
	 */
	public static class PlayerAudioTrack extends AudioTrack {
		public PlayerAudioTrack(int streamType, int sampleRateInHz, int channelConfig,
				int audioFormat, int bufferSizeInBytes, int mode) {
			super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
		}

		public int getNativeFrames() {
			return getNativeFrameCount();
		}
	}
}
