/*
 * Wires AlternativeLoginActivity's WebView field to the R.id.webView view in the given layout and
 * clears it on unbind; if that view is missing, binding fails with the field name in the message.
 */
package com.valronor.elseviercp.ui;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;

public class AlternativeLoginActivity_ViewBinding implements Unbinder {
  private AlternativeLoginActivity target;

  @UiThread
  public AlternativeLoginActivity_ViewBinding(AlternativeLoginActivity target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AlternativeLoginActivity target = this.target;
    // A second unbind throws, so each binding may be unbound only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
  }
}
