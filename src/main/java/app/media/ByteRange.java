package app.media;

/** One byte range of a range read. */
public class ByteRange {
    public long start, end;
}
