/*
 * Starts the app host, launches the splash screen and checks that following its hand-off lands on
 * the issues list.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;

import com.fenlarex.android.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherHandsOnToTheIssuesOfTheMagazine() throws Exception {
        AppHost.start();
        SplashScreenActivity splash = AppHost.launch(SplashScreenActivity.class, null);
        assertEquals(IssuesListActivity.class, AppHost.follow(splash).getClass());
    }
}
