package media.listener;

import android.os.RemoteException;

/** Callback of P2PSService to the bound app (in-process binder callback). */
public interface HttpDataListener {
    void onData(boolean isError, boolean isNotFound, byte[] data) throws RemoteException;

    abstract class Stub implements HttpDataListener {
    }
}
