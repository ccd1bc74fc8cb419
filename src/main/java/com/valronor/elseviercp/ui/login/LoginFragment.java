/*
 * Drives the login screen, where typed credentials, a stored remember-me token or a result from
 * AlternativeLoginActivity each start a credentials request whose reply CredentialsCallback
 * routes. A good reply leads to a SAML check, an organization chooser or a JWT request, and each
 * of these ends in loginWithCredentials, which runs LoginTask with the grant type "password" or
 * "jwt-bearer". Almost every failure along the way falls back to the plain password grant using
 * the form's current fields. The fields internalId, authType, rememberMeToken, shibbolethLogin and
 * userId carry state between these asynchronous steps, and onLoginSuccess or onLoginFailure closes
 * the attempt.
 */
package com.valronor.elseviercp.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.callbacks.SearchListener;
import com.valronor.elseviercp.network.AuthRequests;
import com.valronor.elseviercp.network.LoginTask;
import com.valronor.elseviercp.pojo.SamlResponse;
import com.valronor.elseviercp.pojo.ShibbolethAuth;
import com.valronor.elseviercp.pojo.csas.CredentialsResponse;
import com.valronor.elseviercp.pojo.csas.JwtReponse;
import com.valronor.elseviercp.pojo.csas.Path;
import com.valronor.elseviercp.pojo.csas.PathRequest;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.AlternativeLoginActivity;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.settings.FirstTimeUserFragment;
import com.valronor.elseviercp.util.ActivityStateHelper;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.DownloadPolicy;
import com.valronor.elseviercp.util.KeyboardUtils;
import com.valronor.elseviercp.util.ProgressHelper;
import com.valronor.elseviercp.util.StorageUtils;
import com.valronor.elseviercp.util.StringUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import timber.log.Timber;

import java.net.HttpURLConnection;
import java.util.List;


public class LoginFragment extends BaseFragment implements SearchListener {

    public static final String TAG = LoginFragment.class.getName();

    /**
     * Set by LoginFragment_ViewBinding in onCreateView and set back to null by unbind in
     * onDestroyView, as is loginPassword.
     */
    EditText loginUsername;

    EditText loginPassword;

    private Unbinder unbinder;
    /**
     * Last LoginTask started; onLoginClick ignores taps while it is running and onPause cancels
     * it.
     */
    private LoginTask loginTask;
    /**
     * Set from a successful credentials reply and passed as the fourth argument to every LoginTask
     * run; it stays null until such a reply arrives.
     */
    private String internalId;
    /**
     * Grant type of the last loginWithCredentials call; onLoginSuccess reads it to choose the
     * analytics label.
     */
    private String authType;
    /**
     * Loaded from preferences in onViewCreated and replaced by any non-empty token in a
     * credentials reply; the SAML path is taken only when it is non-empty.
     */
    private String rememberMeToken;
    /**
     * Once true, later steps use the fixed username "shibboleth_user" instead of the form field;
     * nothing in this class sets it back to false.
     */
    private boolean shibbolethLogin;
    /**
     * Kept from the credentials reply so SamlCallback can request a JWT for the same user.
     */
    private String userId;


    /**
     * Ends the SAML check: a valid reply leads to a JWT request for userId, and anything else
     * wipes the stored tokens and reports SAML_FAIL.
     */
    private class SamlCallback implements FutureCallback<Response<SamlResponse>> {


