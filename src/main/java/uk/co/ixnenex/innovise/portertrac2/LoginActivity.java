/*
 * Sign-in screen that finishes with RESULT_OK once the user is authenticated, either with a
 * username and password or through LoginADActivity. If no service URL is saved, the form is hidden
 * and SettingsActivity opens; when it returns, toggleDisplay runs again to load login help and to
 * decide whether the web sign-in button shows. Password logins report through loginResults, which
 * first shows any pending warning and refreshes obsolete settings before finishing. On create, the
 * cookies and any previous authentication are reset, and the push notification token is fetched
 * and stored in the session.
 */
package uk.co.ixnenex.innovise.portertrac2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.CookieHandler;
import java.net.CookieManager;

import uk.co.ixnenex.innovise.portertrac2.interfaces.UserSessionStatusUpdate;
import uk.co.ixnenex.innovise.portertrac2.model.UserSession;

public class LoginActivity extends AppCompatActivity {
    private Button btnSubmit;
    private Button btnSubmitAD;
    private EditText txtUsername;
    private EditText txtPassword;
    private TextView lblLoginFailed;
    private TextView lblLoginHelp;
    private LinearLayout layoutLoginForm;

    /**
     * These request codes tell the two child activities apart in onActivityResult.
     */
    private final int REQUEST_SETTINGS = 1;
    private final int REQUEST_LOGIN_AD = 2;
    private int loadMainCounter = 0;

    public static final String EXTRA_DISPLAY_MSG = "uk.co.innovise.portertrac2.login.message";

