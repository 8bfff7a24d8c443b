package media;

/** Player callback of P2PSPlayer. */
public interface CompletionListener {
    void onCompletion();
}
