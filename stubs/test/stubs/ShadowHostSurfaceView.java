/*
 * Stand-in for the device's surface compositor, as a Robolectric shadow of SurfaceView: a device
 * creates a SurfaceView's surface when the view is attached to a window and destroys it when the
 * view is detached, calling the holder's callbacks; Robolectric's own shadow never does. The
 * surface handed out is backed by a SurfaceTexture.
 */
package stubs;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(value = SurfaceView.class, isInAndroidSdk = false)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
    private final HostHolder holder = new HostHolder();

    static class HostHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        holder.surface = new Surface(new SurfaceTexture(0));
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceDestroyed(holder);
        }
        holder.surface.release();
        holder.surface = null;
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
