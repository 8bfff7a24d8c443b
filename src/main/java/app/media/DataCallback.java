package app.media;

/** In-process answer of the P2P manager's file reads. */
public interface DataCallback {
    void onData(boolean isError, boolean isNotFound, byte[] data);
}
