/*
 * Runs a web sign-in inside a WebView and reports the outcome to its caller as an activity result.
 * The page comes from the session's login URL. When navigation reaches the session's success URL,
 * the code query parameter is exchanged for a token through UserSession, and the activity finishes
 * with RESULT_OK or RESULT_CANCELED. With no network, an inline page offers a link that the client
 * intercepts to check again.
 */
package uk.co.ixnenex.innovise.portertrac2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import uk.co.ixnenex.innovise.portertrac2.interfaces.UserSessionStatusUpdate;
import uk.co.ixnenex.innovise.portertrac2.model.UserSession;

public class LoginADActivity extends AppCompatActivity {

    private boolean logOff;

    private WebView webView;

    private class LogonWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // The offline page's link uses this custom address; intercepting it runs the network
            // check again instead of trying to navigate.
            if(uri.toString().equals("reload://true")){
                loadLogonURL();
                return true;
            }
            // Returning true stops the WebView from loading the redirect page; the result is set
            // only when the token request calls back.
            if (uri.toString().startsWith(UserSession.getInstance().getADAuthSuccessURL())) {
                String code = uri.getQueryParameter("code");
                UserSession.getInstance().requestADToken(code, new UserSessionStatusUpdate() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        Intent intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });
                return true;
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_ad);
        ActionBar as = getSupportActionBar();
        if(as != null) as.hide();

        webView = findViewById(R.id.logonWebView);
        // Clearing history, form data, cache and cookies means each sign-in starts without a
        // previous account's web session.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeAllCookies(null);
        webView.setWebViewClient(new LogonWebViewClient());

        loadLogonURL();
    }

    private void loadLogonURL(){
        String url = UserSession.getInstance().getADAuthLoginURL();
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean networkOK = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        // The connection is checked before loading, so an offline device sees the retry page
        // instead of a WebView load error.
        if(networkOK)
            webView.loadUrl(url);
        else
            webView.loadData("<B>No network connection detected.</B><BR />Please make sure you are online and <a href='reload://true'>try again</a>", "text/html", null);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the sign-in pages first and leaves the activity only when there is no
        // page history.
        if(webView.canGoBack()) webView.goBack();
        else
            super.onBackPressed();
    }
    
}
