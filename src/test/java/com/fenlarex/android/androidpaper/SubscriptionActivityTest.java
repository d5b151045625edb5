/*
 * Exercises the subscription screen: its sign-in button, the list of products loaded from
 * PlayStore, a purchase flow that ends cancelled, and restoring an existing purchase, which the
 * content server refuses. Outcomes are read from the intents of started activities, the log tag
 * "ee", the requests listed by AppHost.answered() and the username in the settings file. The
 * username must be unchanged after both purchase paths.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.fenlarex.android.AppHost;
import com.fenlarex.android.SettingsFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Test
    public void signInOpensSettings() {
        Application app = AppHost.start();
        SubscriptionActivity subscriptions = AppHost.launch(SubscriptionActivity.class,
                new Intent(app, SubscriptionActivity.class));

        subscriptions.findViewById(R.id.sign_in).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(subscriptions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsThePlayProductsAndATappedPriceEndsUnpaid() {
        Application app = AppHost.start();
        // The purchase service loads the products asynchronously, so the test waits for them
        // before opening the screen; otherwise the list could be built with no product rows.
        assertTrue(AppHost.waitFor(() -> !AppHost.purchaseService().getSkus().isEmpty()));
        String user = SettingsFile.getInstance(app).getUsername();
        SubscriptionActivity subscriptions = AppHost.launch(SubscriptionActivity.class,
                new Intent(app, SubscriptionActivity.class));
        ListView list = subscriptions.findViewById(R.id.subscription_list);
        // Idling the main looper lets the list lay out its rows, so getChildAt can return them.
        shadowOf(Looper.getMainLooper()).idle();

        // Two products plus any header rows; child 0 is taken as the header, so children 1 and 2
        // are the two products checked next.
        assertEquals(list.getHeaderViewsCount() + 2, list.getAdapter().getCount());
        assertEquals("Gramophone Monthly: one month £4.99", row(list.getChildAt(1)));
        assertEquals("Gramophone Monthly: one year £49.99", row(list.getChildAt(2)));

        // Counting the existing entries first lets the check below look only at messages logged
        // after the click.
        int logged = ShadowLog.getLogsForTag("ee").size();
        list.getChildAt(1).findViewById(R.id.price).performClick();
        // the billing flow ends cancelled: no receipt goes to the server and the user is as before
        assertTrue(ShadowLog.getLogsForTag("ee").stream().skip(logged)
                .anyMatch(l -> l.msg.equals("Purchases updated: bailing out with status 1")));
        assertTrue(AppHost.answered().stream().noneMatch(r -> r.contains("verifyGooglePlayReceipt")));
        assertEquals(user, SettingsFile.getInstance(app).getUsername());
    }

    @Test
    public void restoreSendsThePlayPurchaseToTheServerWhichRefusesIt() throws Exception {
        Application app = AppHost.start();
        String user = SettingsFile.getInstance(app).getUsername();
        // Set before the screen opens, so the restore finds this purchased subscription with
        // product id gramophone_monthly and token "tok.en".
        PlayStore.purchase = new Purchase("{\"productId\":\"gramophone_monthly\",\"purchaseToken\":\"tok.en\","
                + "\"purchaseState\":1}", "signature");
        SubscriptionActivity subscriptions = AppHost.launch(SubscriptionActivity.class,
                new Intent(app, SubscriptionActivity.class));

        subscriptions.findViewById(R.id.restore_existing).performClick();
        // The button turns disabled as soon as it is clicked, while the restore request is still
        // under way.
        assertFalse(subscriptions.findViewById(R.id.restore_existing).isEnabled());
        // The server answers 403. The test expects both the product id and the token in the
        // request path, with the token's dot written as "--STOP--".
        assertTrue(AppHost.waitFor(() -> AppHost.answered().stream().anyMatch(r -> r.startsWith(
                "403 GET /cortado?appaction=verifyGooglePlayReceipt.") && r.contains(".gramophone_monthly.tok--STOP--en."))));
        assertEquals(user, SettingsFile.getInstance(app).getUsername());
    }

    /**
     * Joins a row's title and price with one space, the form the expected strings above use.
     */
    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText();
    }
}
