package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fenlarex.android.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherHandsOnToTheIssuesOfTheMagazine() {
        AppHost.start();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent titles = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(TitlesListActivity.class.getName(), titles.getComponent().getClassName());

        TitlesListActivity list = Robolectric.buildActivity(TitlesListActivity.class, titles).create().get();
        Intent issues = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(IssuesListActivity.class.getName(), issues.getComponent().getClassName());
    }
}
