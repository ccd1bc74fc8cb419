/*
 * Exercises every login and logout path of the app under Robolectric against the local account
 * server that TestSupport.useServer configures, checking screens, dialogs and the tokens kept in
 * PreferenceStore. Tests launch MainActivity, act through views or dialogs, then poll with
 * TestSupport.waitFor, since network replies arrive on other threads. Some tests put their own
 * HttpServer on a free local port in front of that server and point API_BASE_URL_KEY at it, to
 * record request bodies or to drop a reply. The institutional login builds
 * AlternativeLoginActivity from the intent MainActivity started and feeds its result back by hand.
 */
package com.valronor.elseviercp.login;

import static com.valronor.elseviercp.TestSupport.clickId;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.network.AuthRequests;
import com.valronor.elseviercp.network.TokenRefreshTask;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.AlternativeLoginActivity;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.login.LoginFragment;
import com.valronor.elseviercp.ui.settings.FirstTimeUserFragment;
import com.valronor.elseviercp.ui.settings.SettingsFragment;
import com.valronor.elseviercp.util.ActivityStateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Every way into and out of an account, against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainActivity activity;

    /**
     * No sign-in is done first, and the launched app must open on LoginFragment.
     */
    private void startAtLogin() {
        TestSupport.useServer(context());
        activity = TestSupport.launch().get();
        assertTrue(current(activity) instanceof LoginFragment);
    }

    /**
     * Fills both fields and presses login; the reply comes asynchronously, so callers wait for the
     * next screen or dialog.
     */
    private void logIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        clickId(activity, R.id.login_button);
    }

    private void waitForScreen(Class<?> screen) {
        TestSupport.waitFor(() -> screen.isInstance(current(activity)));
    }

    private static String pref(String key) {
        return PreferenceStore.getString(context(), key);
    }

    /**
     * Polls until the newest dialog has the given title; contentEquals compares the String with
     * the CharSequence title, so a styled title still matches.
     */
    private static AlertDialog waitForDialog(int titleRes) {
        String title = context().getString(titleRes);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so whatever the button posts, such as a new dialog or an activity
     * start, has happened before the caller looks.
     */
    private void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    /**
     * Robolectric hands out each started intent once, so consecutive calls see consecutive
     * launches.
     */
    private String nextStartedUri() {
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void passwordLoginStoresTokensAndOpensHome() {
        TestSupport.installSampleDb(context());
        startAtLogin();

        logIn("demo", "demo123");

        // With the sample database installed, login lands on HomeFragment; the tests without it
        // land on FirstTimeUserFragment instead.
        waitForScreen(HomeFragment.class);
        assertTrue(pref("ACCESS_TOKEN_KEY").startsWith("access-"));
        assertTrue(pref("REFRESH_TOKEN_KEY").startsWith("refresh-"));
        assertEquals("demo", pref("USERNAME_KEY"));
    }

    @Test
    public void wrongPasswordShowsLoginErrorWithContactOptions() {
        startAtLogin();

        logIn("demo", "wrong");

        AlertDialog error = waitForDialog(R.string.login_unsuccessful_header);
        assertTrue(current(activity) instanceof LoginFragment);
        // A failed login leaves no access token behind.
        assertNull(pref("ACCESS_TOKEN_KEY"));
        // Positive on the error opens a second dialog titled for customer service, whose positive
        // button starts an email intent.
        tap(error, AlertDialog.BUTTON_POSITIVE);
        tap(waitForDialog(R.string.login_unsuccessful_contact_customer_service_btn), AlertDialog.BUTTON_POSITIVE);
        assertTrue(nextStartedUri().startsWith("mailto:"));
    }

    @Test
    public void offlineLoginShowsNetworkAlert() {
        startAtLogin();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device count as offline, so login stops with the network
        // alert and stores nothing.
        shadowOf(cm).setActiveNetworkInfo(null);

        logIn("demo", "demo123");

        AlertDialog alert = waitForDialog(R.string.alert_error_title);
        assertEquals(activity.getString(R.string.alert_network_error_message), shadowOf(alert).getMessage().toString());
        assertNull(pref("ACCESS_TOKEN_KEY"));
    }

    @Test
    public void organisationChoiceLogsIntoTheChosenOne() {
        startAtLogin();

        logIn("multi", "multi123");

        // This account belongs to several organisations, so login shows a list picker instead of
        // finishing; the wait here is for any dialog, not a title.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("South Clinic", picker.getListView().getAdapter().getItem(1).toString());
        shadowOf(picker).clickOnItem(1);
        waitForScreen(FirstTimeUserFragment.class);
        assertEquals("multi", pref("USERNAME_KEY"));
        // The chosen entry's id is stored alongside the username.
        assertEquals("2102", pref("INTERNAL_ID_KEY"));
        assertNotNull(pref("ACCESS_TOKEN_KEY"));
    }

    /** The institutional login started from the Login screen's button, with its web view client. */
    private WebLogin openInstitutionalLogin() {
        startAtLogin();
        clickId(activity, R.id.btnShibboleth);
        // The button launches AlternativeLoginActivity for a result; Robolectric doesn't start it,
        // so it is built here from the same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlternativeLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        AlternativeLoginActivity web = Robolectric.buildActivity(AlternativeLoginActivity.class, started.intent).setup().get();
        return new WebLogin(web, started.intent);
    }

    /**
     * Bundles the built web activity with the intent that started it, needed to route its result
     * back, and with the WebView client that reacts to requests.
     */
    private static final class WebLogin {
        final AlternativeLoginActivity web;
        final Intent intent;
        final WebView webView;
        final WebViewClient client;
        /** The origin of the login page the activity loads, e.g. https://host. */
        final String origin;

        WebLogin(AlternativeLoginActivity web, Intent intent) {
            this.web = web;
            this.intent = intent;
            this.webView = web.findViewById(R.id.webView);
            this.client = shadowOf(webView).getWebViewClient();
            Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
            this.origin = page.getScheme() + "://" + page.getHost();
        }
    }

    /**
     * Delivers the web activity's result code and intent to MainActivity as the system would,
     * which the two separately built activities can't do themselves.
     */
    private void returnResult(WebLogin login) {
        ShadowActivity web = shadowOf(login.web);
        shadowOf(activity).receiveResult(login.intent, web.getResultCode(), web.getResultIntent());
    }

    @Test
    public void institutionalLoginReturnsCookiesAndCompletesLogin() {
        WebLogin login = openInstitutionalLogin();
        // Set on the page's origin; the assertions below show both values come back in the
        // SHIBBOLETH_AUTH extra.
        CookieManager.getInstance().setCookie(login.origin, "provider_id=urn:sample:idp");
        CookieManager.getInstance().setCookie(login.origin, "shibboleth_attributes=YXR0cnM9MQ==");

        // Requesting this callback path is what makes the client collect the cookies and finish
        // the activity; idle() runs the work it posts.
        login.client.shouldInterceptRequest(login.webView, login.origin + "/auth/csas/shibboleth");
        TestSupport.idle();

        assertTrue(login.web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.web).getResultCode());
        // Gson turns the serialized extra back into a JSON tree so its fields can be checked by
        // name.
        JsonObject auth = new Gson().toJsonTree(shadowOf(login.web).getResultIntent()
                .getSerializableExtra("SHIBBOLETH_AUTH")).getAsJsonObject();
        assertEquals("urn:sample:idp", auth.get("providerId").getAsString());
        assertEquals("YXR0cnM9MQ==", auth.get("attributes").getAsString());

        returnResult(login);
        waitForScreen(FirstTimeUserFragment.class);
        assertEquals("shibboleth_user", pref("USERNAME_KEY"));
        assertNotNull(pref("ACCESS_TOKEN_KEY"));
        assertNotNull(pref("REMEMBER_ME_TOKEN"));
        // Institutional login also stores a remember-me token and a positive time for it.
        assertTrue(PreferenceStore.getLong(context(), "REMEMBER_ME_TOKEN_TIME") > 0);
    }

    @Test
    public void institutionalLoginGivesUpAfterSixtySeconds() {
        WebLogin login = openInstitutionalLogin();

        // A request to /shibboleth alone doesn't finish the login; the web activity has finished
        // only once the main looper is advanced 61 seconds.
        login.client.shouldInterceptRequest(login.webView, login.origin + "/shibboleth");
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);

        assertTrue(login.web.isFinishing());
        // Result code 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), and MainActivity
        // answers it with the login-unsuccessful dialog.
        assertEquals(2, shadowOf(login.web).getResultCode());
        returnResult(login);
        waitForDialog(R.string.login_unsuccessful_header);
        assertNull(pref("ACCESS_TOKEN_KEY"));
    }

    @Test
    public void rememberMeTokenLogsInAgainAtLaunch() throws Exception {
        String baseUrl = TestSupport.useServer(context()).baseUrl();
        // Obtains a remember-me token straight from the server, as an earlier institutional login
        // would have left one.
        String token = post(baseUrl + "/api/auth/shibboleth",
                "{\"attributes\":\"a\",\"providerId\":\"p\"}").get("remember_me_token").getAsString();
        PreferenceStore.setString(context(), "REMEMBER_ME_TOKEN", token);

        activity = TestSupport.launch().get();

        waitForScreen(FirstTimeUserFragment.class);
        assertEquals("shibboleth_user", pref("USERNAME_KEY"));
        assertNotNull(pref("ACCESS_TOKEN_KEY"));
        // Logging in with the token replaces it with a new one.
        assertNotEquals(token, pref("REMEMBER_ME_TOKEN"));
    }

    @Test
    public void rememberMeLoginWhoseSamlCheckGetsNoReplyShowsTheSamlError() throws Exception {
        String baseUrl = TestSupport.useServer(context()).baseUrl();
        String shibboleth = AuthRequests.SHIBBOLETH_PATH;
        String token = post(baseUrl + shibboleth, "{\"attributes\":\"a\",\"providerId\":\"p\"}").get("remember_me_token").getAsString();
        PreferenceStore.setString(context(), "REMEMBER_ME_TOKEN", token);
        // Passes the sign-in through; the SAML check's connection is closed with no reply.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext(shibboleth, ex -> {
            try {
                // Forwards the body to the real endpoint and relays its JSON; any failure there
                // becomes a 500 with no body, as -1 means no length.
                byte[] reply = post(baseUrl + shibboleth, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        // Closing without sending headers leaves the client with no reply at all.
        host.createContext(AuthRequests.SAML_PATH, HttpExchange::close);
        host.start();
        PreferenceStore.setString(context(), "API_BASE_URL_KEY", "http://127.0.0.1:" + host.getAddress().getPort());

        ActivityController<MainActivity> app = TestSupport.launch();
        AlertDialog error = waitForDialog(R.string.alert_error_title);
        assertEquals(context().getString(R.string.samlidp_error_message), shadowOf(error).getMessage().toString());
        assertTrue(current(app.get()) instanceof LoginFragment);
        // After the SAML error the stored remember-me token is gone.
        assertNull(pref("REMEMBER_ME_TOKEN"));
        // Tears down the activity, then stops the extra server; stop(0) waits no time for open
        // exchanges.
        app.pause().stop().destroy();
        host.stop(0);
    }

    /**
     * setDoOutput(true) with POST sends the JSON body; a non-2xx reply makes getInputStream throw
     * IOException.
     */
    private static JsonObject post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next() return the whole body as one token; an empty body throws
        // NoSuchElementException.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(in.next()).getAsJsonObject();
        }
    }

    @Test
    public void forgotPasswordAndMoreInfoOfferEmailAndCall() {
        startAtLogin();

        clickId(activity, R.id.login_forgot_password_button);
        AlertDialog forgot = waitForDialog(R.string.login_forgot_pw_header);
        tap(forgot, AlertDialog.BUTTON_POSITIVE);
        assertTrue(nextStartedUri().startsWith("mailto:"));

        clickId(activity, R.id.login_intro_textview);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_subtext_more_info), shadowOf(info).getMessage().toString());
        tap(info, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(nextStartedUri().startsWith("tel:"));
    }

    @Test
    public void tokenRefreshRenewsOrClearsTokensAndExpiryLeadsToLogin() {
        startAtLogin();
        logIn("demo", "demo123");
        waitForScreen(FirstTimeUserFragment.class);

        String before = pref("REFRESH_TOKEN_KEY");
        AtomicReference<String> outcome = new AtomicReference<>();
        TokenRefreshTask.RefreshCallback callback = new TokenRefreshTask.RefreshCallback() {
            public void onFailure() { outcome.set("failure"); }
            public void onSuccess() { outcome.set("success"); }
        };
        new TokenRefreshTask(activity, callback).execute();
        TestSupport.waitFor(() -> outcome.get() != null);
        assertEquals("success", outcome.get());
        // A successful refresh stores a new refresh token, so it differs from the one before.
        assertNotEquals(before, pref("REFRESH_TOKEN_KEY"));

        AtomicReference<Integer> code = new AtomicReference<>();
        AtomicReference<JsonObject> tokens = new AtomicReference<>();
        // The same refresh made via AuthRequests directly, checking the raw 200 and that the reply
        // carries a fresh access token.
        AuthRequests.refreshToken(activity, (e, response) -> {
            tokens.set(response.getResult());
            code.set(response.getHeaders().code());
        });
        TestSupport.waitFor(() -> code.get() != null);
        assertEquals(200, (int) code.get());
        assertTrue(tokens.get().get("access_token").getAsString().startsWith("access-"));

        outcome.set(null);
        // A refresh token the server refuses makes the task report failure and clear both stored
        // tokens.
        PreferenceStore.setString(context(), "REFRESH_TOKEN_KEY", "refused");
        new TokenRefreshTask(activity, callback).execute();
        TestSupport.waitFor(() -> outcome.get() != null);
        assertEquals("failure", outcome.get());
        assertNull(pref("ACCESS_TOKEN_KEY"));
        assertNull(pref("REFRESH_TOKEN_KEY"));

        // The expired dialog's positive button leads back to the login screen.
        ActivityStateHelper.showCredentialsExpiredDialog(activity, false);
        tap(waitForDialog(R.string.credentials_expired_title), AlertDialog.BUTTON_POSITIVE);
        assertTrue(current(activity) instanceof LoginFragment);
    }

    /** The decoded value of key in a form body, as the server reads it. */
    private static String formValue(String body, String key) {
        for (String pair : body.split("&")) {
            if (pair.startsWith(key + "=")) {
                // URLDecoder turns '+' into a space, so a '+' in a value survives only if the
                // client sent it as %2B.
                return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Test
    public void tokenRefreshSendsUserNameAndTokenFormEncoded() throws IOException {
        ActivityController<MainActivity> app = TestSupport.launch();
        // The refresh token stored by signIn is what the refresh below sends.
        TestSupport.signIn(context());
        PreferenceStore.setString(context(), "USERNAME_KEY", "jane+cp@hospital.org");
        // The stand-in's replies, from a port that keeps each body the token endpoint was sent.
        String target = TestSupport.useServer(context()).baseUrl();
        // A copy-on-write list, because the server thread adds bodies while the test thread reads
        // them.
        List<String> sent = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each body, replays it to the same path on the account server, and returns that
        // server's status and body, using the error stream for codes of 300 and up.
        http.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            sent.add(new String(body, StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection();
            // setDoOutput(true) switches HttpURLConnection from GET to POST.
            c.setDoOutput(true);
            c.getOutputStream().write(body);
            byte[] reply = (c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
            ex.sendResponseHeaders(c.getResponseCode(), reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        http.start();
        PreferenceStore.setString(context(), "API_BASE_URL_KEY", "http://127.0.0.1:" + http.getAddress().getPort());

        // The expected form value is the stored refresh token Base64-encoded with DEFAULT flags,
        // which adds a trailing newline that must also arrive intact.
        String token = Base64.encodeToString(pref("REFRESH_TOKEN_KEY").getBytes(), Base64.DEFAULT);
        AtomicReference<String> outcome = new AtomicReference<>();
        new TokenRefreshTask(app.get(), new TokenRefreshTask.RefreshCallback() {
            public void onFailure() { outcome.set("failure"); }
            public void onSuccess() { outcome.set("success"); }
        }).execute();
        TestSupport.waitFor(() -> outcome.get() != null);
        assertEquals("success", outcome.get());
        // The '+' in the username checks that the task form-encodes the value.
        assertEquals("jane+cp@hospital.org", formValue(sent.get(0), "username"));
        assertEquals(token, formValue(sent.get(0), "refresh_token"));

        // Recomputed because the first refresh replaced the stored refresh token.
        token = Base64.encodeToString(pref("REFRESH_TOKEN_KEY").getBytes(), Base64.DEFAULT);
        AtomicReference<Integer> code = new AtomicReference<>();
        AuthRequests.refreshToken(app.get(), (e, response) -> code.set(response.getHeaders().code()));
        TestSupport.waitFor(() -> code.get() != null);
        assertEquals(200, (int) code.get());
        assertEquals("jane+cp@hospital.org", formValue(sent.get(1), "username"));
        assertEquals(token, formValue(sent.get(1), "refresh_token"));
        http.stop(0);
        app.pause().stop().destroy();
    }

    @Test
    public void logoutFromSettingsClearsTokensAndNextLaunchStartsAtLogin() {
        TestSupport.installSampleDb(context());
        // An institutional login more than 30 days ago must not outlive the logout.
        PreferenceStore.setLong(context(), "REMEMBER_ME_TOKEN_TIME", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        startAtLogin();
        logIn("demo", "demo123");
        waitForScreen(HomeFragment.class);
        clickId(activity, R.id.home_settings);
        assertTrue(current(activity) instanceof SettingsFragment);

        clickId(activity, R.id.logout_button);
        tap(waitForDialog(R.string.logout_title), AlertDialog.BUTTON_POSITIVE);

        assertTrue(current(activity) instanceof LoginFragment);
        assertNull(pref("ACCESS_TOKEN_KEY"));
        assertNull(pref("REFRESH_TOKEN_KEY"));
        // A fresh launch after logout must still open at login, as no tokens remain.
        activity = TestSupport.launch().get();
        assertTrue(current(activity) instanceof LoginFragment);

        logIn("demo", "demo123");
        waitForScreen(HomeFragment.class);
        // After logging in again, a fresh launch goes straight to HomeFragment without the login
        // screen.
        activity = TestSupport.launch().get();
        assertTrue(current(activity) instanceof HomeFragment);
    }
}
