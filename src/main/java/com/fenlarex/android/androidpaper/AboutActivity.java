/*
 * Shows the about screen: the registered user, the app version and a button that opens an email
 * composer. onCreate builds the registration text from the inherited credentials before setting
 * the layout, then fills the views. The same text and the app title are reused in the feedback
 * message.
 */
package com.fenlarex.android.androidpaper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlarex.android.Config;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

public class AboutActivity extends ServicesActivity {

  private static String TAG = AboutActivity.class.getName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stays "N/A" when there are no credentials or the username is null or empty; otherwise the
    // name is shown after passing through Utils.trimmedUsername.
    String registrationUser = "N/A";
    if (mCredentials != null) {
      String username = mCredentials.getUsername();
      username = (username == null) ? "" : Utils.trimmedUsername(username);
      registrationUser = (!username.equals("")) ? username : "N/A";
    }
    final String appTitle = Config.getAppTitle(AboutActivity.this.getApplicationContext());
    // getString with an argument formats R.string.registration, inserting the user name or "N/A".
    final String registrationString = getString(R.string.registration, registrationUser);

    setContentView(R.layout.about);
    // Display toolbar
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayShowHomeEnabled(false);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setTitle(getString(R.string.menu_about));
    }

    ((TextView) findViewById(R.id.textview_registration)).setText(registrationString);

    // If the package name is not found, this only logs a warning, and the version view keeps
    // whatever text the layout gave it.
    try {
      PackageManager manager = this.getPackageManager();
      PackageInfo info = manager.getPackageInfo(
          this.getPackageName(), 0);
      String version = getString(R.string.about_version,
          info.versionName);
      ((TextView) findViewById(R.id.about_version)).setText(version);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "Failed to obtain app version name");
    }

    final Button button = (Button) findViewById(R.id.feedback_button);
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // ACTION_SEND goes through a chooser so the user picks the handling app. The body is the
        // registration text followed by the app title in parentheses.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@magazines.example"});
        emailIntent.putExtra(Intent.EXTRA_TEXT, registrationString + " (" + appTitle + ")");
        startActivity(Intent.createChooser(emailIntent, ""));
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar's up arrow simply closes this screen.
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
