/*
 * Provides a form field that pairs a spinner of FieldValue reasons with a free-text comment capped
 * at 255 characters. Callers fill the spinner through setAdapter, set the two titles, then read
 * the chosen item and the comment. isValid treats the spinner's first entry as no choice made.
 */
package uk.co.ixnenex.innovise.portertrac2.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.ixnenex.innovise.portertrac2.R;
import uk.co.ixnenex.innovise.portertrac2.model.FieldValue;

public class CustomFailureReason extends LinearLayout {

    private TextView failureReasonTitle;
    private Spinner reasonChoice;
    private TextView failureCommentTitle;
    private EditText reasonText;

    public CustomFailureReason(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_failure_reason, this, true);

        failureReasonTitle = findViewById(R.id.txt_failure_reason_title);
        reasonChoice = findViewById(R.id.lst_failure_reason);
        failureCommentTitle = findViewById(R.id.txt_failure_comment_title);
        reasonText = findViewById(R.id.txt_failure_comment);

        reasonText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including a paste. Text longer than 255 characters is
                // trimmed to its first 254 and a hint is shown.
                if (s.toString().length() > 255) {
                    String shortenedString = s.toString().substring(0, 254);
                    // Replacing the text fires afterTextChanged again, but the new length of 254
                    // fails the check, so the trim does not repeat.
                    s.clear();
                    s.append(shortenedString);
                    Toast.makeText(context, R.string.hint_comment_size, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void setReasonTitle(String title) {
        failureReasonTitle.setText(title);
    }

    public void setCommentTitle(String title) {
        failureCommentTitle.setText(title);
    }

    public FieldValue getReasonChoice() {
        // The adapter must hold FieldValue items for this cast to succeed; the result is null when
        // nothing is selected.
        return (FieldValue) reasonChoice.getSelectedItem();
    }

    public String getReasonText() {
        return reasonText.getText().toString();
    }

    public void setAdapter(SpinnerAdapter adapter) {
        reasonChoice.setAdapter(adapter);
    }

    public boolean isValid() {
        // Position 0 counts as no reason chosen, so the adapter's first item acts as a
        // placeholder. An empty adapter gives -1 and is invalid too.
        return reasonChoice.getSelectedItemPosition()>0;
    }
}
