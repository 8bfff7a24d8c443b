package app.media;

/** Owner of the decoder threads (P2PMediaPlayer). */
public interface DecoderHost {
}
