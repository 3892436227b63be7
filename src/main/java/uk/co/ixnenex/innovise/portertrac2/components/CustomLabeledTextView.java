/*
 * Provides a read-only field with a header, a value and a footer, configured from XML attributes
 * and filled by setValue. The constructor reads the text size, alignment, header text and
 * hide-if-empty flag once, then applies the alignment and size to the inflated TextViews. setValue
 * then shows or hides each part according to whether its text is empty.
 */
package uk.co.ixnenex.innovise.portertrac2.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.ixnenex.innovise.portertrac2.R;

public class CustomLabeledTextView extends LinearLayout {

    private TextView txtHeader;
    private TextView txtValue;
    private TextView txtFooter;
    private String strHeader;
    private String strFooter;
    private String strValue;

    private boolean hideIfEmpty;

    public CustomLabeledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomLabeledTextView);

        // A size of 0 means the attribute was not set, and the value keeps the layout's own text
        // size.
        int textSize = a.getDimensionPixelSize(R.styleable.CustomLabeledTextView_valueTextSize, 0);
        // The same alignment is applied to all three TextViews.
        int textAlignment = a.getInt(R.styleable.CustomLabeledTextView_textAlignment, TEXT_ALIGNMENT_INHERIT);
        // Stored rather than shown here; the header text is applied only when setValue runs.
        strHeader = a.getString(R.styleable.CustomLabeledTextView_header);
        hideIfEmpty = a.getBoolean(R.styleable.CustomLabeledTextView_hideIfEmpty, false);

        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_labeled_textview, this, true);

        txtHeader = findViewById(R.id.txtHeader);
        txtValue = findViewById(R.id.txtValue);
        txtFooter = findViewById(R.id.txtFooter);

        txtHeader.setTextAlignment(textAlignment);
        txtValue.setTextAlignment(textAlignment);
        txtFooter.setTextAlignment(textAlignment);

        if (textSize>0) txtValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setValue(String value, String footer) {
        strFooter = footer;
        strValue = value;
        // With hideIfEmpty set, a null or empty value hides the whole view, header and footer
        // included.
        if (hideIfEmpty && NullOrEmpty(value)) setVisibility(GONE);
        else {
            // Each part is hidden on its own when its text is empty, so a value with no footer
            // shows just the header and the value.
            if (NullOrEmpty(strHeader)) txtHeader.setVisibility(GONE);
            else {
                txtHeader.setText(strHeader);
                txtHeader.setVisibility(VISIBLE);
            }

            if (NullOrEmpty(strFooter)) txtFooter.setVisibility(GONE);
            else {
                txtFooter.setText(strFooter);
                txtFooter.setVisibility(VISIBLE);
            }

            if (NullOrEmpty(strValue)) txtValue.setVisibility(GONE);
            else {
                txtValue.setText(strValue);
                txtValue.setVisibility(VISIBLE);
            }

            // Restores visibility in case an earlier call with an empty value hid the whole view.
            setVisibility(VISIBLE);
        }
    }

    public static boolean NullOrEmpty(String value) {
        if (value == null) return true;
        return value.isEmpty();
    }

}
