/*
 * Runs a background loop that takes queued data items, configures and feeds a MediaCodec audio
 * decoder, and collects decoded PCM buffers into a frame array that is handed to AudioOutput on
 * each pass. Producers call enqueue, where null marks end of input. The run loop calls
 * processNextItem and drainOutput under this object's lock, then passes the frames to
 * output.enqueue outside it. A type 1 item builds inputFormat, the codec is created lazily on the
 * first sample, and type 3 data is kept as previousItem and replayed after every codec restart.
 * finished is set once input, codec and output queue are all drained.
 */
package app.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient;

/**
 * Decodes audio items on its own thread and hands PCM chunks to an AudioOutput. Item type 1 is a
 * JSON config, 3 is codec-specific data and 5 is a sample. Any other type is released unused.
 */
@SuppressLint("NewApi")
public class AudioDecodeThread extends Thread implements AudioOutput.PositionListener {
	public DecoderHost host;
	public int syncMode;

	public MediaCodec codec;
	public AudioOutput output;
	public MediaFormat inputFormat; // configures the decoder
	public MediaFormat outputFormat;
	public int sampleRate, channelCount;
	public boolean inputEos, finished, inputDrained, keyItemSet;
	/**
	 * -1 means no output buffer is held; any other value is a dequeued codec buffer that has not
	 * been copied out yet.
	 */
	public int outputBufferIndex = -1;
	/**
	 * Guarded by this object's lock. The head item is removed only once it is consumed, and every
	 * removed item is released to the client except a type 3 item kept as previousItem.
	 */
	public List<P2PSClient.DataItem> pendingItems = new LinkedList<P2PSClient.DataItem>();
	public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	/**
	 * Count of filled slots in frames; frames[frameCount] is kept null as the end marker read by
	 * output.enqueue.
	 */
	public int frameCount;
	/**
	 * Room for 20 entries, but at most 19 are filled so a null terminator always fits.
	 */
	public AudioFrame[] frames = new AudioFrame[20];
	/**
	 * The newest decoded chunk; its time is the audio position. Guarded by this thread's lock.
	 */
	public AudioFrame lastFrame;
	public volatile boolean paused, stopped;
	/**
	 * Last distinct codec-specific data item, owned here until a different one replaces it or stop
	 * releases it; it is fed to a fresh codec before its first sample.
	 */
	public P2PSClient.DataItem previousItem;

