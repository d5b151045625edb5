/*
 * Checks that a subscription on hold is announced once the app restarts with the user signed in: a
 * hold dialog appears over the issues list, and its positive button opens the Play subscriptions
 * page. The test signs in, restarts the host, opens the titles list and then the issues list,
 * waits for the dialog, confirms it and waits for the VIEW intent. It clears the credentials at
 * the end so later tests start signed out.
 */
package com.fenlarex.android.services.contentmanager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.IssuesListActivity;
import com.fenlarex.android.androidpaper.R;
import com.fenlarex.android.androidpaper.TitlesListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseServiceTest {

    @Test
    public void subscriptionOnHoldIsShownWithManageOnTheScreenInFront() {
        Application app = AppHost.start();
        CredentialsManager.getInstance(app).clearCredentials();
        CredentialsManager.getInstance(app).attemptLogin("onhold@example.org", "fermata", false);
        // Login runs in the background; the stored username is the sign that it has finished.
        assertTrue(AppHost.waitFor(() -> "onhold@example.org".equals(SettingsFile.getInstance(app).getUsername())));

        AppHost.start(); // the services start again with the user signed in, as on the app's next start
        TitlesListActivity titles = Robolectric.buildActivity(TitlesListActivity.class).create().get();
        // The issues list is opened from the intent the titles list started, the same chain the
        // app follows.
        Robolectric.buildActivity(IssuesListActivity.class, shadowOf(titles).getNextStartedActivity()).setup();
        String hold = app.getString(R.string.subscription_alert_hold);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && hold.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the test looks for the
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent[] manage = new Intent[1];
        // Started activities are read from the application's shadow; the assignment inside the
        // condition keeps the matching intent for the check below.
        assertTrue(AppHost.waitFor(() -> (manage[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(manage[0].getAction())));
        assertEquals("https://play.google.com/store/account/subscriptions", manage[0].getDataString());
        CredentialsManager.getInstance(app).clearCredentials();
    }
}
