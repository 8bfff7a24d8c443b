package media.listener;

import android.os.RemoteException;

/** Callback of P2PSService to the bound app (in-process binder callback). */
public interface VideoSizeListener {
    void onVideoSizeChanged(int width, int height) throws RemoteException;

    abstract class Stub implements VideoSizeListener {
    }
}
