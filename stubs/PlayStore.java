// PlayStore: a stand-in for Google Play's billing (the Play Store cannot be reached here), for running
// and testing the app under Robolectric. It takes the place of the BillingClient that
// BillingClient.Builder.build() returns (ShadowBuilder, registered in src/test/resources/robolectric.properties).
// It answers product details from stubs/playstore.tsv and answers unpaid: a billing flow ends cancelled
// and no purchase is held. Only the tests may set `purchase` to have it answer paid.
package stubs;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PlayStore extends BillingClient {
    /** The user's purchase, for the tests alone to set; null (unpaid) otherwise. */
    public static Purchase purchase;

    private final PurchasesUpdatedListener listener;

    PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<Purchase> purchases() {
        List<Purchase> list = new ArrayList<>();
        if (purchase != null) list.add(purchase);
        return list;
    }

    @Override
    public void startConnection(BillingClientStateListener l) {
        // Calls back at once on the calling thread with OK, where the library first connects to
        // the Play service and answers later.
        l.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void endConnection() {
    }

    /**
     * Always true, even after endConnection, which in the library makes the client no longer
     * ready.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature answers FEATURE_NOT_SUPPORTED, whereas the library answers according to
        // the feature asked for.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** Details of the asked-for products that stubs/playstore.tsv holds. */
    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "playstore.tsv"))) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && !line.isBlank() && params.getSkusList().contains(f[0])) {
                    found.add(new SkuDetails(new JSONObject().put("productId", f[0]).put("type", params.getSkuType())
                            .put("title", f[1]).put("description", f[2]).put("price", f[3])
                            .put("subscriptionPeriod", f[4]).toString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        l.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /** Unpaid, the user cancels; paid, the flow ends with the purchase. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (purchase == null) {
            // The listener hears the outcome before this method returns, whereas the library
            // reports it later, once the user leaves the flow.
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases());
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The skuType is ignored, so the held purchase comes back for any type.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases());
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases());
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        // Answers OK whatever purchase the params name.
        l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        throw new UnsupportedOperationException("not stood in");
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException("not stood in");
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
            PriceChangeConfirmationListener l) {
        throw new UnsupportedOperationException("not stood in");
    }

    /** Builds the stand-in in place of the client that talks to the Play Store. */
    @Implements(BillingClient.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private BillingClient.Builder real;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener l) {
            listener = l;
            return real;
        }

        @Implementation
        protected BillingClient build() {
            return new PlayStore(listener);
        }
    }
}
