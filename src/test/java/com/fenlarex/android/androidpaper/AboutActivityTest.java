/*
 * Checks the about screen against the credentials the content manager holds after sign-in. The
 * registration line must show the signed-in user and the version line the app version, and the
 * feedback button must start a chooser wrapping an ACTION_SEND email to the support address.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheUserAndVersionAndOffersFeedbackByEmail() {
        Application app = AppHost.start();
        // Signed in, as the content manager holds it after sign-in.
        ContentManagerFactory.getContentManager().setCredentials(
                new Credentials("reader@example.org", "allegro2099", true, "gramophone", app));
        // The credentials are set first, so they are already in place while setup runs the
        // activity from create through resume.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Registered to: reader@example.org",
                ((TextView) about.findViewById(R.id.textview_registration)).getText().toString());
        assertEquals("Version 3.7.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.feedback_button).performClick();
        // The started intent is the chooser itself, and the email intent is nested inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@magazines.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
