// STAND-IN for CameraX (androidx.camera) and the device camera, which these machines lack and whose
// served versions no longer have PreviewView.createSurfaceProvider(). Only the members the app calls.
package androidx.camera.core;

/**
 * Preview use case: hands camera frames to the surface provider while bound.
 */
public class Preview {

    /**
     * Receives the stream of frames; streaming is false once the preview is unbound.
     */
    public interface SurfaceProvider {
        void setStreaming(boolean streaming);
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
