// STAND-IN for CameraX (androidx.camera) and the device camera, which these machines lack and whose
// served versions no longer have PreviewView.createSurfaceProvider(). Only the members the app calls.
package androidx.camera.core;

/**
 * Chooses a camera; the stand-in has one camera, so the selector only names it.
 */
public class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}
