package info;

/** Time info of one play-list file, filled by the native client. */
public class FileTimeInfo {
}
