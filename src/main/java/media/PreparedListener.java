package media;

/** Player callback of P2PSPlayer. */
public interface PreparedListener {
    void onPrepared();
}
