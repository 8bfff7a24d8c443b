/*
 * Wraps a native library, loaded when the class initialises, whose methods are declared here
 * without Java bodies. The Java code also keeps a pool of reusable DataItem buffers in ten size
 * levels. Each level is a list guarded by this instance's monitor. _getDataItem takes a buffer
 * from a level or allocates one, and releaseDataItem returns a buffer to a level.
 */
package zensaren;

import info.FileTimeInfo;

import java.util.LinkedList;
import java.util.List;

public class P2PSClient {

    /**
     * The ten pool lists must exist before any get or release call, because the array starts with
     * null entries.
     */
    public P2PSClient() {
        for (int i = 0; i < 10; i++) {
            _freeLists[i] = new LinkedList<DataItem>();
        }
    }

    /**
     * data.length is the capacity, while size counts the bytes actually in use. The default
     * constructor allocates 1 MiB and marks the item as fileBody.
     */
    public static class DataItem {

        public byte[] data;
        public int size;
        public int type;
        public int pts;
        public int dts;

        public DataItem() {
            data = new byte[1048576];
            size = 0;
            type = P2PSClient.RawDataType.fileBody.ordinal();
        }

        public DataItem(int size, int type) {
            this.data = new byte[size];
            this.size = 0;
            this.type = type;
        }
    }

    static public enum RawDataType {
        videoMime,
        audioMime,
        videoCfgData,
        audioCfgData,
        videoFrame,
        audioFrame,
        fileHeader,
        fileBody,
        fileTailer
    }

    public native boolean open(Object context, P2PSManager manager, String mode);

    public native void close();

    public native boolean ready();

    public native boolean error();

    public native boolean stopped();

    public native boolean bufferring();

    public native boolean isLive();

    public native boolean noSignal();

    public native int duration();

    public native boolean seek(int time);

    public native boolean seekByTimeCode(double timeCode, boolean isAbsTimeCode, boolean precise, boolean resume);

    public native boolean seekToKeyFrame(int time);

    public native void play();

    public native void pause();

    public native void clear();

    public native byte[] get();

    /**
     * Returns the same shared _data object on every call, refilled in place, so a caller must copy
     * what it needs before calling again.
     */
    public DataItem getItem() {
        fill(_data);
        return _data;
    }

    public native void fill(DataItem dataItem);

    public native int getTime();

    public native double getTimeCode();

    public native int inTimeShiftMode();

    public native int port();

    public native String getStatus();

    public native String getCurrentPlayVsid();

    public native int getOutSidePlayerStreamTime(int playerTime);

    public native double getOutSidePlayerTimeCode(int playerTime);

    public native boolean getFileTimeInfo(int fileIndex, FileTimeInfo fileTimeInfo);

    public native int getRaw(List<DataItem> dataList, int maxMs);

    public native boolean addFile(String url, String streamer, String opts, int start, int duration, int index, int type);

    public native boolean removeFile(int fileIndex);

    public native int fileCount();

    public native boolean fileReady(int fileIndex);

    // pool level for a requested size: level n holds buffers of up to 256 << n bytes
    private int _calcSizeLevelToGet(int size) {
        // For example, size 300 fails against 256 but fits 512, giving level 1. Anything over 256
        // << 9 = 131072 gets -1.
        int s = 256;
        int i = 0;
        for (; i < 10; i++) {
            if (size <= s) {
                return i;
            }
            s <<= 1;
        }
        return -1;
    }

    /**
     * Rounds down instead of up: a 300-byte buffer lands at level 0. A buffer at level n therefore
     * always has at least 256 << n bytes and fits any request mapped to that level. Lengths below
     * 256 or at least 262144 are not pooled, including the 1 MiB default buffer.
     */
    private int _calcSizeLevelToRelease(int size) {
        if (size >= (256 << 10)) {
            return -1;
        }
        int s = (256 << 10) >> 1;
        int i = 9;
        for (; i >= 0; i--) {
            if (size >= s) {
                return i;
            }
            s >>= 1;
        }
        return -1;
    }

    /**
     * A fresh buffer of exactly size bytes is built when no level fits or the level is empty. A
     * reused item gets size and type reset, but pts and dts keep earlier values.
     */
    private DataItem _getDataItem(int size, int type) {
        int n = _calcSizeLevelToGet(size);
        if (n == -1) {
            return new DataItem(size, type);
        }
        List<DataItem> list = _freeLists[n];
        synchronized (P2PSClient.this) {
            if (list.isEmpty()) {
                return new DataItem(size, type);
            } else {
                DataItem item = list.get(0);
                item.size = 0;
                item.type = type;
                list.remove(0);
                return item;
            }
        }
    }

    public void releaseDataItem(DataItem dataItem) {
        int n = _calcSizeLevelToRelease(dataItem.data.length);
        if (n == -1) {
            return;
        }
        List<DataItem> list = _freeLists[n];
        final int MaxTotalLimit = 1 * 1024 * 1024;
        // limit is 256 << n, the smallest length allowed at this level. At level 9 (131072), adds
        // continue while count * 131072 <= 1 MiB, so nine items fit and the tenth is dropped.
        int limit = (int) Math.pow(2, n + 8);
        synchronized (P2PSClient.this) {
            if (list.size() * limit > MaxTotalLimit) {
                return;
            }
            list.add(dataItem);
        }
    }

    /**
     * Items already handed out are unaffected and can still be released afterwards.
     */
    public void freeAllDataItems() {
        synchronized (P2PSClient.this) {
            for (int i = 0; i < 10; i++) {
                _freeLists[i].clear();
            }
        }
    }

    static {
        try {
            // If loading fails, the Error is printed and class loading continues, but later native
            // calls will throw UnsatisfiedLinkError.
            System.loadLibrary("p2psclient");
        } catch (Error e) {
            e.printStackTrace();
        }

    }
    public long _handle;
    public static final int formatAuto = 0;
    public static final int formatFPV = 1;
    public static final int formatFLV = 2;
    public static final int formatMP4 = 3;
    public static final int formatTS = 4;
    public static final int formatHLS = 5;
    public static final int formatVMS = 6;

    public DataItem _data = new DataItem();
    public List<DataItem>[] _freeLists = new List[10];

}
