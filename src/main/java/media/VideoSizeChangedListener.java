package media;

/** Player callback of P2PSPlayer. */
public interface VideoSizeChangedListener {
    void onVideoSizeChanged(int width, int height);
}
