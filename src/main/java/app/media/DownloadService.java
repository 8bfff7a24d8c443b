/*
 * Declares the control surface of the P2P service in groups: starting and ending a play session
 * and its surface, querying play and buffering state, registering listeners, queueing and removing
 * files, seeking and mapping times, and reading status and changing settings. The nested stub lets
 * the service act as a Binder. It also lets a client turn an IBinder back into this interface
 * through a local lookup under DESCRIPTOR. There is no marshalling proxy, so every call goes
 * straight to the service object.
 */
package app.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

import info.FileTimeInfo;
import media.listener.BufferingListener;
import media.listener.DownloadFinishedListener;
import media.listener.FileDownloadProgressListener;
import media.listener.FileListChangedListener;
import media.listener.HttpDataListener;
import media.listener.VideoSizeListener;

/**
 * Binder interface of P2PSService, as its players and the P2P manager call it. The service runs
 * in the app's own process, so the binder is always local.
 */
public interface DownloadService extends IInterface {
    /**
     * Key under which the stub attaches itself and under which asInterface looks it up. Both sides
     * must use this same string or the lookup returns null.
     */
    String DESCRIPTOR = "app.media.DownloadService";

    /**
     * Each method declares RemoteException, as IInterface methods do. With the stub's local
     * binder, a call is a plain Java call on the service object.
     */
    boolean beginPlay(String mode) throws RemoteException;

    void endPlay() throws RemoteException;

    void setSurface(Surface surface) throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    boolean isEof() throws RemoteException;

    boolean stopped() throws RemoteException;

    boolean ready() throws RemoteException;

    boolean error() throws RemoteException;

    boolean bufferring() throws RemoteException;

    boolean rawBufferring() throws RemoteException;

    long getRawBufferLength() throws RemoteException;

    boolean usingRaw() throws RemoteException;

    void setOnVideoSizeChangedListener(VideoSizeListener listener) throws RemoteException;

    void setOnBufferingUpdateListener(BufferingListener listener) throws RemoteException;

    void setOnFileListChangedListener(FileListChangedListener listener) throws RemoteException;

    void setOnFileDownloadProgressListener(FileDownloadProgressListener listener) throws RemoteException;

    void setOnFileDownloadFinishedListener(DownloadFinishedListener listener) throws RemoteException;

    boolean addFile(String url, String streamer, String opts, int start, int duration, int index, int type)
            throws RemoteException;

    boolean removeFile(int fileIndex) throws RemoteException;

    boolean fileReady(int fileIndex) throws RemoteException;

    void clear() throws RemoteException;

    boolean seek(int time) throws RemoteException;

    boolean seekToKeyFrame(int time) throws RemoteException;

    boolean seekByTimeCode(double timeCode, boolean strict, boolean accurate, boolean queryBufferedTime)
            throws RemoteException;

    int getRawTime() throws RemoteException;

    int getOutSidePlayerStreamTime(int time) throws RemoteException;

    double getOutSidePlayerTimeCode(int time) throws RemoteException;

    int duration() throws RemoteException;

    boolean isLive() throws RemoteException;

    int inTimeShiftMode() throws RemoteException;

    boolean noSignal() throws RemoteException;

    int port() throws RemoteException;

    String getStatus() throws RemoteException;

    String getCurrentPlayVsid() throws RemoteException;

    String getFileInfo(String vsid) throws RemoteException;

    FileTimeInfo getFileTimeInfo(int fileIndex) throws RemoteException;

    void readHttpRtmfpFile(String httpRoot, String rtmfpHost, String pathOrUrl, HttpDataListener cb)
            throws RemoteException;

    void setBackground(boolean background) throws RemoteException;

    boolean enableLocalStorage(boolean enable, boolean useAppCache) throws RemoteException;

    void startPullEvents() throws RemoteException;

    void stopPullEvents() throws RemoteException;

    void setAllowP2P(boolean allow) throws RemoteException;

    void setAllowRtmfpGet(boolean allow) throws RemoteException;

    /**
     * The concrete service must supply every interface method. The stub only ties the Binder
     * identity to the interface.
     */
    abstract class P2PSInterfaceStub extends Binder implements DownloadService {
        public P2PSInterfaceStub() {
            // Registers this object as the local interface for DESCRIPTOR. The queryLocalInterface
            // call in asInterface hands back exactly this object.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The binder and the interface are one object, so asBinder needs no wrapping.
            return this;
        }

        public static DownloadService asInterface(IBinder binder) {
            // A null binder maps to null instead of throwing.
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the object attached in the stub constructor when the
            // binder was created in this process. For any other binder it returns null, and the
            // cast passes that null through.
            return (DownloadService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
