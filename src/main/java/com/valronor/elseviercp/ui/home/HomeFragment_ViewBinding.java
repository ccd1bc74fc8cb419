/*
 * ButterKnife binding that wires the five home buttons to HomeFragment's click methods and undoes
 * that wiring on unbind. The constructor looks up each button by id, keeps the view so unbind can
 * reach it later, and attaches a debouncing listener that forwards to the target; unbind then
 * detaches every listener and drops every reference.
 */
package com.valronor.elseviercp.ui.home;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;

public class HomeFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind call is detected.
   */
  private HomeFragment target;

  private View homeSearchView;
  private View homeDdiView;
  private View homeAdrView;
  private View homeDrugIdView;
  private View homeSettingsView;

  @UiThread
  public HomeFragment_ViewBinding(HomeFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks the id; the string only names the method in that
    // error.
    view = Utils.findRequiredView(source, R.id.home_search, "method 'onSearchClick'");
    homeSearchView = view;
    // DebouncingOnClickListener drops further clicks until the current one has been dispatched, so
    // a quick double tap opens only one screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.home_ddi, "method 'onInteractionsClick'");
    homeDdiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onInteractionsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.home_adr, "method 'onAdrClick'");
    homeAdrView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAdrClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.home_drug_id, "method 'onDrugIdClick'");
    homeDrugIdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrugIdClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.home_settings, "method 'onSettingsClick'");
    homeSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSettingsClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind fails here before touching any view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    homeSearchView.setOnClickListener(null);
    homeSearchView = null;
    homeDdiView.setOnClickListener(null);
    homeDdiView = null;
    homeAdrView.setOnClickListener(null);
    homeAdrView = null;
    homeDrugIdView.setOnClickListener(null);
    homeDrugIdView = null;
    homeSettingsView.setOnClickListener(null);
    homeSettingsView = null;
  }
}
