package app.media;

/** In-process answer of the P2P manager's range reads. */
public interface RangeListener {
    boolean onResponseHeader(int code, RequestHeader header, long contentLength, int statusFlags, String error);

    boolean onProgress(byte[] data, int length);

    void onResponseEnd(boolean success);
}
