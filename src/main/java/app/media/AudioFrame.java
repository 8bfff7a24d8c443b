package app.media;

/** One decoded PCM chunk; null data with a format marks a format change. */
public class AudioFrame {
    public byte[] data;
    public long timeUs;
    public TrackFormat format;

    public AudioFrame(byte[] data, long timeUs) {
        this.data = data;
        this.timeUs = timeUs;
    }
}
