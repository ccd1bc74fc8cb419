/*
 * Connects LoginFragment to its layout: the constructor finds the two text fields and four
 * clickable views, failing at once if any is missing, and sends each click to a fragment method
 * through a debouncing listener that drops rapid repeat taps. unbind reverses all of this and may
 * run only once.
 */
package com.valronor.elseviercp.ui.login;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null when unbind runs, which is how a second call is detected.
   */
  private LoginFragment target;

  /**
   * The clickable views are kept only so unbind can remove their listeners.
   */
  private View loginButton;

  private View forgotPasswordButton;

  private View introTextView;

  private View shibbolethButton;

  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field in the error raised when the view is missing or has a
    // different type.
    target.loginUsername = Utils.findRequiredViewAsType(source, R.id.login_username, "field 'loginUsername'", EditText.class);
    target.loginPassword = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'loginPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.login_button, "method 'onLoginClick'");
    loginButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_forgot_password_button, "method 'onForgotPassword'");
    forgotPasswordButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_intro_textview, "method 'displayMoreInfoAlert'");
    introTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.displayMoreInfoAlert();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnShibboleth, "method 'onOtherLoginClick'");
    shibbolethButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOtherLoginClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a repeated call fails at the check above without touching the views again.
    this.target = null;

    target.loginUsername = null;
    target.loginPassword = null;

    // Removing the listeners drops the references they hold to the fragment.
    loginButton.setOnClickListener(null);
    loginButton = null;
    forgotPasswordButton.setOnClickListener(null);
    forgotPasswordButton = null;
    introTextView.setOnClickListener(null);
    introTextView = null;
    shibbolethButton.setOnClickListener(null);
    shibbolethButton = null;
  }
}
