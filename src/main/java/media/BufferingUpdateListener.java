package media;

/** Player callback of P2PSPlayer. */
public interface BufferingUpdateListener {
    void onBufferingUpdate(int percent);
}
