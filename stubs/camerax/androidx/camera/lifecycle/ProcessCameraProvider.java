// STAND-IN for CameraX (androidx.camera) and the device camera, which these machines lack and whose
// served versions no longer have PreviewView.createSurfaceProvider(). Only the members the app calls.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

/**
 * Process-wide camera provider: binding a preview starts its frames, unbinding stops them.
 */
public class ProcessCameraProvider {
    private static final ProcessCameraProvider instance = new ProcessCameraProvider();

    private final ArrayList<Preview> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(instance);
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, Preview preview) {
        bound.add(preview);
        if (preview.getSurfaceProvider() != null) preview.getSurfaceProvider().setStreaming(true);
    }

    public void unbindAll() {
        for (Preview preview : bound) {
            if (preview.getSurfaceProvider() != null) preview.getSurfaceProvider().setStreaming(false);
        }
        bound.clear();
    }
}
