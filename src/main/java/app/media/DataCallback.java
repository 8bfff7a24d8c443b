package app.media;

/** Result of a P2PManager.readFile request. */
public interface DataCallback {
    void onData(boolean isError, boolean isNotFound, byte[] data);
}
