package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.fenlarex.android.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Test
    public void signInOpensSettingsAndRestoreAsksTheBillingClientWhichFindsNoStore() {
        Application app = AppHost.start();
        SubscriptionActivity subscriptions = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent(app, SubscriptionActivity.class)).setup().get();
        ListView list = subscriptions.findViewById(R.id.subscription_list);

        list.findViewById(R.id.sign_in).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(subscriptions).getNextStartedActivity().getComponent().getClassName());

        int logged = ShadowLog.getLogsForTag("ee").size();
        list.findViewById(R.id.restore_existing).performClick();
        assertFalse(list.findViewById(R.id.restore_existing).isEnabled());
        // the billing client answers the purchases query, with no store to ask: nothing is restored
        assertTrue(ShadowLog.getLogsForTag("ee").stream().skip(logged)
                .anyMatch(l -> l.msg.startsWith("Purchases updated: bailing out")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getHeaderViewsCount(), list.getAdapter().getCount());
    }
}
