/*
 * Binds a bookmark list row to its view holder with ButterKnife, setting the title view and three
 * cover views from their ids.
 */
package com.fenlarex.android.androidpaper;

import android.view.View;

import butterknife.ButterKnife;

public class BookmarksListActivity$ViewHolder$$ViewInjector<T extends BookmarksListActivity.ViewHolder> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails with an error naming the field when an id is not in the row's layout,
   * so all four ids must exist there.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.row_title, "field 'title'");
    target.title = finder.castView(view, R.id.row_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.row_cover_1, "field 'cover_1'");
    target.cover_1 = finder.castView(view, R.id.row_cover_1, "field 'cover_1'");
    view = finder.findRequiredView(source, R.id.row_cover_2, "field 'cover_2'");
    target.cover_2 = finder.castView(view, R.id.row_cover_2, "field 'cover_2'");
    view = finder.findRequiredView(source, R.id.row_cover_3, "field 'cover_3'");
    target.cover_3 = finder.castView(view, R.id.row_cover_3, "field 'cover_3'");
  }

  /**
   * Nulls every bound field so the holder no longer references the row's views.
   */
  @Override public void reset(T target) {
    target.title = null;
    target.cover_1 = null;
    target.cover_2 = null;
    target.cover_3 = null;
  }
}
