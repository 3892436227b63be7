/*
 * Provides a form field that takes one photo from the back camera with CameraX and keeps it as
 * Base64 JPEG text. The preview starts only once setLifecycleParent supplies a LifecycleOwner and
 * camera permission is held; startCamera then binds a Preview use case to that owner on the main
 * thread. A single shutter button toggles between two actions. Taking a photo grabs the preview
 * bitmap and unbinds the camera, and retaking binds the camera again. getImageValue and isValid
 * expose the result to the form.
 */
package uk.co.ixnenex.innovise.portertrac2.components;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import uk.co.ixnenex.innovise.portertrac2.ApplicationData;
import uk.co.ixnenex.innovise.portertrac2.R;

public class CustomCameraXControl extends ConstraintLayout {

    private Context context;

    /**
     * Set asynchronously in startCamera and null until the provider future completes.
     */
    private ProcessCameraProvider cameraProvider;

    /**
     * Owner the camera is bound to, so the camera stops and starts with that lifecycle.
     */
    private LifecycleOwner lifecycleParent;
    private Executor executor = Executors.newSingleThreadExecutor();

    private TextView photoTitle;
    private PreviewView cameraPreview;
    private Button shutterButton;
    /**
     * Base64 text of the last photo taken; null until the first photo.
     */
    private String imageValue;

    /**
     * True while the button takes a photo and false while it offers a retake; the button label
     * follows this flag.
     */
    private boolean shutterMode = true;

    private int REQUEST_CODE_PERMISSIONS = 1001;
    private final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    public CustomCameraXControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_camerax_control, this, true);

        photoTitle = findViewById(R.id.txt_photo_title);
        cameraPreview = findViewById(R.id.camera);
        shutterButton = findViewById(R.id.btn_take_photo);

        shutterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shutterMode) {
                    // The photo is whatever the preview shows at the moment of the tap, not a
                    // separate full-resolution capture.
                    Bitmap photoBitmap = cameraPreview.getBitmap();
                    // No bitmap yet: the camera is not bound or not streaming, so there is no photo.
                    if (photoBitmap == null) return;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // JPEG at quality 80 of 100 keeps the encoded text far smaller than the raw
                    // bitmap.
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    // Base64.DEFAULT inserts line breaks in its output, so callers receive
                    // multi-line text.
                    imageValue = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    // Unbinding stops the preview so the view no longer updates; the retake branch
                    // rebinds through startCamera.
                    cameraProvider.unbindAll();
                    ((Button)v).setText(R.string.verification_retake_photo);
                    shutterMode = false;
                }
                else {
                    // imageValue keeps the previous photo while the camera restarts, so isValid
                    // stays true until a new photo replaces it.
                    startCamera();
                    ((Button)v).setText(R.string.verification_take_photo);
                    shutterMode = true;
                }
            }
        });
    }

    public LifecycleOwner getLifecycleParent() {
        return lifecycleParent;
    }

    /**
     * Must be called for the camera to start, since binding needs a lifecycle owner; passing null
     * stores it without starting anything.
     */
    public void setLifecycleParent(LifecycleOwner lifecycleParent) {
        this.lifecycleParent = lifecycleParent;
        // allPermissionsGranted runs first and, if permission is missing, shows a message and
        // disables the shutter button.
        if (allPermissionsGranted() && this.lifecycleParent != null) startCamera();
    }

    private void startCamera() {
        // getInstance returns a future. The listener below runs on the main executor once the
        // provider is ready, so binding happens on the UI thread.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    Preview preview = new Preview.Builder().build();
                    // Connects the preview output to the PreviewView so frames appear on screen.
                    preview.setSurfaceProvider(cameraPreview.createSurfaceProvider());
                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                    try {
                        // Clears earlier bindings so repeated calls, such as one per retake, do
                        // not bind a second use case.
                        cameraProvider.unbindAll();
                        cameraProvider.bindToLifecycle(lifecycleParent, cameraSelector, preview);
                    } catch (Exception e) {
                        Log.e("camera error", e.toString());
                    }
                } catch (ExecutionException | InterruptedException e) {
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Has side effects as well as the check: at the first missing permission it shows a message
     * and disables the shutter button, which stays disabled.
     */
    private boolean allPermissionsGranted(){
        for(String permission : REQUIRED_PERMISSIONS){
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, R.string.camera_permissions_required, Toast.LENGTH_SHORT).show();
                shutterButton.setEnabled(false);
                return false;
            }
        }
        return true;
    }

    public String getImageValue() {
        return imageValue;
    }

    public boolean isValid() {
        // Valid as soon as any photo has been taken.
        return !ApplicationData.NullOrEmpty(getImageValue());
    }

}
