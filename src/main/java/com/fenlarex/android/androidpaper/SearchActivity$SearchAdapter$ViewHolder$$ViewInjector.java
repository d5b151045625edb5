/*
 * Fills a SearchAdapter.ViewHolder from a row view for ButterKnife. inject looks up each required
 * id under source, casts that view to the field's type and assigns it; reset sets all five fields
 * back to null. The description strings name the field in any error the finder raises for a
 * missing or wrongly typed view.
 */
package com.fenlarex.android.androidpaper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SearchActivity$SearchAdapter$ViewHolder$$ViewInjector<T extends SearchActivity.SearchAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error instead of returning null, so a row layout without one of
    // these ids fails at this point rather than when the row is bound.
    view = finder.findRequiredView(source, R.id.row_cover_1, "field 'cover_1'");
    target.cover_1 = (ImageView) finder.castView(view, R.id.row_cover_1, "field 'cover_1'");
    view = finder.findRequiredView(source, R.id.search_issue_title, "field 'title'");
    target.title = (TextView) finder.castView(view, R.id.search_issue_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.search_issue_name, "field 'name'");
    target.name = (TextView) finder.castView(view, R.id.search_issue_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.search_page_number, "field 'page'");
    target.page = (TextView) finder.castView(view, R.id.search_page_number, "field 'page'");
    view = finder.findRequiredView(source, R.id.search_extract, "field 'extract'");
    target.extract = (TextView) finder.castView(view, R.id.search_extract, "field 'extract'");
  }

  @Override public void reset(T target) {
    target.cover_1 = null;
    target.title = null;
    target.name = null;
    target.page = null;
    target.extract = null;
  }
}
