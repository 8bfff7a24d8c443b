package media;

/** Player callback of P2PSPlayer. */
public interface SeekCompleteListener {
    void onSeekComplete();
}
