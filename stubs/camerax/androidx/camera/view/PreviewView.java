// STAND-IN for CameraX (androidx.camera) and the device camera, which these machines lack and whose
// served versions no longer have PreviewView.createSurfaceProvider(). Only the members the app calls.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/**
 * Shows the camera's frames. The stand-in camera's frame is a plain grey image of the view's size.
 */
public class PreviewView extends FrameLayout {
    private boolean streaming;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public Preview.SurfaceProvider createSurfaceProvider() {
        return new Preview.SurfaceProvider() {
            @Override
            public void setStreaming(boolean streaming) {
                PreviewView.this.streaming = streaming;
                setBackgroundColor(streaming ? Color.GRAY : Color.BLACK);
            }
        };
    }

    /**
     * The current frame, or null while no preview is bound or the view has no size.
     */
    public Bitmap getBitmap() {
        if (!streaming || getWidth() == 0 || getHeight() == 0) return null;
        Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }
}
