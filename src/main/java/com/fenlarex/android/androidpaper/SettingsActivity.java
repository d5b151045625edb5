/*
 * Runs the sign-in screen. It shows either a signed-in panel or a username and password form, and
 * onCreate makes that choice once, from whether a username is stored. Submitting the form goes
 * through handleLogin. That method either switches to free content and clears credentials, or asks
 * CredentialsManager to sign in and then waits for a LOGIN_SUCCESS or LOGIN_FAILED broadcast,
 * which is caught only while the activity is resumed. A successful sign-in, or a sign-out from a
 * signed-in state, runs SettingsThread off the UI thread. That thread settles whether paid or free
 * content is used and then returns to the titles list.
 */
package com.fenlarex.android.androidpaper;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

public class SettingsActivity extends ServicesActivity {
    private final String TAG = SettingsActivity.class.getName();

    View mLoggedIn, mLoggedOut;
    EditText mUsername;
    EditText mPassword;
    Button mLogin;
    Button mLogout;
    View mSkipLogin;
    Button mSkip;
    TextView mLoggedInAs;
    ProgressDialog mProgressDialog;

    public static SettingsActivity settingsActivity;
    /**
     * Set in onCreate and never updated afterwards; it chooses the layout panel and decides
     * whether clearing the form needs the sign-out work in SettingsThread.
     */
    boolean mIsSignedIn;
    SettingsFile mSettingsFile;
    ContentManager mContentManager;
    CredentialsManager mCredentialsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsFile = SettingsFile.getInstance(this.getApplicationContext());
        mContentManager = ContentManagerFactory.getContentManager();
        mCredentialsManager = CredentialsManager.getInstance(this);

        // A stored username of "" gives false and the form; any other value gives true and the
        // signed-in panel.
        mIsSignedIn = !mSettingsFile.getUsername().isEmpty();

        ActionBar actionBar = getSupportActionBar();
        // During first launch no Up arrow is shown, so the only ways out are signing in, Skip or
        // Back.
        if (!AndroidPaperApplication.isFirstLaunch(this))
            actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(getString(R.string.menu_settings));
        setupView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so sign-in broadcasts are handled only while this
        // screen is in the foreground.
        registerCredentialsReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (credentialsReceiver != null)
            unregisterReceiver(credentialsReceiver);
        dismissProgressDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Leaving during first launch signs out and continues with free content.
        if (AndroidPaperApplication.isFirstLaunch(this))
            logout();
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the static reference however the activity finishes, whether by Up, a result or
        // the content thread.
        settingsActivity = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass a successful result on to the caller.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void handleLogin() {
        AndroidPaperApplication.hideKeyboard(this);
        // Cleared before the input is checked, so even a rejected attempt ends first-launch mode;
        // later visits then show the Up arrow and hide Skip.
        mSettingsFile.setFirstLaunch(false);

        Credentials manCreds = mContentManager.getCredentials();
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();

        // Both fields empty means signing out: free content is switched on and the stored
        // credentials are cleared.
        if (username.isEmpty() && password.isEmpty()) {
            mSettingsFile.setFreeContent(true);
            mCredentialsManager.clearCredentials();
            // Only a user who was signed in when the screen opened needs the content check;
            // otherwise there is nothing to undo and the screen just closes.
            if (mIsSignedIn) {
                showProgressDialog(R.string.signing_out);
                new SettingsThread().start();
            } else {
                finish();
            }
        } else if (password.isEmpty()) {
            // A username without a password only shows a warning; the screen stays open and
            // nothing else changes.
            Toast.makeText(SettingsActivity.this,
                    getString(R.string.warn_password, this), Toast.LENGTH_SHORT).show();
        } else {
            // Example: signed in as "user1" with the content manager also holding "user1",
            // entering "user1" again just closes. Entering "user2", or having no credentials in
            // the content manager, starts a new sign-in.
            if (!mIsSignedIn || manCreds == null || !manCreds.getUsername().equals(username)) {
                showProgressDialog(R.string.signing_in);
                // The result comes back as a broadcast handled by credentialsReceiver, and the
                // dialog stays up until then.
                mCredentialsManager.attemptLogin(username, password, mSettingsFile.isFreeContent());
            } else {
                finish();
            }

        }
    }

    private void logout() {
        // Emptying both fields makes handleLogin take its sign-out branch.
        mUsername.setText("");
        mPassword.setText("");
        handleLogin();
    }

    private void registerCredentialsReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the ones broadcast for a sign-in result, or neither
        // handler runs.
        intentFilter.addAction("LOGIN_SUCCESS");
        intentFilter.addAction("LOGIN_FAILED");