        @Override
        public void onCompleted(Exception e, Response<SamlResponse> result) {

            // A request that got no reply at all comes with e set and no result.
            SamlResponse samlResponse = result != null ? result.getResult() : null;
            // A null result or body fails before any header is read; HTTP 200 needs isValid, and
            // HTTP 400 counts only with status code "NOT_FOUND", so a 400 with another code or a
            // 500 fails.
            boolean isSamlValid = samlResponse != null && ((result.getHeaders().code() == HttpURLConnection.HTTP_OK && samlResponse.getIsValid()) ||
                    (result.getHeaders().code() == HttpURLConnection.HTTP_BAD_REQUEST &&
                            ("NOT_FOUND".equals(samlResponse.getStatus().getStatusCode()))));
            if (isSamlValid) {
                // Records when the remember-me token was last accepted.
                PreferenceStore.setLong(getContext(), "REMEMBER_ME_TOKEN_TIME", System.currentTimeMillis());
                AuthRequests.requestJwt(getActivity(), userId, new JwtCallback());
            } else {
                // Removing every stored token stops onViewCreated from retrying the same
                // remember-me login on the next visit.
                PreferenceStore.remove(getActivity(), "ACCESS_TOKEN_KEY");
                PreferenceStore.remove(getActivity(), "REFRESH_TOKEN_KEY");
                PreferenceStore.remove(getActivity(), "REMEMBER_ME_TOKEN");
                PreferenceStore.remove(getActivity(), "REMEMBER_ME_TOKEN_TIME");
                onLoginFailure("SAML_FAIL");
            }
        }
    }


    /**
     * Routes a credentials reply, whether it came from the form, the remember-me token, the
     * alternative login result or a chosen organization path.
     */
    private class CredentialsCallback implements FutureCallback<Response<CredentialsResponse>> {

        @Override
        public void onCompleted(Exception e, Response<CredentialsResponse> result) {

            // Runs on every reply; the overlay raised by showProgress(true) is not cleared here.
            ProgressHelper.hideProgressBar(getActivity());

            // Both values are read when the reply arrives, so any fallback uses whatever the
            // fields hold at that moment.
            String username = shibbolethLogin ? "shibboleth_user" : loginUsername.getText().toString();
            String password = loginPassword.getText().toString();

            // Every failed CK attempt falls back to the plain password grant
            if (e != null) {
                Timber.e(e, "Could not log in");
                loginWithCredentials("password", username, password);
            }
            else if ((result.getHeaders().code() == HttpURLConnection.HTTP_OK) ) {
                CredentialsResponse response = result.getResult();
                // Status FAILED and a usage path containing REG_GUEST both fall back to the
                // password grant, as does any non-200 reply in the last branch.
                if(response.getStatus().equals("FAILED") ) {
                    Timber.d("CK login failed, trying GS login");
                    loginWithCredentials("password", username, password);
                } else if(StringUtils.isNotEmpty(response.getUsagePathInfo()) && response.getUsagePathInfo().contains("REG_GUEST")) {
                    Timber.d("CK login REG_GUEST, trying GS login");
                    loginWithCredentials("password", username, password);
                } else {

                    // An empty token in the reply keeps the one already held, such as the stored
                    // token that started this login.
                    if(StringUtils.isNotEmpty(response.getRememberMeToken())) {
                        rememberMeToken = response.getRememberMeToken();
                    }
                    internalId = response.getInternalId();

                    PreferenceStore.setString(getActivity(), "INTERNAL_ID_KEY", internalId);

                    // The SAML path needs both a Shibboleth credential and a remember-me token;
                    // the token is saved first so that onViewCreated can reuse it later.
                    if (StringUtils.isNotEmpty(response.getShibbolethCredential()) && StringUtils.isNotEmpty(rememberMeToken))
                    {
                        userId = response.getUserId();
                        shibbolethLogin = true;
                        PreferenceStore.setString(getContext(), "REMEMBER_ME_TOKEN", rememberMeToken);
                        AuthRequests.requestSamlResponse(getContext(), response.getShibbolethCredential(), new SamlCallback());
                    } else {
                        // PATH_CHOICE lets the user pick an organization; the choice is sent with
                        // a new CredentialsCallback, so this method runs again with the reply.
                        if(response.getStatus().equals("PATH_CHOICE")) {
                            showPathChooser(response.getPaths());
                        } else {
                            AuthRequests.requestJwt(getActivity(), response.getUserId(), new JwtCallback());
                        }
                    }
                }
            } else {
                loginWithCredentials("password", username, password);
            }
        }
    }


