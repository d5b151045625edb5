/*
 * Binds SettingsActivity's nine view fields to the views with matching ids in the source it is
 * given, and clears them again on reset. Every lookup is required, so each id must exist in the
 * settings layout. The button, text and edit fields are also cast to their declared types, while
 * the three panels stay plain views.
 */
package com.fenlarex.android.androidpaper;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SettingsActivity$$ViewInjector<T extends SettingsActivity> implements ButterKnife.Injector<T> {
  /**
   * The quoted field name is what ButterKnife reports when a view is missing or has the wrong
   * type. SettingsActivity.setupView reaches this through ButterKnife.inject, after setting its
   * layout.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.mUsername = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.settings_login_username_id, "field 'mUsername'"), R.id.settings_login_username_id, "field 'mUsername'");
    target.mPassword = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.settings_login_password_id, "field 'mPassword'"), R.id.settings_login_password_id, "field 'mPassword'");
    target.mLogin = (Button) finder.castView((View) finder.findRequiredView(source, R.id.settings_login_id, "field 'mLogin'"), R.id.settings_login_id, "field 'mLogin'");
    target.mLogout = (Button) finder.castView((View) finder.findRequiredView(source, R.id.settings_logout, "field 'mLogout'"), R.id.settings_logout, "field 'mLogout'");
    target.mLoggedIn = (View) finder.findRequiredView(source, R.id.logged_in, "field 'mLoggedIn'");
    target.mLoggedOut = (View) finder.findRequiredView(source, R.id.logged_out, "field 'mLoggedOut'");
    target.mSkipLogin = (View) finder.findRequiredView(source, R.id.skip_login, "field 'mSkipLogin'");
    target.mSkip = (Button) finder.castView((View) finder.findRequiredView(source, R.id.settings_skip, "field 'mSkip'"), R.id.settings_skip, "field 'mSkip'");
    target.mLoggedInAs = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.logged_in_as, "field 'mLoggedInAs'"), R.id.logged_in_as, "field 'mLoggedInAs'");
  }

  /**
   * Nulls every bound field, so the activity no longer holds its views.
   */
  @Override public void reset(T target) {
    target.mUsername = null;
    target.mPassword = null;
    target.mLogin = null;
    target.mLogout = null;
    target.mLoggedIn = null;
    target.mLoggedOut = null;
    target.mSkipLogin = null;
    target.mSkip = null;
    target.mLoggedInAs = null;
  }
}
