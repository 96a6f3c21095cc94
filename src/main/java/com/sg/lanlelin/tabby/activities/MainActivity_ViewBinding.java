/*
 * Connects MainActivity's view fields to views in its layout and sends fab clicks to onFabClick.
 * The constructor looks up each required view by id and throws if one is missing or has the wrong
 * type. unbind nulls those fields and removes the click listener, and it may run only once.
 */
package com.sg.lanlelin.tabby.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.fabtransitionactivity.SheetLayout;
import com.sg.lanlelin.tabby.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept so unbind can remove the click listener after target has been cleared.
   */
  private View fabView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mSheetLayout = Utils.findRequiredViewAsType(source, R.id.fabSheet, "field 'mSheetLayout'", SheetLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.fab, "field 'mFab' and method 'onFabClick'");
    target.mFab = Utils.castView(view, R.id.fab, "field 'mFab'", FloatingActionButton.class);
    fabView = view;
    // The debouncing listener suppresses rapid repeat clicks, so onFabClick is not run twice by a
    // double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabClick();
      }
    });
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", RelativeLayout.class);
    target.progressBarIdle = Utils.findRequiredViewAsType(source, R.id.progressBarIdle, "field 'progressBarIdle'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws because target was already set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSheetLayout = null;
    target.mFab = null;
    target.mainContainer = null;
    target.progressBarIdle = null;

    // Removing the listener stops later clicks from reaching an activity whose view fields are now
    // null.
    fabView.setOnClickListener(null);
    fabView = null;
  }
}
