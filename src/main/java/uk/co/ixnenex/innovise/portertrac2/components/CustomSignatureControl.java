/*
 * Provides a signature field made of a title and a CustomDrawingView the user signs on, with a
 * button that clears the drawing. isValid requires at least one stroke, and imageToBase64 passes
 * the view's bitmap to CustomDrawingView's encoder.
 */
package uk.co.ixnenex.innovise.portertrac2.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import uk.co.ixnenex.innovise.portertrac2.R;

public class CustomSignatureControl extends ConstraintLayout {

    TextView signatureTitle;
    CustomDrawingView signatureView;

    public CustomSignatureControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_signature_control, this, true);

        signatureTitle = findViewById(R.id.txt_signature_title);
        signatureView = findViewById(R.id.view_signature);

        findViewById(R.id.btn_clear_signature).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
    }

    public boolean isValid() {
        // A single stroke is enough; the signature's shape or size is not checked.
        return signatureView.getStrokeCount() >= 1;
    }

    public String imageToBase64() {
        return CustomDrawingView.imageToBase64(signatureView.getBitmap());
    }
}
