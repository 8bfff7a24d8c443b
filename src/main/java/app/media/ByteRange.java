package app.media;

/** One byte range of a range read, passed through to the P2P manager. */
public class ByteRange {
}
