package media.listener;

import android.os.RemoteException;

import app.media.RequestHeader;

/** Callback of P2PSService to the bound app for range reads (in-process binder callback). */
public interface RangeResponseCallback {
    boolean onResponseHeader(int code, RequestHeader header, long contentLength, int statusFlags, String error)
            throws RemoteException;

    boolean onProgress(byte[] data, int length) throws RemoteException;

    void onResponseEnd(boolean success) throws RemoteException;
}
