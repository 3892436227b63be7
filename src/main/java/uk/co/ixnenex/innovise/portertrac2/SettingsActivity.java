package uk.co.ixnenex.innovise.portertrac2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Service URL screen. It stores the URL and finishes with RESULT_OK for LoginActivity.
 */
public class SettingsActivity extends AppCompatActivity {
    private EditText txtURL;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        txtURL = findViewById(R.id.txt_settings_url);
        btnSave = findViewById(R.id.btn_settings_save);

        if (ApplicationData.getBaseURL(this) != null) {
            txtURL.setText(ApplicationData.getBaseURL(this));
        }

        // Save stays enabled only while the URL field is non-empty.
        txtURL.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                checkRequired();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationData.setBaseURL(SettingsActivity.this, txtURL.getText().toString().trim());
                setResult(RESULT_OK);
                finish();
            }
        });

        checkRequired();
    }

    private void checkRequired() {
        btnSave.setEnabled(txtURL.getText().toString().trim().length() > 0);
    }
}