    /**
     * Callback for password sign-in. It is kept in a field because the warning dialog's OK button
     * calls onSuccess on it again.
     */
    UserSessionStatusUpdate loginResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        loginResults = new UserSessionStatusUpdate() {
            @Override
            public void onSuccess() {
                loadMainCounter++;
                // The pending warning is cleared before the dialog is shown, so when OK calls
                // onSuccess again, the else branch runs and sign-in carries on.
                if(UserSession.getInstance().getLastAuthWarning() != null){
                    String warningMessage = UserSession.getInstance().getLastAuthWarning().name;
                    UserSession.getInstance().setLastAuthWarning(null);
                    if(warningMessage != null){
                        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setMessage(warningMessage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                loginResults.onSuccess();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    // When settings are obsolete, updateFieldValue receives the failed-login
                    // label, recoloured to the accent colour, and finishing waits for it to
                    // succeed; if it fails, the login error is shown.
                    if (UserSession.getInstance().areSettingsObsolete()) {
                        lblLoginFailed.setTextColor(getColor(R.color.colorAccent));
                        UserSession.getInstance().updateFieldValue(lblLoginFailed, new UserSessionStatusUpdate() {
                            @Override
                            public void onSuccess() {
                                loadMain();
                            }

                            @Override
                            public void onFailure() {
                                loginResults.onFailure();
                            }
                        });
                    } else loadMain();
                }
            }

            @Override
            public void onFailure() {
                displayLoginError();
            }
        };

        setContentView(R.layout.activity_login);

        txtUsername = findViewById(R.id.txt_login_username);
        txtPassword = findViewById(R.id.txt_login_password);
        lblLoginFailed = findViewById(R.id.txt_login_failed);
        lblLoginHelp = findViewById(R.id.txt_login_help);
        btnSubmit = findViewById(R.id.btn_login_submit);
        btnSubmitAD = findViewById(R.id.btn_login_with_azure);

        ImageButton btnConfiguration = findViewById(R.id.btn_settings);
        btnConfiguration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSettings();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lblLoginFailed.setVisibility(View.GONE);
                // The button stays disabled until a failure re-enables it in displayLoginError, so
                // a second request cannot be sent while one is pending.
                btnSubmit.setEnabled(false);
                UserSession.getInstance(LoginActivity.this).requestToken(txtUsername.getText().toString(), txtPassword.getText().toString(), loginResults);
            }
        });


        // Both watchers check the submit button again after every edit.
        txtUsername.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(Editable s) {
                checkRequired();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        txtPassword.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(Editable s) {
                checkRequired();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        layoutLoginForm = findViewById(R.id.section_login_form);

        TextView lblAppVersion = findViewById(R.id.txt_app_version);

        lblAppVersion.setText(UserSession.getInstance().currentVersion);

        // Installs a fresh in-memory cookie store for java.net connections, dropping cookies from
        // any earlier session, before clearing the session's authentication.
        CookieHandler.setDefault( new java.net.CookieManager() );
        UserSession.getInstance().clearAuthentication();

        // The token fetch runs asynchronously; if it fails, only a toast is shown, and sign-in can
        // still go ahead.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if(!task.isSuccessful()) {
                    Toast.makeText(LoginActivity.this, R.string.notification_token_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                String token = task.getResult();

                UserSession.getInstance().setNotificationToken(token);
            }
        });

        toggleDisplay();
    }

    private void checkRequired(){
        // Submit is enabled only when both fields are non-empty; for example, a username "a" with
        // an empty password leaves it disabled.
        if(txtUsername.getText().toString().length() > 0 && txtPassword.getText().toString().length() > 0){
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setEnabled(false);
        }
    }

    private void displayLoginError(){
        btnSubmit.setEnabled(true);
        // With no recorded error, the label is still shown but keeps its earlier text and colour.
        if(UserSession.getInstance().getLastAuthError() != null) {
            lblLoginFailed.setTextColor(getColor(R.color.red));
            lblLoginFailed.setText(UserSession.getInstance().getLastAuthError().name);
        }
        lblLoginFailed.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed with a hint and the base method is not called, so this screen cannot be
        // dismissed with back.
        Toast.makeText(this, R.string.action_sign_in_back, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns RESULT_OK to the activity that started this one for a result.
     */
    private void loadMain(){
        Intent intent = new Intent();

        setResult(RESULT_OK, intent);
        finish();
    }

    private void loadSettings(){
        Intent intent = new Intent(this, SettingsActivity.class);

        startActivityForResult(intent, REQUEST_SETTINGS);
    }
    private void loadADProcess(){
        Intent intent = new Intent(this, LoginADActivity.class);

        startActivityForResult(intent, REQUEST_LOGIN_AD);
    }

    private void toggleDisplay(){

        // With no saved URL, the form is hidden, the session's URL is cleared and settings open;
        // toggleDisplay runs again when settings return, whatever the result code.
        if(ApplicationData.getBaseURL(this) == null){
            layoutLoginForm.setVisibility(View.INVISIBLE);
            UserSession.getInstance().setBaseURL(null);
            loadSettings();
        } else {
            checkRequired();
            layoutLoginForm.setVisibility(View.VISIBLE);

            // The URL is copied into the session before the remote help and web sign-in status
            // requests below are made.
            UserSession.getInstance().setBaseURL(ApplicationData.getBaseURL(this));

            UserSession.getInstance().getRemoteLoginHelp(new UserSessionStatusUpdate() {
                @Override
                public void onSuccess() {
                    lblLoginHelp.setText(UserSession.getInstance().getLoginHelp());

                }

                @Override
                public void onFailure() {
                    lblLoginHelp.setText("");
                }
            });

            UserSession.getInstance().getADAuthenticationStatus(new UserSessionStatusUpdate() {
                @Override
                public void onSuccess() {
                    // The click listener is attached only when web sign-in is enabled; when it is
                    // disabled or the status request fails, the button is hidden.
                    if(UserSession.getInstance().isADAuthenticationEnabled()) {
                        btnSubmitAD.setVisibility(View.VISIBLE);
                    btnSubmitAD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadADProcess();
                        }
                    });
                    } else {
                        btnSubmitAD.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure() {
                    btnSubmitAD.setVisibility(View.GONE);
                }
            });

            // An optional message from the starting intent is shown once; removing the extra stops
            // it from showing again when toggleDisplay reruns after settings.
            Intent myIntent = getIntent();
            String displayMessage = myIntent.getStringExtra(EXTRA_DISPLAY_MSG);

            if(displayMessage != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setMessage(displayMessage).setPositiveButton(R.string.ok, null);
                final AlertDialog alert = builder.create();
                alert.show();
                myIntent.removeExtra(EXTRA_DISPLAY_MSG);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Returning from settings always reruns toggleDisplay; returning from web sign-in either
        // finishes on success or shows the last authentication error.
        switch(requestCode) {
            case (REQUEST_SETTINGS):
                toggleDisplay();
                break;
            case(REQUEST_LOGIN_AD) :{
                if( resultCode == RESULT_OK) loadMain();
                else displayLoginError();
                break;
            }
            default:
        }
    }
}