    /**
     * Wraps the stored token in a ShibbolethAuth so that the automatic login uses the same
     * CredentialsCallback routing as the other entry points.
     */
    private void loginWithRememberMeToken() {

        showProgress(true);

        AuthRequests.requestShibbolethCredentials(getActivity(), new ShibbolethAuth(rememberMeToken), new CredentialsCallback());
    }


    /**
     * Turns a JWT reply into a jwt-bearer grant, with the token passed in the password slot; an
     * error falls back to the password grant, and a reply without a body ends the attempt.
     */
    private class JwtCallback implements FutureCallback<Response<JwtReponse>> {

        @Override
        public void onCompleted(Exception e, Response<JwtReponse> result) {

            String username = shibbolethLogin ? "shibboleth_user" : loginUsername.getText().toString();

            if (e != null) {
                String password = loginPassword.getText().toString();
                Timber.e(e, "Failed to retrieve token");
                loginWithCredentials("password", username, password);
            } else if (result.getResult() != null) {
                loginWithCredentials("jwt-bearer", username, result.getResult().token);
            } else {
                showProgress(false);
                ActivityStateHelper.showLoginUnsuccessfulDialog(getActivity());

                // Only the token is dropped; its timestamp and the access and refresh entries are
                // left in place.
                PreferenceStore.remove(getContext(), "REMEMBER_ME_TOKEN");
            }
        }
    }