        registerReceiver(credentialsReceiver, intentFilter);
    }

    private void setupView() {
        setContentView(R.layout.settings);
        // Must follow setContentView, because the injector looks the fields up in the layout just
        // set.
        ButterKnife.inject(this);

        if (mIsSignedIn) {
            mLoggedIn.setVisibility(View.VISIBLE);
            mLoggedOut.setVisibility(View.GONE);
            mSkipLogin.setVisibility(View.GONE);
            mLoggedInAs.setText(mSettingsFile.getUsername());
            mLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    logout();
                }
            });
        } else {
            mLoggedIn.setVisibility(View.GONE);
            mLoggedOut.setVisibility(View.VISIBLE);
            // Skip is offered only on first launch and works as a sign-out, leaving the user on
            // free content.
            if (AndroidPaperApplication.isFirstLaunch(this)) {
                mSkipLogin.setVisibility(View.VISIBLE);
                mSkip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logout();
                    }
                });
            } else {
                mSkipLogin.setVisibility(View.GONE);
            }
            mLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleLogin();
                }
            });
            // The keyboard action on the password field submits just like the button; returning
            // true marks the event as handled.
            mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                    handleLogin();
                    return true;
                }
            });
        }
    }

    //--------- Receivers ---------//

    private BroadcastReceiver credentialsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On success the progress dialog stays open; SettingsThread dismisses it after the
            // content check.
            if (intent.getAction().equals("LOGIN_SUCCESS")) {
                handleLoginSuccess();
            } else if (intent.getAction().equals("LOGIN_FAILED")) {
                // On failure the dialog is closed here, because no thread runs in this case.
                dismissProgressDialog();
                handleLoginFailed();
            }
        }
    };

    //--------- Event Handlers ---------//

    public void handleLoginSuccess() {
        // Starts the content check on a background thread, since it sleeps first and then looks up
        // the latest issue.
        SettingsThread thread = new SettingsThread();
        thread.start();
    }

    public class SettingsThread extends Thread {
        public void run() {
            try {
                // Wait briefly before checking the latest issue; this runs off the
                // UI thread so the progress dialog can show.
                SettingsThread.sleep(1000);
            } catch (InterruptedException ex) {
                // Interruption only shortens the wait.
            } finally {
                // Paid access is tried first: the current credentials are copied with the
                // free-content flag turned off.
                Credentials tempCredentials = getCredentialsWithFreeContent(false);
                mContentManager.setCredentials(tempCredentials);
                mSettingsFile.setFreeContent(false);

                // If paid access finds no latest issue, credentials and the stored flag switch to
                // free content and the lookup is repeated with them.
                if (mContentManager.findPageSpecForLatestIssue(getApplicationContext()) == null) {
                    // No paid issue available, fall back to free content.
                    tempCredentials = getCredentialsWithFreeContent(true);
                    mContentManager.setCredentials(tempCredentials);
                    mSettingsFile.setFreeContent(true);

                    mContentManager.findPageSpecForLatestIssue(getApplicationContext());
                }

                // Reached on both the paid and the free path.
                dismissProgressDialog();
                startActivityFromTop();
                finish();
            }
        }
    }

    public void handleLoginFailed() {
        // Offline gives the offline message; online means the sign-in was refused.
        Toast.makeText(SettingsActivity.this,
                (!Utils.isOnline(this)) ? getString(R.string.you_are_offline) :
                        getString(R.string.paid_access_dialog_unsuccessful), Toast.LENGTH_SHORT).show();

    }

    public void showProgressDialog(int textResource) {
        // Indeterminate, with an empty title; the new dialog replaces the stored reference.
        mProgressDialog = ProgressDialog.show(this,
                "", getString(textResource),
                true);
    }

    public void dismissProgressDialog() {
        // Null until a dialog has been shown, and onPause calls this every time.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    public Credentials getCredentialsWithFreeContent(boolean freeContent) {
        // Keeps the username, password and app identifier of the content manager's current
        // credentials and changes only the free-content flag, so getCredentials must return a
        // value here.
        return new Credentials(mContentManager.getCredentials().getUsername(),
                mContentManager.getCredentials().getPassword(),
                freeContent,
                mContentManager.getCredentials().getAppIdentifier(), this);
    }

    public void startActivityFromTop() {
        // Clears the stored page spec so the titles list opens without a previously chosen page.
        mSettingsFile.setPageSpec(null);
        Intent intent = new Intent(this, TitlesListActivity.class);
        // CLEAR_TOP brings an existing titles list in the task to the front and closes the
        // activities above it, this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The sync service is repopulated only when one is present, before the titles list opens.
        if (mSyncService != null)
            mSyncService.repopulate();

        startActivity(intent);
        finish();
    }
}
