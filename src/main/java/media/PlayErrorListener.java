package media;

/** Player callback of P2PSPlayer. */
public interface PlayErrorListener {
    void onPlayError(Exception e, String msg);
}