	/**
	 * The volatile flag is written first so the run loop starts sleeping; then, under the lock and
	 * only if not stopped, output.paused is flipped, the output thread is interrupted to wake it
	 * and the track is paused or resumed, with any throwable printed and ignored.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		synchronized (this) {
			if (stopped)
				return;
			if (this.paused) {
				synchronized (output) {
					output.paused = true;
					if (output.thread != null)
						output.thread.interrupt();
					if (output.track != null) {
						try {
							output.track.pause();
						} catch (Error error) {
							error.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			else {
				synchronized (output) {
					output.paused = false;
					if (output.thread != null)
						output.thread.interrupt();
					if (output.track != null) {
						try {
							output.track.play();
						} catch (Error error) {
							error.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void start() {
		// output must exist before the thread runs, because run, drainOutput and releaseCodec all
		// dereference it.
		output = new AudioOutput(this, syncMode);
		super.start();
	}

	/**
	 * Items that arrive after stop, after finished or after end of input are released at once; a
	 * null item sets inputEos; anything else is appended for the decode loop.
	 */
	public void enqueue(P2PSClient.DataItem dataItem) {
		synchronized (this) {
			if (stopped || finished) {
				if (dataItem != null)
					((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
				return;
			}
			if (inputEos && dataItem != null) {
				((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
				return;
			}
			if (dataItem == null) {
				inputEos = true;
				return;
			}
			pendingItems.add(dataItem);
			return;
		}
	}

	/**
	 * Called under the lock at the end of each pass. finished is set only when end of input was
	 * seen, no items are pending, end of stream was queued to the codec, no output buffer is held
	 * and the output chunk queue is empty; after that enqueue rejects all items.
	 */
	public final void finishIfDone() {
		if (finished)
			return;
		if (!inputEos)
			return;
		if (!pendingItems.isEmpty())
			return;
		if (!inputDrained)
			return;
		if (outputBufferIndex != -1)
			return;
		if (output != null) {
			synchronized (output.chunks) {
				if (!output.chunks.isEmpty())
					return;
			}
		}
		finished = true;
	}

	public final boolean signalEndOfInput() {
		// Returns true when there is nothing left to signal: no codec, end of stream queued, or
		// the codec failed and was released. Returns false only when no input buffer was free, so
		// the caller retries on a later pass.
		if (codec == null)
			return true;
		try {
			int index = codec.dequeueInputBuffer(0);
			if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
				codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				return true;
			}
			return false;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			releaseCodec();
			return true;
		}
	}

	// returns true if an output buffer was consumed
	public final boolean drainOutput() {
		// Handles at most one output buffer per call and copies it into frames.
		if (codec == null)
			return false;
		if (outputBufferIndex == -1) { // ready for new output
			int index = -1;
			try {
				// Non-blocking dequeue. A format change refreshes the rate and channel count,
				// passes the format to output and posts message 102 to the host handler; only a
				// nonnegative index is kept.
				index = codec.dequeueOutputBuffer(bufferInfo, 0);
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					outputFormat = codec.getOutputFormat();
					sampleRate = outputFormat.getInteger("sample-rate");
					channelCount = outputFormat.getInteger("channel-count");
					output.setFormat(outputFormat);
					((P2PMediaPlayer) host).handler.sendEmptyMessage(102);
				}
			}
			catch (Throwable throwable) {
				throwable.printStackTrace();
				releaseCodec();
			}
			if (index >= 0)
				outputBufferIndex = index;
		}
		if (outputBufferIndex == -1)
			return false;
		// Backpressure: when output holds more than maxQueuedBytes, or frames has only its
		// terminator slot left (19 of 20 filled), the held index is kept so a later call copies
		// that buffer instead of dequeuing a new one.
		if (output.queuedBytes > output.maxQueuedBytes || frameCount >= frames.length - 1)
			return false;
		try {
			ByteBuffer buffer;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				buffer = codec.getOutputBuffer(outputBufferIndex);
			else
				buffer = codec.getOutputBuffers()[outputBufferIndex];
			// The bytes are copied out so the codec buffer can be released at once. lastFrame
			// tracks the newest chunk for position, and the next slot is nulled to keep the
			// terminator.
			byte[] bytes = new byte[bufferInfo.size];
			buffer.position(bufferInfo.offset);
			buffer.get(bytes, 0, bufferInfo.size);
			frames[frameCount++] = new AudioFrame(bytes, bufferInfo.presentationTimeUs);
			lastFrame = frames[frameCount - 1];
			frames[frameCount] = null;
			codec.releaseOutputBuffer(outputBufferIndex, false);
		} catch (Throwable throwable) {
			releaseCodec();
		} finally {
			// Cleared in finally so that a failed copy, which has already released the codec,
			// leaves no stale index.
			outputBufferIndex = -1;
		}
		return true;
	}

	public final boolean flushDecoder() {
		// Runs before a new format is applied. It queues end of stream, copies at most one buffer,
		// hands the batch to output, and releases the codec only when no buffer is still held;
		// false tells the caller to leave its item pending and retry.
		if (codec == null)
			return true;
		signalEndOfInput();
		drainOutput();
		output.enqueue(frames);
		frameCount = 0;
		frames[0] = null;
		if (outputBufferIndex == -1) {
			releaseCodec();
			return true;
		}
		return false;
	}

	public final boolean processNextItem() {
		// True means progress was made. With the queue empty after end of input, end of stream is
		// sent once (inputDrained) and then one buffer per call is drained and delivered at once.
		if (pendingItems.isEmpty())
		{
			if (finished)
				return false;
			if (inputEos && !inputDrained) {
				if (codec != null && signalEndOfInput())
					inputDrained = true;
				if (codec == null)
					inputDrained = true;
			}
			if (inputEos) {
				frameCount = 0;
				frames[0] = null;
				boolean received = drainOutput();
				output.enqueue(frames);
				frameCount = 0;
				frames[0] = null;
				return received;
			}
			return false;
		}
		P2PSClient.DataItem dataItem;
		dataItem = pendingItems.get(0);
		switch (dataItem.type) {
			case 1: { // audio configuration as JSON
				// flush decoder if needed
				if (!flushDecoder())
					return false;

				// Fields that are missing or fail to parse keep their defaults, and the JSON error
				// is printed.
				String str = new String(dataItem.data, 0, dataItem.size);
				JSONObject object;
				String mime = "";
				int sampleRate = 0, channelCount = 0;
				try {
					object = new JSONObject(str);
					mime = object.getString("mime");
					sampleRate = object.getInt("sampleRate");
					channelCount = object.getInt("channels");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A zero rate becomes 48000 and a zero channel count becomes 2; AAC and MP3 names
				// are mapped to the MIME types MediaCodec expects.
				if (sampleRate == 0)
					sampleRate = 48000;
				if (channelCount == 0)
					channelCount = 2;
				if (mime.equals("audio/aac"))
					mime = "audio/mp4a-latm";
				else if (mime.equals("audio/mp3"))
					mime = "audio/mpeg";
				try {
					inputFormat = new MediaFormat();
					inputFormat.setString(MediaFormat.KEY_MIME, mime);
					// Input buffer limit is channels × rate × 32, e.g. 2 × 48000 × 32 = 3,072,000
					// bytes.
					inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, channelCount * sampleRate * 4 * 8);
					inputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
					inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
				}
				catch (Throwable throwable) {
					throwable.printStackTrace();
					releaseCodec();
				}
				// The new inputFormat takes effect when the next sample creates a codec, since
				// flushDecoder has already released the old one.
				pendingItems.remove(0);
				((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
				return true;
			}
			case 5: { // audio sample
				// Samples that arrive before any config are dropped.
				if (inputFormat == null) {
					pendingItems.remove(0);
					((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
					return false;
				}
				if (codec == null) {
					// For AAC the decoder named in the call is tried first, with
					// createDecoderByType as the fallback; any failure releases the codec, leaving
					// it null so the sample is dropped below.
					try {
						if (inputFormat.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm")) {
							try {
								codec = MediaCodec.createByCodecName("OMX.google.aac.decoder");
							} catch (Throwable ignored) {
							}
						}
						if (codec == null)
							codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
							Log.v("P2PSMediaPlayer", "Using audio decoder: " + codec.getName());
						codec.configure(inputFormat, null, null, 0);
						codec.start();
					}
					catch (Throwable throwable) {
						throwable.printStackTrace();
						releaseCodec();
					}
				}
				if (codec == null) {
					((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
					pendingItems.remove(0);
					return false;
				}
				// Without stored config data there is nothing to replay. Otherwise previousItem is
				// fed first after each codec creation, because releaseCodec clears keyItemSet; if
				// no input buffer is free, false leaves the sample pending.
				if (!keyItemSet && previousItem == null)
					keyItemSet = true;
				if (!keyItemSet) {
					// feed the stored codec config item first
					if (!feedInput(previousItem))
						return false;
					keyItemSet = true;
				}
				// process the current item
				if (!feedInput(dataItem))
					return false;
				((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
				// The sample leaves the queue only after feedInput has accepted it.
				pendingItems.remove(0);
				return true;
			}
			case 3: { // codec specific data
				if (inputFormat == null) {
					pendingItems.remove(0);
					((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
					return false;
				}
				// test to see if this config data is different from the last chunk
				boolean isSame = false;
				// Two items match if they are the same object, or have the same type and size and
				// identical bytes.
				if (previousItem == dataItem)
					isSame = true;
				else if (previousItem != null && previousItem.type == dataItem.type && previousItem.size == dataItem.size) {
					isSame = true;
					for (int i = 0; i < previousItem.size; i++) {
						if (previousItem.data[i] != dataItem.data[i])
						{
							isSame = false;
							break;
						}
					}
				}
				if (isSame) {
					// same format as previous, just ignore this item and move on
					((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
					pendingItems.remove(0);
					return true;
				}
				else {
					// a new format is found, flush the decoder first
					if (!flushDecoder())
						return false;
					// then release the previous item and keep this one in its place
					if (previousItem != null)
						((P2PMediaPlayer) host).client.releaseDataItem(previousItem);
					pendingItems.remove(0);
					// The new item is not released; it becomes the stored config that is replayed
					// before the next sample, since flushDecoder has reset keyItemSet.
					previousItem = dataItem;
					return true;
				}
			}
		}
		((P2PMediaPlayer) host).client.releaseDataItem(dataItem);
		// Items of any other type are released and skipped.
		pendingItems.remove(0);
		return true;
	}

	public final boolean feedInput(P2PSClient.DataItem dataItem) {
		// Returns false when there is no codec, no free input buffer, or the codec throws (it is
		// then released).
		if (codec == null)
			return false;

		try {
			int index = codec.dequeueInputBuffer(0);
			if (index < 0)
				return false;
			ByteBuffer buffer;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				buffer = codec.getInputBuffer(index);
			else
				buffer = codec.getInputBuffers()[index];
			buffer.clear();
			buffer.put(dataItem.data, 0, dataItem.size);
			if (dataItem.type == 4 || dataItem.type == 5) {
				// pts is scaled by 1000 into the microseconds MediaCodec takes, e.g. 1500 becomes
				// 1,500,000. Types 2 and 3 are queued as codec config at time 0.
				long pts = dataItem.pts * 1000L;
				codec.queueInputBuffer(index, 0, dataItem.size, pts, 0);
			}
			else if (dataItem.type == 2 || dataItem.type == 3)
				codec.queueInputBuffer(index, 0, dataItem.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			return true;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			releaseCodec();
		}
		return false;
	}

	public final void releaseCodec() {
		// stop and release are each guarded so that one failure does not skip the other.
		if (codec != null) {
			try {
				codec.stop();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
			try {
				codec.release();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
			codec = null;
		}
		// Resets the held index, forces a config replay for the next codec, and clears
		// output.trackReady.
		outputBufferIndex = -1;
		keyItemSet = false;
		output.trackReady = false;
	}

	/**
	 * The decode loop runs at urgent audio priority until stopped, sleeping in 5 ms steps while
	 * paused.
	 */
	@Override
	public void run() {
		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		while (true) {
			if (paused && !stopped) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {}
				continue;
			}
			if (stopped) {
				super.run();
				return;
			}
			boolean outputReceived = false, fully = false;

			frameCount = 0;
			frames[0] = null;
			synchronized (this) {
				// Up to 19 steps per pass, ending early once the queue is empty or neither item
				// handling nor draining made progress.
				for (int i = 0; i < frames.length - 1 && !fully; i++) {
					boolean processed = processNextItem();
					outputReceived = drainOutput() | processed;
					fully = pendingItems.isEmpty();
					if (!outputReceived)
						break;
				}

				finishIfDone();
			}
			// The batch is delivered outside the lock, so enqueue callers are not blocked by
			// output work.
			output.enqueue(frames);
			frameCount = 0;
			frames[0] = null;

			// If items remain and output has room, the loop sleeps 10 ms only when it made no
			// progress; if the queue emptied or output is over its limit, it sleeps 100 ms.
			if (!fully && output.queuedBytes <= output.maxQueuedBytes) {
				try {
					if (!outputReceived)
						Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
			else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		}
	}

	public AudioDecodeThread(DecoderHost host, int syncMode) {
		super();
		this.host = host;
		this.syncMode = syncMode;
	}
}
