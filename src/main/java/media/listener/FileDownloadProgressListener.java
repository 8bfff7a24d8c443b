package media.listener;

import android.os.RemoteException;

/** Callback of P2PSService to the bound app (in-process binder callback). */
public interface FileDownloadProgressListener {
    void onFileDownloadProgress(String vsid, int percent) throws RemoteException;

    abstract class Stub implements FileDownloadProgressListener {
    }
}
