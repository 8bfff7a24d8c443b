package app.media;

/** PCM format of the audio track. */
public class TrackFormat {
    public int sampleRate, channelCount, channelMask;
}
