/*
 * Provides a form field that fills a text box from barcodes seen by the camera. The constructor
 * wires three pieces together: a BarcodeDetector, a CameraSource that feeds it 640x480 frames with
 * autofocus, and a SurfaceView whose holder callbacks start the camera when the surface appears
 * and stop it when the surface goes. Detection results arrive off the UI thread and are posted to
 * the text box, with a shutter sound when the value changes. Callers read the text and call
 * isValid to apply the blank and length rules.
 */
package uk.co.ixnenex.innovise.portertrac2.components;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import uk.co.ixnenex.innovise.portertrac2.ApplicationData;
import uk.co.ixnenex.innovise.portertrac2.R;

public class CustomBarcodeControl extends ConstraintLayout {

    private Context context;

    private CameraSource cameraSource;

    private TextView barcodeTitle;
    private SurfaceView barcodePreview;
    private EditText barcodeText;

    private BarcodeDetector barcodeDetector;

    /**
     * Set through setAllowBlankValue; when true, isValid accepts an empty text box. It defaults to
     * false, so a value is required.
     */
    private boolean allowBlankValue;

    public CustomBarcodeControl(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_barcode_control, this, true);

        barcodeTitle = findViewById(R.id.txt_barcode_title);
        barcodePreview = findViewById(R.id.sv_camera_preview);
        barcodeText = findViewById(R.id.txt_barcode_preview);

        barcodeDetector = new BarcodeDetector.Builder(context).build();

        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .build();

        barcodePreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Checked each time the surface is created. Without camera permission the preview
                // stays blank and nothing is scanned until the surface is created again after
                // permission is granted.
                if (ActivityCompat.checkSelfPermission(CustomBarcodeControl.this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), R.string.camera_permissions_required, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The camera draws into this preview surface and feeds each frame to the
                    // detector, whose processor below receives the results.
                    cameraSource.start(barcodePreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera when the preview surface goes away, so frames stop reaching the
                // detector; surfaceCreated starts it again.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Called by the detector for each processed frame, not on the UI thread. The array
                // is final so the posted Runnable can still read it later.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size()>0) {
                    // Views may only be changed on the UI thread, so the update is posted to the
                    // text box's thread.
                    barcodeText.post(new Runnable() {
                        @Override
                        public void run() {
                            // The sound plays only when the first detected value differs from what
                            // is shown. A barcode held in view for many frames sets the same text
                            // again without replaying the sound.
                            if (!barcodeText.getText().toString().equals(barcodes.valueAt(0).displayValue)) {
                                MediaPlayer player = MediaPlayer.create(context, R.raw.camera_shutter);
                                // Each sound's player is released once it has played.
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                player.start();
                            }
                            // Only the first item is used when several barcodes are in frame. The
                            // text is set even when unchanged, so typed edits are overwritten
                            // while a barcode stays in view.
                            barcodeText.setText(barcodes.valueAt(0).displayValue);
                        }
                    });
                }
            }
        });
    }

    public void setBarcodeEditable(boolean enabled) {
        // Lets the user type or correct the value by hand; a later scan still overwrites it.
        barcodeText.setEnabled(enabled);
    }

    public void setAllowBlankValue(boolean allowBlankValue) {
        this.allowBlankValue = allowBlankValue;
    }

    public String getBarcodeText() {
        return this.barcodeText.getText().toString();
    }

    public boolean isValid() {
        // With blanks allowed, only the 50-character limit applies: an empty box is valid, and a
        // 51-character value is not.
        if (allowBlankValue) return getBarcodeText().length() <= 50;
        // Otherwise the value must be non-empty and at most 50 characters, so a 1-character code
        // passes and an empty one fails.
        return !ApplicationData.NullOrEmpty(getBarcodeText()) && getBarcodeText().length() <= 50;
    }

}
