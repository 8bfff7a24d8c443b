package app.media;

/** Header of a range read, passed through to the P2P manager. */
public class RequestHeader {
}
