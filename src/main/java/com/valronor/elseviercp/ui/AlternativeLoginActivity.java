/*
 * Runs an in-app web sign-in against a remote institutional login page and returns the session
 * cookies to the calling activity as a ShibbolethAuth result. setupWebView loads the page while a
 * progress bar hides it. LoginWebViewClient watches outgoing requests and reveals each page once
 * it finishes loading. When an auth endpoint is requested, it sets loginDone and calls
 * returnAuthResult, which reads the cookies and finishes with RESULT_OK. Reaching the intermediate
 * login URL arms a 60-second LoginTimeoutRunnable that would instead finish with result code 2,
 * and onDestroy clears all WebView cookies and cancels any pending timeout.
 */
package com.valronor.elseviercp.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.ShibbolethAuth;
import com.valronor.elseviercp.pojo.event.DisplayProgressBarEvent;
import com.valronor.elseviercp.ui.base.BaseActivity;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.ProgressHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlternativeLoginActivity extends BaseActivity {

    /**
     * Filled in by AlternativeLoginActivity_ViewBinding during ButterKnife.bind in onCreate, and
     * set to null in onDestroy.
     */
    WebView mWebView;

    /**
     * Created along with the activity on the main thread, so posted timeout runnables run there;
     * onDestroy removes them so none can finish a destroyed activity.
     */
    private final Handler handler = new Handler();
    /**
     * Set once an auth endpoint is seen; it blocks a second result and stops onPageFinished from
     * revealing the page afterwards.
     */
    private boolean loginDone;

    @Override
    public void onBackPressed() {
        // Back walks the web history first, so leaving the login flow takes one press for each
        // visited page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alternative_login);

        AnalyticsTracker.initialize(this);

        // Binding must happen before setupWebView, which dereferences mWebView.
        ButterKnife.bind(this);

        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // removeAllCookies is available from Lollipop on, and older releases use the
            // deprecated call. Clearing drops the login session, so the next visit starts signed
            // out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
            } else {
                CookieManager.getInstance().removeAllCookie();
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        mWebView = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DisplayProgressBarEvent event) {
        if (event.showProgressBar) {
            ProgressHelper.showProgress(this, true);
        } else {
            ProgressHelper.hideProgress(this, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like back: it steps back in web history if it can, and otherwise
        // finishes without setting a result, which leaves the default canceled code.
        if (id == android.R.id.home) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Cookies must be accepted because the result is read from the cookie store, not from page
        // content.
        CookieManager.getInstance().setAcceptCookie(true);

        // The view stays hidden until onPageFinished, so the redirects in between are not shown.
        mWebView.setVisibility(View.GONE);
        mWebView.loadUrl("https://www.clinicalkey.com/pharmacology/institutional-login");

        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSaveFormData(true);

        mWebView.setWebViewClient(new LoginWebViewClient());

        setLoading(true);
    }

    /**
     * Runs on the UI thread after loginDone is set. It reads the cookies visible at the site root
     * and returns them under the SHIBBOLETH_AUTH extra with RESULT_OK.
     */
    private void returnAuthResult() {
        Intent intent = new Intent();
        intent.putExtra("SHIBBOLETH_AUTH", readShibbolethAuth("https://www.clinicalkey.com"));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * true hides the web view behind the progress bar and false reveals it. It must run on the UI
     * thread, which is why the client callbacks post through runOnUiThread.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            mWebView.setVisibility(View.GONE);
            ProgressHelper.showProgressBar(this);
        } else {
            mWebView.setVisibility(View.VISIBLE);
            ProgressHelper.hideProgressBar(this);
        }
    }

    /**
     * Parses "name=value; name=value" cookie text. For example, "a=1; provider_id=42" gives
     * providerId "42". Everything after the first "=" is kept, so "x=a=b" yields "a=b" (Base64
     * padding survives). A field with no "=" gives "". Matching uses contains(), so if several fields match, the
     * last one wins.
     */
    private ShibbolethAuth readShibbolethAuth(String host) {
        String cookieValue = CookieManager.getInstance().getCookie(host);
        String[] fields = cookieValue.split(";");
        String providerId = "";
        String shibbolethAttributes = "";

        for (String field : fields) {
            if (field.contains("provider_id")) {
                String[] pair = field.split("=", 2);
                providerId = pair.length > 1 ? pair[1] : "";
            }
            if (field.contains("shibboleth_attributes")) {
                String[] pair = field.split("=", 2);
                shibbolethAttributes = pair.length > 1 ? pair[1] : "";
            }
        }
        return new ShibbolethAuth(providerId, shibbolethAttributes);
    }

    private class LoginWebViewClient extends WebViewClient {

        /**
         * WebView calls this on a background thread, so UI work is posted with runOnUiThread. The
         * request is never altered, because super's response is always returned.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Reaching the intermediate login URL hides the page and arms a 60000 ms timeout that
            // ends the activity with code 2 if no auth endpoint follows.
            if (url.equals("https://www.clinicalkey.com/shibboleth") && !loginDone) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(true);
                        handler.postDelayed(new LoginTimeoutRunnable(), 60000);
                    }
                });
            }

            // Either auth endpoint counts as success. loginDone is set on the calling thread
            // before posting, so a later matching request skips this branch.
            if ((url.equals("https://www.clinicalkey.com/auth/csas/shibboleth") || url.equals("https://www.clinicalkey.com/service/v2/auth/shibboleth")) && !loginDone) {
                loginDone = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(true);
                        returnAuthResult();
                    }
                });

            }
            return super.shouldInterceptRequest(view, request);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // URLs containing the institution login path are reloaded with every "pharmacology"
            // replaced by "shibboleth"; returning true cancels the original navigation.
            if (url.contains("auth.valronor.com/ShibAuth/institutionLogin")) {
                view.loadUrl(url.replace("pharmacology", "shibboleth"));
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * String form used by platforms before Lollipop; its checks repeat those of the request
         * form above.
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            if (url.equals("https://www.clinicalkey.com/shibboleth") && !loginDone) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(true);
                        handler.postDelayed(new LoginTimeoutRunnable(), 60000);
                    }
                });
            }

            if ((url.equals("https://www.clinicalkey.com/auth/csas/shibboleth") || url.equals("https://www.clinicalkey.com/service/v2/auth/shibboleth")) && !loginDone) {
                loginDone = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(true);
                        returnAuthResult();
                    }
                });
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            // Runs after every resource load and adds two CSS classes to the root element through
            // the page's jQuery $, so it relies on the page defining $.
            view.loadUrl("javascript: $('html').addClass('mobile-content-player');");
            view.loadUrl("javascript: $('html').addClass('android');");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After login the page stays hidden, so the progress bar covers the hand-off.
            if (!loginDone) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                    }
                });
            }
        }

        /**
         * Defers to the default handling, which cancels the load on any certificate error.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler sslHandler, SslError error) {
            super.onReceivedSslError(view, sslHandler, error);
        }

    }

    /**
     * Posted only when the intermediate URL is reached. Result code 2 differs from both RESULT_OK
     * (-1) and RESULT_CANCELED (0), so the caller can tell a timeout apart.
     */
    private class LoginTimeoutRunnable implements Runnable {

        @Override
        public void run() {
            Intent intent = new Intent();
            setResult(2, intent);
            finish();
        }
    }
}
