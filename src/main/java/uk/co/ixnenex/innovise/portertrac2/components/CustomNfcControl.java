/*
 * Provides a form field that shows the ID of an NFC tag as colon-separated hex. The hosting screen
 * passes discovered-tag intents to handleIntent, which reads the tag ID on a background task and
 * writes the result into a text box that starts disabled. Each draw checks the device's NFC
 * adapter and warns when NFC is missing or switched off. isValid accepts only values of exactly 20
 * characters, and also a blank one when setAllowBlankValue(true) was called.
 */
package uk.co.ixnenex.innovise.portertrac2.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import uk.co.ixnenex.innovise.portertrac2.ApplicationData;
import uk.co.ixnenex.innovise.portertrac2.R;

public class CustomNfcControl extends LinearLayout {

    private TextView controlTitle;
    private EditText nfcText;

    /**
     * Looked up in the constructor and again on each draw; null on devices without NFC.
     */
    private NfcAdapter nfcAdapter;

    private Context context;

    private boolean allowBlankValue;

    public static final String MIME_TEXT_PLAIN = "text/plain";

    public CustomNfcControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_nfc_control, this, true);

        controlTitle = findViewById(R.id.txt_nfc_title);
        nfcText = findViewById(R.id.txt_nfc_preview);

        // Disabled so the value comes from a tag; setEditableNFC can allow typing.
        nfcText.setEnabled(false);

        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Repeated on every draw, so the warning message can appear each time the view is redrawn.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (nfcAdapter == null) {
            Toast.makeText(context, R.string.nfc_error_not_supported, Toast.LENGTH_LONG).show();
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            Toast.makeText(context, R.string.nfc_error_not_enabled, Toast.LENGTH_LONG).show();
        }
    }

    public NfcAdapter getNfcAdapter()
    {
        return this.nfcAdapter;
    }

    public void handleIntent(Intent intent) {
        // Only ACTION_TAG_DISCOVERED intents are handled; other NFC actions are ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The ID is read in doInBackground, and onPostExecute puts the result in the text box
            // on the UI thread.
            new NdefReaderTask().execute(tag);
        }
    }

    public void setEditableNFC(boolean enabled) {
        nfcText.setEnabled(enabled);
    }

    public void setAllowBlankValue(boolean allowBlankValue) {
        this.allowBlankValue = allowBlankValue;
    }

    public String getNfcText() {
        return this.nfcText.getText().toString();
    }

    public boolean isValid() {
        // With blanks allowed, the text must be empty or exactly 20 characters; 19 or 21
        // characters fail.
        if (allowBlankValue) return ApplicationData.NullOrEmpty(getNfcText()) || getNfcText().length() == 20;
        // Otherwise the text must be exactly 20 characters. For example, a seven-byte tag ID
        // formats as 14 hex digits plus 6 colons, which is 20 characters, and passes.
        return !ApplicationData.NullOrEmpty(getNfcText()) && getNfcText().length() == 20;
    }

    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params){
            Tag myTag = params[0];

            // Tag ID as colon-separated two-digit hex bytes
            byte[] tagID = myTag.getId();
            StringBuilder hash = new StringBuilder();
            for (int i = 0; i < tagID.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so a byte of -1 gives ff
                // rather than ffffffff.
                String hex = Integer.toHexString(tagID[i] & 0xFF);
                // Pads a single digit so every byte takes two characters: 0x0A gives 0a.
                if (hex.length() == 1)
                    hash.append('0');
                hash.append(hex);
                // Colons go only between bytes, so bytes 04, A1 and 3C give 04:a1:3c.
                if (i<tagID.length-1) hash.append(":");
            }

            return hash.toString();
        }

        private String readText(NdefRecord record) throws UnsupportedEncodingException {
            byte[] payload = record.getPayload();

            //Get the Text Encoding
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            //Get the Language Code
            int languageCodeLength = payload[0] & 0063;

            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result leaves the current text unchanged.
            if (result != null) {
                nfcText.setText(result);
            }
        }
    }

}
