/*
 * Base for the app's screens. On creation it caches the ContentManager's credentials, connection
 * manager and local store in fields and creates a BookmarkManager. It also routes the shared
 * settings, about and bookmark menu items to their screens, starting each one for a result with
 * the same request code.
 */
package com.fenlarex.android.androidpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.squareup.picasso.Picasso;

public class BaseActivity extends AppCompatActivity {
  public static final String IS_PAPER_ACTIVITY = "IS_PAPER_ACTIVITY";
  /**
   * Shared by all three screens opened from the menu, so a result handler cannot tell them apart
   * by request code alone.
   */
  public static final int REQUEST_OPEN_SCREEN = 1;

  protected Credentials mCredentials;
  protected IConnectionManager mConnectionManager;
  protected LocalStore mLocalStore;
  protected BookmarkManager mBookmarkManager;
  public ContentManager mContentManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i("Version-E", BuildConfig.VERSION_NAME);
    super.onCreate(savedInstanceState);

    // These fields are filled only after super.onCreate, so subclasses can read them only once
    // this onCreate has been called.
    mContentManager = ContentManagerFactory.getContentManager();
    mCredentials = mContentManager.getCredentials();
    mConnectionManager = mContentManager.getConnectionManager(this);
    mLocalStore = mContentManager.getLocalStore();
    mBookmarkManager = new BookmarkManager();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_settings:
        openSettings();
        return true;
      case R.id.action_about:
        openAbout();
        return true;
      case R.id.action_bookmark_manager:
        openBookmarkManager();
        return true;
      default:
        // Any other item is passed to the superclass handler.
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Returns the process-wide loader built in AndroidPaperApplication.onCreate rather than one per
   * activity.
   */
  protected Picasso getPicassoInstance() {
    return AndroidPaperApplication.getPicassoInstance();
  }

  public void openSettings() {
    Intent intent = new Intent(this, SettingsActivity.class);
    startActivityForResult(intent, REQUEST_OPEN_SCREEN);
  }

  public void openAbout() {
    Intent intent = new Intent(this, AboutActivity.class);
    startActivityForResult(intent, REQUEST_OPEN_SCREEN);
  }

  public void openBookmarkManager() {
    Intent intent = new Intent(this, BookmarksListActivity.class);
    // The IS_PAPER_ACTIVITY extra is added only when this activity is an AndroidPaperActivity;
    // when opened from other screens, it is absent.
    if (this instanceof AndroidPaperActivity) {
      intent.putExtra(IS_PAPER_ACTIVITY, true);
    }
    startActivityForResult(intent, REQUEST_OPEN_SCREEN);
  }
}
