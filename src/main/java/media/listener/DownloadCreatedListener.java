package media.listener;

import android.os.RemoteException;

/** Callback of P2PSService to the bound app (in-process binder callback). */
public interface DownloadCreatedListener {
    void onDownloadCreated(String vsid) throws RemoteException;
}
