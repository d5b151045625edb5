/*
 * Drives the settings screen through sign-in and sign-out under Robolectric, checking which
 * screens the app opens next and what username ends up in the settings file. Each test starts the
 * app host and clears stored credentials first, so neither test depends on the other's sign-in.
 * signIn fills the two login fields and clicks login. The tests then wait on results that arrive
 * asynchronously, such as the screen finishing or a toast appearing.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application mApp;

    @Before
    public void signedOut() {
        mApp = AppHost.start();
        // Clearing the credentials leaves the stored username empty, which the last assertion of
        // each test relies on.
        CredentialsManager.getInstance(mApp).clearCredentials();
    }

    private SettingsActivity signIn(String username, String password) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.settings_login_username_id)).setText(username);
        ((EditText) settings.findViewById(R.id.settings_login_password_id)).setText(password);
        settings.findViewById(R.id.settings_login_id).performClick();
        return settings;
    }

    @Test
    public void subscriberSignsInToTheIssuesAndSignsOut() {
        SettingsActivity settings = signIn("reader@example.org", "allegro2099");
        // Sign-in completes in the background, so the test polls until the screen finishes instead
        // of checking straight away.
        assertTrue(AppHost.waitFor(settings::isFinishing));
        Intent titles = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(TitlesListActivity.class.getName(), titles.getComponent().getClassName());
        // Creating the titles list with the intent the settings screen started makes it forward to
        // the issues list, the chain a successful sign-in should lead into.
        TitlesListActivity list = Robolectric.buildActivity(TitlesListActivity.class, titles).create().get();
        Intent issues = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(IssuesListActivity.class.getName(), issues.getComponent().getClassName());
        assertEquals("reader@example.org", SettingsFile.getInstance(mApp).getUsername());

        // A fresh settings screen, built while signed in, offers the logout control clicked next.
        SettingsActivity signedIn = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        signedIn.findViewById(R.id.settings_logout).performClick();
        assertTrue(AppHost.waitFor(signedIn::isFinishing));
        assertEquals("", SettingsFile.getInstance(mApp).getUsername());
    }

    @Test
    public void wrongPasswordExpiredSubscriptionAndEmptyPasswordAreRefused() {
        String refused = mApp.getString(R.string.paid_access_dialog_unsuccessful);
        signIn("reader@example.org", "wrong");
        assertTrue(AppHost.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        // Resetting clears the latest toast, so the second wait cannot pass on the first refusal's
        // toast.
        ShadowToast.reset();
        signIn("lapsed@example.org", "adagio2020");
        assertTrue(AppHost.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        // No wait is used here: the empty-password warning must already be showing when the click
        // returns.
        signIn("reader@example.org", "");
        assertEquals(mApp.getString(R.string.warn_password), ShadowToast.getTextOfLatestToast());
        assertEquals("", SettingsFile.getInstance(mApp).getUsername());
    }
}
