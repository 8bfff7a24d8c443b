/*
 * Runs a dedicated thread that feeds queued data items into an Android MediaCodec video decoder
 * drawing to a Surface, and releases decoded frames in step with the audio output's playback
 * clock. Producers hand items to queueItem under the shared ReentrantLock. On each pass the run
 * loop takes the lock, handles the head of inputQueue in order, then tries renderOutput. A JSON
 * info item builds the MediaFormat; a config item is kept in lastItem and resubmitted before the
 * first frame sent to each new codec. A change of info or config drains and releases the codec, so
 * the next frame recreates it from the current format.
 */
package app.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient;

/**
 * The API-level lint check is suppressed; the newer MediaCodec calls (getInputBuffer, getName) are
 * guarded by Build.VERSION checks instead.
 */
@SuppressLint("NewApi")
public class Demuxer extends Thread {

    /**
     * Every use casts this to P2PMediaPlayer to reach its handler, client, audioDecoder and
     * setPlaybackClock, so any other DecoderHost type fails with ClassCastException.
     */
    public DecoderHost host;

    public MediaCodec codec;
    public Surface outputSurface;
    public MediaCodec.BufferInfo bufferInfo;
    /**
     * Index of a decoded output buffer that has been dequeued but not yet released; -1 means none
     * is held, and renderOutput only dequeues a new one in that state.
     */
    public int outputIndex = -1;
    public int width;
    public int height;
    public volatile boolean stopped;
    /**
     * Set once the first frame is released; until then frames render at once whatever the audio
     * clock says, and pausing does not halt the loop.
     */
    public volatile boolean outputStarted;
    /**
     * Set once the end-of-stream flag has been queued after input ended, or when there is no codec
     * to queue it to.
     */
    public boolean eosQueued;
    /**
     * Set by queueItem(null); items offered after that are handed back to the client instead of
     * being queued.
     */
    public boolean inputEnded;
    public boolean finished;
    public boolean idle;
    /**
     * Sample aspect ratio from the info JSON, defaulting to 0; either part being 0 disables the
     * size correction in renderOutput.
     */
    public int sarNum;
    public int sarDen;

    /**
     * Whether lastItem has gone to the current codec; releaseCodec resets it so a recreated codec
     * receives the config before any frame.
     */
    public boolean configSent;
    /**
     * Most recent accepted config item; it is kept, not released, until a different config
     * replaces it, so it can be resubmitted.
     */
    public P2PSClient.DataItem lastItem;
    /**
     * Built from the info item; while null, frames and config items are dropped and released.
     */
    public MediaFormat format;
    public volatile boolean paused;

    /**
     * FIFO of pending items, touched only while holding lock.
     */
    public List<P2PSClient.DataItem> inputQueue = new LinkedList<>();
    /**
     * Set when no input buffer is free; the run loop then skips input work until a dequeue
     * attempt, a frame release or a codec release clears it.
     */
    public volatile boolean inputStalled;
    /**
     * Holds submitted input timestamps in ascending order plus the latest one matched, used to
     * fill in output frames that come back with a zero timestamp.
     */
    public TimestampTracker ptsTracker = new TimestampTracker();
    public long lastPts = -1;

    public Demuxer(DecoderHost host){
        this.host = host;
        bufferInfo = new MediaCodec.BufferInfo();
        idle = true;
    }

    /**
     * Guards the queue and codec state shared by queueItem, setOutputSurface and the run loop.
     */
    public ReentrantLock lock  = new ReentrantLock();


