package app.media;

import java.util.LinkedList;
import java.util.List;

/** Pending input timestamps of the video decoder, in ascending order; Long.MIN_VALUE is "none". */
public class TimestampTracker {
    public List<Long> timestamps = new LinkedList<Long>();
    public long lastTimestamp = Long.MIN_VALUE;

    /** Removes and returns the earliest pending timestamp, remembering it, or Long.MIN_VALUE. */
    public long consume() {
        if (timestamps.isEmpty()) {
            return Long.MIN_VALUE;
        }
        lastTimestamp = timestamps.remove(0);
        return lastTimestamp;
    }
}
