/*
 * Binds a bookmark pop-up row to its view holder with ButterKnife. inject finds the title and
 * cover views by id, failing if either is missing, and casts each to its field's type; reset sets
 * both fields back to null.
 */
package com.fenlarex.android.androidpaper;

import android.view.View;

import butterknife.ButterKnife;

public class BookmarksListActivity$PopUpViewHolder$$ViewInjector<T extends BookmarksListActivity.PopUpViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.row_title, "field 'title'");
    target.title = finder.castView(view, R.id.row_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.row_cover, "field 'cover'");
    target.cover = finder.castView(view, R.id.row_cover, "field 'cover'");
  }

  @Override public void reset(T target) {
    target.title = null;
    target.cover = null;
  }
}
