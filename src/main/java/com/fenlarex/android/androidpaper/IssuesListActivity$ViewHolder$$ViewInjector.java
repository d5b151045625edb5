/*
 * Binds the ViewHolder fields to the issue_row views by id when ButterKnife.inject runs, and
 * clears them on reset.
 */
package com.fenlarex.android.androidpaper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.fenlarex.android.view.SyncButton;

public class IssuesListActivity$ViewHolder$$ViewInjector<T extends IssuesListActivity.ViewHolder> implements ButterKnife.Injector<T> {
  /**
   * Each field is looked up as a required view and cast to its field type. The quoted field name
   * identifies it in the error raised when the view is missing or has the wrong type.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.row_title, "field 'issue'");
    target.issue = (TextView) finder.castView(view, R.id.row_title, "field 'issue'");
    view = (View) finder.findRequiredView(source, R.id.sync_button, "field 'sync'");
    target.sync = (SyncButton) finder.castView(view, R.id.sync_button, "field 'sync'");
    view = (View) finder.findRequiredView(source, R.id.row_cover_1, "field 'cover_1'");
    target.cover_1 = (ImageView) finder.castView(view, R.id.row_cover_1, "field 'cover_1'");
    view = (View) finder.findRequiredView(source, R.id.row_cover_2, "field 'cover_2'");
    target.cover_2 = (ImageView) finder.castView(view, R.id.row_cover_2, "field 'cover_2'");
    view = (View) finder.findRequiredView(source, R.id.row_cover_3, "field 'cover_3'");
    target.cover_3 = (ImageView) finder.castView(view, R.id.row_cover_3, "field 'cover_3'");
  }

  /**
   * Drops every view reference, so the holder no longer keeps the row's views.
   */
  @Override public void reset(T target) {
    target.issue = null;
    target.sync = null;
    target.cover_1 = null;
    target.cover_2 = null;
    target.cover_3 = null;
  }
}
