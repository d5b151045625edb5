/*
 * Binds a subscription row's title, description and price views by id into a
 * SubscriptionViewHolder, and nulls them on reset. All three ids are required in the row layout,
 * and price must be a Button.
 */
package com.fenlarex.android.androidpaper;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SubscriptionActivity$SubscriptionViewHolder$$ViewInjector<T extends SubscriptionActivity.SubscriptionViewHolder> implements ButterKnife.Injector<T> {
  /**
   * Called from the holder's constructor with the row view as the source, once for each new
   * holder.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.title = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
    target.description = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.description, "field 'description'"), R.id.description, "field 'description'");
    target.price = (Button) finder.castView((View) finder.findRequiredView(source, R.id.price, "field 'price'"), R.id.price, "field 'price'");
  }

  @Override public void reset(T target) {
    target.title = null;
    target.description = null;
    target.price = null;
  }
}