    /**
     * Copies one item into a free input buffer without waiting (timeout 0). Returns false when
     * there is no codec, no free buffer (marking inputStalled) or a codec error, in which case the
     * codec is released. Frame types are queued with item.pts scaled by 1000 to MediaCodec's
     * microseconds; config types are queued with the codec-config flag.
     */
    public final boolean submitItem(P2PSClient.DataItem item){
        if(codec == null){
            return false;
        }
        int inputIndex = 0;
        try{
            inputIndex = codec.dequeueInputBuffer(0);
        }catch (Throwable t){
            t.printStackTrace();
            releaseCodec();
            return false;
        }
        if(inputIndex < 0){
            inputStalled = true;
            return false;
        }

        inputStalled = false;

        try{
            ByteBuffer buf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getInputBuffer(inputIndex) : codec.getInputBuffers()[inputIndex];
            buf.clear();
            // The buffer must hold item.size bytes; an overflow is caught below and releases the
            // codec.
            buf.put(item.data,0, item.size);
            if((item.type == 4) || (item.type == 5)){
                long pts = item.pts * 1000L;
                // Keep the pending timestamps sorted in ascending order
                if(pts != Long.MIN_VALUE){
                    // Insertion from the end: with pending [10, 30] and pts 20, i steps past 30
                    // and stops at 10, so 20 goes in at index 1, giving [10, 20, 30]. An equal
                    // value goes before the existing ones.
                    int i = ptsTracker.timestamps.size() - 1;
                    while(i >= 0 && pts <= ptsTracker.timestamps.get(i)){
                        i--;
                    }
                    ptsTracker.timestamps.add(i + 1, pts);
                }
                codec.queueInputBuffer(inputIndex, 0, item.size, pts, 0);
            }else if((item.type == 2) || (item.type == 3)){
                codec.queueInputBuffer(inputIndex, 0, item.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
        }catch (Throwable t){
            t.printStackTrace();
            releaseCodec();
            return false;
        }

        return true;
    }

    /**
     * Dequeues an output buffer if none is held, then releases it to the surface when it is due
     * against the audio clock. Returns true only when a frame was released; a frame that is not
     * yet due stays in outputIndex for a later call.
     */
    public final boolean renderOutput(){
        if(codec == null){
            return false;
        }
        if(outputIndex == -1){
            int _outputIndex= -1;
            try{
                // Timeout 0 makes this non-blocking; negative status codes other than a format
                // change leave outputIndex at -1.
                _outputIndex = codec.dequeueOutputBuffer(bufferInfo,0);
                if(_outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    MediaFormat format = codec.getOutputFormat();
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if(sarNum != 0 && sarDen != 0 && width != 0){
                        // The size is corrected for the sample aspect ratio by enlarging one side
                        // only. With 1440x1080 and SAR 4/3, sarHeight = 810 < 1080, so the width becomes
                        // 1920. With SAR 3/4, sarHeight = 1440, so the height becomes 1440.
                        int sarHeight = height * sarDen / sarNum;
                        if(sarHeight < height){
                            width = width * sarNum / sarDen;
                        }else{
                            height = sarHeight;
                        }
                    }
                    ((P2PMediaPlayer)host).handler.sendEmptyMessage(100);
                }
            }catch (Throwable t){
                t.printStackTrace();
                releaseCodec();
                _outputIndex = -1;
            }
            // Cleared after every dequeue attempt so the run loop retries input on the next pass.
            inputStalled = false;
            if(_outputIndex >= 0){
                outputIndex = _outputIndex;
                long pts = bufferInfo.presentationTimeUs;
                // A missing timestamp is replaced by the earliest pending input timestamp, else
                // the last matched one, else 0.
                if(pts == 0 || pts == Long.MIN_VALUE){
                    pts = ptsTracker.consume();
                    if(pts == Long.MIN_VALUE){
                        pts = ptsTracker.lastTimestamp;
                    }
                    if(pts == Long.MIN_VALUE){
                        pts = 0;
                    }
                    bufferInfo.presentationTimeUs = pts;
                }else{
                    // Drop pending timestamps up to this one and remember the latest of them
                    boolean dropped = false;
                    // With pending [40, 80, 120] and output pts 80, both 40 and 80 are removed,
                    // lastTimestamp becomes 80 and [120] remains.
                    while(ptsTracker.timestamps.size() > 0){
                        long pending = ptsTracker.timestamps.get(0);
                        if(pending > pts){
                            break;
                        }
                        ptsTracker.lastTimestamp = pending;
                        ptsTracker.timestamps.remove(0);
                        dropped = true;
                    }
                    if(!dropped){
                        ptsTracker.lastTimestamp = pts;
                    }
                }
            }
        }

        if(outputIndex == -1){
            return false;
        }
        // Audio clock in microseconds: playbackOffset plus the nanoseconds since lastUpdateNanos
        // divided by 1000. With offset 2,000,000 and 5 ms elapsed, ts is 2,005,000. The fields are
        // read under the chunks monitor.
        AudioOutput audioOutput = ((P2PMediaPlayer)host).audioDecoder.output;
        long ts = -1;
        synchronized (audioOutput.chunks){
            if(audioOutput.playbackOffset != -1 && audioOutput.lastUpdateNanos != -1){
                long now = System.nanoTime();
                ts = audioOutput.playbackOffset + ((now - audioOutput.lastUpdateNanos) / 1000);
            }
        }

        boolean shouldRender = false;
        // A frame is held only if it is ahead of the audio clock by at most 10 s. A frame at
        // 2,040,000 against ts 2,005,000 waits. One at 15,000,000 against 2,000,000 is 13 s ahead
        // and renders now, as do late frames and all frames when there is no clock.
        if(outputStarted && ts != -1 && (ts < bufferInfo.presentationTimeUs) && (Math.abs(bufferInfo.presentationTimeUs - ts) <= 10000000)){
            // Frame is still ahead of the audio clock; keep it for later
        }else{
            shouldRender = true;
            if(ts != -1){
                ((P2PMediaPlayer) host).setPlaybackClock(ts);
            }else{
                ((P2PMediaPlayer) host).setPlaybackClock(bufferInfo.presentationTimeUs);
            }
            outputStarted = true;
            lastPts = bufferInfo.presentationTimeUs;
        }

        if(shouldRender){
            try{
                // Passing true renders the buffer to the configured surface.
                codec.releaseOutputBuffer(outputIndex, true);
                inputStalled = false;
                outputIndex = -1;
                return true;
            }catch (Throwable t){
                t.printStackTrace();
                releaseCodec();
                return false;
            }
        }
        return false;
    }

    /**
     * Hands ownership of item to this object: it is either queued or given back to the client. A
     * null item marks the end of input.
     */
    public void queueItem(P2PSClient.DataItem item){
        lock.lock();
        try{
            if(stopped || finished){
                if(item != null){
                    ((P2PMediaPlayer) host).client.releaseDataItem(item);
                }
                return;
            }
            if(inputEnded && item != null){
                ((P2PMediaPlayer) host).client.releaseDataItem(item);
                return;
            }
            if(item == null){
                inputEnded = true;
            }else{
                idle = false;
                inputQueue.add(item);
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Stop and release are tried separately so a failing stop still lets release run. Per-codec
     * state is reset, but format and lastItem are kept so the next frame can rebuild the codec and
     * resend the config.
     */
    public final void releaseCodec(){
        if(codec != null){
            try{
                codec.stop();
            }catch (Throwable t){
                t.printStackTrace();
            }
            try{
                codec.release();
            }catch (Throwable t){
                t.printStackTrace();
            }
            codec = null;
        }
        outputIndex = -1;
        configSent = false;
        ptsTracker.timestamps.clear();
        ptsTracker.lastTimestamp = Long.MIN_VALUE;
        inputStalled = false;
    }

    @Override
    public void run() {
        try{
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        }catch (Exception e){
            e.printStackTrace();
        }
        while (true){
            // While paused after the first frame, the loop sleeps without taking the lock, so
            // neither input nor output advances.
            if(paused && !stopped && outputStarted){
                try{
                    Thread.sleep(5);
                }catch (InterruptedException ignored){}
                continue;
            }
            if(stopped){
                break;
            }

            // The lock is held for the whole pass, so queueItem and setOutputSurface wait until it
            // ends.
            lock.lock();

            boolean actionTaken = false;
            if(!inputStalled){
                // Check input queue first and ensure order of processing is same as order
                // which data items are enqueued.
                if(!inputQueue.isEmpty()){
                    P2PSClient.DataItem item = inputQueue.get(0);
                    switch (item.type){
                        case 4:
                            // Video frame
                            if(format == null){
                                inputQueue.remove(0);
                                ((P2PMediaPlayer) host).client.releaseDataItem(item);
                                break;
                            }
                            // The codec is created lazily by the first frame after a format is set
                            // or after a release.
                            if(codec == null){
                                try{
                                    codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                                        Log.v("P2PSMediaPlayer", "Using video decoder: " + codec.getName());
                                    }
                                    codec.configure(format, outputSurface, null, 0);
                                    codec.start();
                                }catch (Throwable t){
                                    t.printStackTrace();
                                    releaseCodec();
                                }
                            }
                            if(codec == null){
                                ((P2PMediaPlayer) host).client.releaseDataItem(item);
                                inputQueue.remove(0);
                                break;
                            }
                            // With no config item there is nothing to resend, so the frame goes
                            // straight in.
                            if(!configSent && lastItem == null){
                                configSent = true;
                            }
                            if(!configSent){
                                // If the config cannot be submitted yet, the frame stays at the
                                // head and the pass retries later.
                                if(!submitItem(lastItem)){
                                    break;
                                }
                                configSent = true;
                            }
                            // A frame that could not be submitted stays at the head, which
                            // preserves order.
                            if(submitItem(item)){
                                ((P2PMediaPlayer) host).client.releaseDataItem(item);
                                inputQueue.remove(0);
                                actionTaken = true;
                            }
                            break;
                        case 2:
                            // Codec config data; a changed config needs the codec drained first
                            boolean sameItem = false;
                            if (format == null) {
                                inputQueue.remove(0);
                                ((P2PMediaPlayer) host).client.releaseDataItem(item);
                                break;
                            }
                            // Configs are compared by type, size and bytes; an identical one is
                            // dropped without draining the codec.
                            if (lastItem == item) {
                                sameItem = true;
                            } else if (lastItem != null) {
                                if (
                                        (lastItem.type == item.type) && (lastItem.size == item.size)) {
                                    sameItem = true;
                                    for (int i = 0; i < lastItem.size; i++) {
                                        if (lastItem.data[i] != item.data[i]) {
                                            sameItem = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (sameItem) {
                                ((P2PMediaPlayer) host).client.releaseDataItem(item);
                                inputQueue.remove(0);
                                actionTaken = true;
                                break;
                            }
                            // Draining can take several passes; drainCodec returns false while a
                            // frame is still held, and the item stays at the head until it
                            // succeeds.
                            if(drainCodec()){
                                actionTaken = true;
                                if(lastItem != null){
                                    ((P2PMediaPlayer) host).client.releaseDataItem(lastItem);
                                }
                                inputQueue.remove(0);
                                lastItem = item;
                            }
                            break;
                        case 0:
                            // Video info as JSON
                            if(drainCodec()){
                                actionTaken = true;
                                String mime = "";
                                int info_width = 0;
                                int info_height = 0;
                                try{
                                    JSONObject obj = new JSONObject(new String(item.data, 0, item.size));
                                    mime = obj.getString("mime");
                                    info_width = obj.getInt("width");
                                    info_height = obj.getInt("height");
                                    sarNum = obj.optInt("sarNum", 0);
                                    sarDen = obj.optInt("sarDen", 0);
                                    Log.v("P2PSMediaPlayer", "video info, size="+info_width+"x"+info_height+", sar="+sarNum+"/"+sarDen);
                                    // The width is rounded up to a multiple of 16, so 1080 becomes
                                    // 1088 (1080 % 16 = 8, plus 8); the height is not rounded.
                                    if(info_width != 0 && info_height != 0 && (info_width % 16) != 0){
                                        info_width = info_width + (16 - (info_width % 16));
                                    }
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                // A missing size or a JSON parse failure falls back to 1280x720.
                                if(info_width == 0 || info_height == 0){
                                    info_width = 1280;
                                    info_height = 720;
                                }
                                try{
                                    // An unrecognised mime leaves format as it was. The max input
                                    // size is width times height bytes, e.g. 1280 * 720 = 921,600.
                                    if(mime.equals("video/h264")){
                                        format = new MediaFormat();
                                        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
                                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, info_width * info_height);
                                        format.setInteger(MediaFormat.KEY_WIDTH, info_width);
                                        format.setInteger(MediaFormat.KEY_HEIGHT, info_height);
                                    }else if(mime.equals("video/h265")){
                                        format = new MediaFormat();
                                        format.setString(MediaFormat.KEY_MIME, "video/hevc");
                                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, info_width * info_height);
                                        format.setInteger(MediaFormat.KEY_WIDTH, info_width);
                                        format.setInteger(MediaFormat.KEY_HEIGHT, info_height);
                                    }
                                }catch (Throwable t){
                                    t.printStackTrace();
                                    releaseCodec();
                                }
                                inputQueue.remove(0);
                                ((P2PMediaPlayer) host).client.releaseDataItem(item);
                            }
                            break;
                        // Any other item type is released unused.
                        default:
                            ((P2PMediaPlayer) host).client.releaseDataItem(item);
                            inputQueue.remove(0);
                            actionTaken = true;
                            break;
                    }
                }else{
                    idle = true;
                    if(!finished){
                        // End of stream is queued once; with no codec it counts as queued at once.
                        if(inputEnded && !eosQueued){
                            if(codec != null && signalEndOfStream()){
                                eosQueued = true;
                            }
                            if(codec == null){
                                eosQueued = true;
                            }
                        }
                        if(inputEnded){
                            if(renderOutput()){
                                actionTaken = true;
                            }
                        }
                    }
                }
            }
            // Output is tried on passes where input made no progress, so held frames still drain
            // when input is blocked.
            if(!actionTaken){
                if(renderOutput()){
                    actionTaken = true;
                }
            }
            // Finished only once input has ended, the queue is empty, end of stream is queued and
            // no output frame is held.
            if(!finished && inputEnded && inputQueue.isEmpty() && eosQueued && outputIndex == -1){
                finished = true;
            }
            lock.unlock();
            // Sleeping 5 ms when idle or when nothing happened keeps the loop from spinning.
            if(idle || !actionTaken){
                try{ Thread.sleep(5); }catch (InterruptedException ignored){}
            }
        }

        super.run();
    }

    /**
     * The surface is fixed when the codec is configured, so a new surface releases the codec and
     * the next frame recreates it. Setting the same surface again does nothing.
     */
    public void setOutputSurface(Surface surface){
        lock.lock();
        try{
            if(outputSurface == surface){
                return;
            }
            outputSurface = surface;
            releaseCodec();
        }finally {
            lock.unlock();
        }
    }

    /**
     * Returns true once there is no codec. Otherwise it sends end of stream, releases at most one
     * frame, and releases the codec if no frame is left held after that call.
     */
    public final boolean drainCodec(){
        if(codec == null){
            return true;
        }

        signalEndOfStream();

        renderOutput();
        if(outputIndex == -1){
            releaseCodec();
            return true;
        }
        return false;
    }

    /**
     * Queues an empty buffer flagged end of stream. Returns false only when no input buffer is
     * free right now. On error it releases the codec and returns true, so callers can proceed.
     */
    public final boolean signalEndOfStream(){
        if(codec == null){
            return true;
        }
        try{
            int inputIndex = codec.dequeueInputBuffer(0);
            if(inputIndex != MediaCodec.INFO_TRY_AGAIN_LATER){
                codec.queueInputBuffer(inputIndex,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            }
        }catch (Throwable t){
            t.printStackTrace();
            releaseCodec();
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        super.start();
    }
}
