package media.listener;

import android.os.RemoteException;

/** Callback of P2PSService to the bound app (in-process binder callback). */
public interface FileListChangedListener {
    void onFileListChanged(String vsid) throws RemoteException;

    abstract class Stub implements FileListChangedListener {
    }
}