    /**
     * Logs the help tap, then offers email or phone support; if no activity can handle the intent,
     * the catch shows an error dialog instead.
     */
    public void displayMoreInfoAlert() {
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_login), getString(R.string.ga_action_helpLink), null, -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.login_subtext_more_info));
        builder.setPositiveButton(getString(R.string.login_forgot_pw_email_btn),
                (dialog, which) -> {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@contact.example"));
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        ProgressHelper.showAlertDialog(getActivity(),
                                getString(R.string.error_title),
                                getString(R.string.error_no_email_message));
                    }
                });
        builder.setNeutralButton(getString(R.string.login_forgot_pw_call_btn),
                (dialog, which) -> {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1-555-0100"));
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        ProgressHelper.showAlertDialog(getActivity(),
                                getString(R.string.error_title),
                                getString(R.string.error_no_phonecall_message));
                    }
                });
        builder.show();
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK carries a ShibbolethAuth under "SHIBBOLETH_AUTH"; cookies are cleared so the
        // credentials request does not carry an earlier session's cookies.
        if (resultCode == Activity.RESULT_OK) {
            com.koushikdutta.ion.Ion.getDefault(getContext()).getCookieMiddleware().clear();
            shibbolethLogin = true;
            showProgress(true);
            ShibbolethAuth auth = (ShibbolethAuth) data.getSerializableExtra("SHIBBOLETH_AUTH");
            AuthRequests.requestShibbolethCredentials(getActivity(), auth, new CredentialsCallback());

        } else if (resultCode == 2) {
            // Result code 2 is read as a failed alternative login; other codes, such as a cancel,
            // do nothing.
            ActivityStateHelper.showLoginUnsuccessfulDialog(getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        // Keeps the Unbinder so onDestroyView can release the bound views and listeners.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public boolean showsNavigation() {
        return false;
    }

    @Override
    public boolean hidesActionBar() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here until the next onCreateView, loginUsername and loginPassword are null.
        unbinder.unbind();
    }


    /**
     * Offers email with a subject line, a call, or cancel, and logs each choice, including cancel,
     * under its own analytics label.
     */
    public void onForgotPassword() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.login_forgot_pw_header));
        builder.setMessage(getString(R.string.login_forgot_pw_message));
        builder.setPositiveButton(getString(R.string.login_forgot_pw_email_btn), (dialog, which) -> {
            AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_login), getString(R.string.ga_action_forgotPassword), getString(R.string.ga_label_email), -1);

            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@contact.example"));
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.login_forgot_pw_header));
            try {
                startActivity(i);
            } catch (Exception e) {
                ProgressHelper.showAlertDialog(getActivity(), getString(R.string.error_title),
                        getString(R.string.error_no_email_message));
            }
        });
        builder.setNeutralButton(getString(R.string.login_forgot_pw_call_btn), (dialog, which) -> {
            AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_login), getString(R.string.ga_action_forgotPassword), getString(R.string.ga_label_call), -1);
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1-555-0100"));
            try {
                startActivity(i);
            } catch (Exception e) {
                ProgressHelper.showAlertDialog(getActivity(), getString(R.string.error_title),
                        getString(R.string.error_no_phonecall_message));
            }
        });
        builder.setOnCancelListener(
                (dialog) -> AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_login),
                        getString(R.string.ga_action_forgotPassword), getString(R.string.ga_label_cancel), -1));
        builder.show();
    }

    /**
     * Form entry point: when offline it only logs the failure and alerts; otherwise it clears
     * cookies and sends the typed credentials to the first stage, which CredentialsCallback
     * handles.
     */
    public void onLoginClick() {
        // Only a RUNNING task blocks; a pending or finished task lets a new attempt start.
        if(loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        KeyboardUtils.hideKeyboard(getActivity());

        if (!DownloadPolicy.isNetworkConnected(getActivity())) {

            HitBuilders.EventBuilder checkOnline = AnalyticsTracker.newEventBuilder();
            checkOnline.setAction(getString(R.string.ga_action_loginFailure))
                    .setLabel(getString(R.string.ga_label_failedNetwork))
                    .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_username), loginUsername.getText().toString());
            AnalyticsTracker.sendEvent(getActivity(), checkOnline);
            ProgressHelper.showAlertDialog(getActivity(), getString(R.string.alert_error_title), getString(R.string.alert_network_error_message));

        } else {
            ProgressHelper.showProgressBar(getActivity());
            String username = loginUsername.getText().toString();
            String password = loginPassword.getText().toString();
            com.koushikdutta.ion.Ion.getDefault(getActivity()).getCookieMiddleware().clear();
            AuthRequests.requestCredentials(getActivity(), username, password, new CredentialsCallback());
        }
    }


    public void onOtherLoginClick() {
        // onActivityResult reads the outcome from the result code alone.
        startActivityForResult(new Intent(getContext(), AlternativeLoginActivity.class), 2);
    }


    @Override
    public void onPause() {
        // Cancels any started task when the screen pauses and hides its progress bar.
        if (loginTask != null) {
            loginTask.cancel(true);
            ProgressHelper.hideProgressBar(getActivity());
        }

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Login));

        // Makes both fields focusable by touch again each time the screen returns.
        loginUsername.setFocusableInTouchMode(true);
        loginPassword.setFocusableInTouchMode(true);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginUsername.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // A stored remember-me token logs the user in without the form
        rememberMeToken = PreferenceStore.getString(getActivity(), "REMEMBER_ME_TOKEN");
        if(!TextUtils.isEmpty(rememberMeToken)) {
            // Starts before the saved username is filled in, so the automatic login begins as soon
            // as the view exists.
            loginWithRememberMeToken();
        }

        String prefUsername = PreferenceStore.getString(getActivity(), "USERNAME_KEY");
        // The fixed name used for Shibboleth logins is never shown in the field.
        if (prefUsername != null && !prefUsername.equals("shibboleth_user")) {
            loginUsername.setText(prefUsername);
            loginUsername.setSelection(prefUsername.length());
        }
        // Done, Go or Send on the keyboard submits the form; returning false leaves the event to
        // the editor's default handling.
        loginPassword.setOnEditorActionListener((TextView tv, int action, KeyEvent event) -> {
            if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO ||
                    action == EditorInfo.IME_ACTION_SEND) {
                onLoginClick();
            }

            return false;
        });

        setBottomNavVisible(false);
    }

    /**
     * Shows or hides the progress bar and the overlay together, so the two never disagree.
     */
    private void showProgress(boolean show) {
        if (show) {
            ProgressHelper.showProgressBar(getActivity());
        } else {
            ProgressHelper.hideProgressBar(getActivity());
        }
        ProgressHelper.setOverlayVisible(getActivity(), show);
    }


    /**
     * Final stage of every path: LoginTask gets the fragment as its listener, and the thread-pool
     * executor lets it run alongside other AsyncTasks rather than queue on the serial default.
     */
    private void loginWithCredentials(String grantType, String username, String password) {
        // Stored before the task starts so onLoginSuccess can tell a jwt-bearer login from a
        // password one.
        authType = grantType;
        loginTask = new LoginTask(getActivity(), this);
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, grantType, username, password, internalId);

        loginUsername.clearFocus();
        loginPassword.clearFocus();
    }


    /**
     * "SAML_FAIL" shows the identity-provider message, any other non-null error is logged with the
     * typed username before the unsuccessful dialog, and null is handled as a network failure.
     */
    @Override
    public void onLoginFailure(String error) {

        showProgress(false);
        ProgressHelper.setOverlayVisible(getActivity(), false);
        loginUsername.setFocusableInTouchMode(true);
        loginPassword.setFocusableInTouchMode(true);
        if ("SAML_FAIL".equals(error)) {
            ProgressHelper.showAlertDialog(getActivity(), getString(R.string.alert_error_title), getString(R.string.samlidp_error_message));
        } else if (error != null) {
            AnalyticsTracker.sendCustomEvent(getActivity(), getString(R.string.ga_action_loginFailure), error,
                    getResources().getInteger(R.integer.ga_dimension_username), loginUsername.getText().toString());
            ActivityStateHelper.showLoginUnsuccessfulDialog(getActivity());

        } else {
            AnalyticsTracker.sendCustomEvent(getActivity(), getString(R.string.ga_action_loginFailure), getString(R.string.ga_label_failedNetwork),
                    getResources().getInteger(R.integer.ga_dimension_username), loginUsername.getText().toString());
            ProgressHelper.showAlertDialog(getActivity(), getString(R.string.alert_error_title), getString(R.string.alert_network_error_message));
        }
    }


    /**
     * Shibboleth takes priority over the grant type, so a Shibboleth login that ended with
     * jwt-bearer is still labelled Shibboleth.
     */
    @Override
    public void onLoginSuccess(String username) {

        ProgressHelper.setOverlayVisible(getActivity(), false);

        String loginType;
        if (shibbolethLogin) {
            loginType = getString(R.string.ga_label_shibboleth);
        } else if ("jwt-bearer".equals(authType)) {
            loginType = getString(R.string.ga_label_ckCredentials);
        } else {
            loginType = getString(R.string.ga_label_gsCredentials);
        }

        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_login), getString(R.string.ga_action_loginSuccess), loginType, -1);

        loginUsername.setFocusableInTouchMode(true);
        loginPassword.setFocusableInTouchMode(true);

        // With no main database, the user goes to first-time setup instead of home.
        if (!StorageUtils.hasMainDatabase(getActivity())) {
            navigator.selectItem(FirstTimeUserFragment.TAG, false);
        } else {
            navigator.selectItem(HomeFragment.TAG, false);
        }
    }


    /**
     * The dialog cannot be dismissed without a choice; picking a path sends its id back through
     * CredentialsCallback and logs the path's name.
     */
    private void showPathChooser(List<Path> paths) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Choose Organization");
        final ArrayAdapter<Path> arrayAdapter = new ArrayAdapter<Path>(
                getActivity(), android.R.layout.select_dialog_singlechoice);

        // ArrayAdapter shows each Path using its toString.
        for(Path path : paths) {
            arrayAdapter.add(path);
        }
        builderSingle.setCancelable(false);
        builderSingle.setAdapter(arrayAdapter,
                (dialog, which) -> {

                    PathRequest pathRequest = new PathRequest(arrayAdapter.getItem(which).getId());

                    AuthRequests.requestPath(getActivity(), pathRequest, new CredentialsCallback());
                    AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_login), getString(R.string.ga_action_choosePath), arrayAdapter.getItem(which).getName(), -1);
                });
        builderSingle.show();
    }

}
