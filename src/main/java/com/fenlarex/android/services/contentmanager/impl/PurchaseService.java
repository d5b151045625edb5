/*
 * Connects to Play Billing, loads the subscription products on offer, and checks each purchase
 * with a server before acknowledging it. onCreate builds the billing client, starts the connection
 * and asks the content manager for the subscription status. When billing setup finishes, owned
 * subscriptions are queried and the inventory is requested. The inventory's product ids go into a
 * SKU details query that fills mSkus, and every purchased item goes to authorise. Calls that need
 * billing before it is connected only start the connection and return. A status that needs the
 * user's attention is stored as a pending message and announced by broadcast.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fenlarex.android.Utils;
import com.fenlarex.android.gramophone.R;
import com.fenlarex.android.services.contentmanager.CheckSubscriptionStatusKey;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.InventoryListKey;
import com.fenlarex.android.services.contentmanager.Product;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseService extends Service implements ContentConsumer, PurchasesUpdatedListener {
	/**
	 * Broadcast action sent each time handleSubscriptionStatus leaves a pending message set;
	 * ServicesActivity registers a receiver for it.
	 */
	public static final String KEY_SUBSCRIPTION_STATUS = "SUBSCRIPTION_STATUS";

	private final IBinder m_ib = new LocalBinder();
	private Credentials mCredentials;
	private com.fenlarex.android.services.contentmanager.ContentManager mContentManager;
	private IConnectionManager mConnectionManager;
	private BillingClient mBillingClient;
	/**
	 * True from a finished setup until a disconnect; every billing call checks it first.
	 */
	private boolean mBillingConnected;
	/**
	 * Set while a connection attempt is in flight, so repeated startBilling calls do not open a
	 * second one.
	 */
	private boolean mBillingStarting;
	/**
	 * Replaced as a whole by handleSkuDetails and exposed read-only through getSkus.
	 */
	private List<SkuDetails> mSkus = new ArrayList<>();
	private String mPendingSubscriptionMessage;
	/**
	 * Created in onCreate, which runs on the main thread, so posts run on the main looper; the
	 * OkHttp callbacks use it to show toasts.
	 */
	private Handler mHandlerMain;

	public class LocalBinder extends Binder {
		public PurchaseService getPurchaseService() {
			return PurchaseService.this;
		}
	}

	public List<SkuDetails> getSkus() {
		return Collections.unmodifiableList(mSkus);
	}

	/**
	 * Reading clears the message, so each message is handed out at most once and a second call
	 * returns null.
	 */
	public String retrievePendingSubscriptionMessage() {
		String result = mPendingSubscriptionMessage;
		mPendingSubscriptionMessage = null;
		return result;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return m_ib;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mHandlerMain = new Handler();

		mContentManager = ContentManagerFactory.getContentManager();
		mCredentials = mContentManager.getCredentials();
		mConnectionManager = mContentManager.getConnectionManager(this);

		// The service is the purchases listener, so purchases made through launchPurchase arrive
		// in onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
		startBilling();

		// Runs through the content manager without waiting for billing, so the status check does
		// not depend on the connection.
		checkSubscriptionStatus();
	}

	@Override
	public void onDestroy() {
		mBillingClient.endConnection();

		super.onDestroy();
	}

	private void startBilling() {
		if (mBillingClient == null) {
			return;
		}
		if (mBillingStarting) {
			return;
		}
		mBillingStarting = true;
		// Setup marks the client connected whatever the result code. It then runs the two steps
		// that may have been skipped while disconnected.
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				mBillingConnected = true;
				mBillingStarting = false;
				queryPurchases();
				retrieveInventory();
			}

			@Override
			public void onBillingServiceDisconnected() {
				// After a disconnect, the next call that needs billing starts a new connection.
				mBillingConnected = false;
				mBillingStarting = false;
			}
		});
	}

	/**
	 * Sends the owned subscriptions down the same path as new purchases. Reconnecting therefore
	 * re-authorises purchased items, including any left unacknowledged.
	 */
	public void queryPurchases() {
		if (mBillingClient == null) {
			return;
		}
		if (!mBillingConnected) {
			startBilling();
			return;
		}
		Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
		if (result != null) {
			onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
		}
	}

	/**
	 * Failed requests are ignored, so the SKU list and the pending message keep their old values.
	 */
	@Override
	public void contentUnavailableForKey(ContentKey key, boolean keyHadErrors) {}

	private void retrieveInventory() {
		// This service is passed as the consumer; the answer comes back through handleContent.
		ContentManagerFactory.getContentManager().requestContent(new InventoryListKey(this), this, false, this);
	}

	private void checkSubscriptionStatus() {
		ContentManagerFactory.getContentManager().requestContent(new CheckSubscriptionStatusKey(), this, false, this);
	}

	@Override
	public void handleContent(Object result, ContentKey requestKey) {
		// Dispatches on the key type; results for any other key type are dropped.
		if (requestKey instanceof InventoryListKey) {
			List<String> productIds = new ArrayList<>();
			@SuppressWarnings("unchecked")
			List<Product> inventory = (List<Product>) result;
			for (Product p : inventory) {
				productIds.add(p.getId());
			}
			requestSkuDetails(productIds);

		} else if (requestKey instanceof CheckSubscriptionStatusKey) {
			String status = (String) result;
			handleSubscriptionStatus(status);

		}
	}

	private void handleSubscriptionStatus(String status) {
		Log.d("ee", "Subscription status: " + status);
		// Null and "OK" clear the message, and HOLD, GRACE and PAUSE each pick a string. An
		// unknown status is only logged and keeps any earlier message, which is then broadcast
		// again. For example, "HOLD" stores the hold alert and sends the broadcast.
		if (status == null) {
			mPendingSubscriptionMessage = null;
		} else if (status.equals("OK")) {
			mPendingSubscriptionMessage = null;
		} else if (status.equals("HOLD")) {
			mPendingSubscriptionMessage = getString(R.string.subscription_alert_hold);
		} else if (status.equals("GRACE")) {
			mPendingSubscriptionMessage = getString(R.string.subscription_alert_grace);
		} else if (status.equals("PAUSE")) {
			mPendingSubscriptionMessage = getString(R.string.subscription_alert_pause);
		} else {
			Log.w("ee", "Unexpected subscription status " + status);
		}
		// A broadcast goes out only when a message is waiting, so receivers never see an empty
		// one.
		if (mPendingSubscriptionMessage != null) {
			Intent i = new Intent();
			i.setAction(KEY_SUBSCRIPTION_STATUS);
			getApplicationContext().sendBroadcast(i);
		}
	}

	private void requestSkuDetails(List<String> productIds) {
		// While disconnected, these product ids are not used; retrieveInventory runs again once
		// setup finishes.
		if (!mBillingConnected) {
			startBilling();
			return;
		}
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(productIds).setType(BillingClient.SkuType.SUBS);
		mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// Any other response code leaves the previous SKU list untouched.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					handleSkuDetails(skuDetailsList);
				}
			}
		});
	}

	private void handleSkuDetails(List<SkuDetails> details) {
		// The list is rebuilt from scratch, so products missing from this response disappear.
		mSkus.clear();
		for (SkuDetails d : details) {
			String id = d.getSku();
			// These two products are kept out of the list shown to users.
			if (id.contentEquals("358342") || id.contentEquals("400474")) {
				continue;
			}
			mSkus.add(d);
		}
	}

	public void launchPurchase(SkuDetails product, Activity activity) {
		// While disconnected, no purchase flow opens and the caller has to try again after setup.
		// A completed flow reports to onPurchasesUpdated.
		if (!mBillingConnected) {
			startBilling();
			return;
		}
		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(product).build();
		mBillingClient.launchBillingFlow(activity, flowParams);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Only an OK result with a non-null list goes on. Purchases not yet in the PURCHASED
		// state, such as pending ones, are skipped.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.w("ee", "Purchases updated: bailing out with status " + billingResult.getResponseCode());
			return;
		}
		if (purchases == null) {
			Log.w("ee", "Purchases list is null");
			return;
		}
		for (Purchase p : purchases) {
			if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				Log.w("ee", "Purchases state is " + p.getPurchaseState() + ", skipping.");
				continue;
			}
			authorise(p);
		}
	}

	private void authorise(final Purchase p) {
		// Only the first SKU of the purchase is sent for verification.
		String sku = p.getSkus().get(0);
		// The appaction value joins its fields with dots, and & separates query parameters. The
		// token's own dots and ampersands are therefore swapped for markers. For example, "a.b&c"
		// becomes "a--STOP--b--AMPERSAND--c".
		String purchaseToken = p.getPurchaseToken().replace(".", "--STOP--").replace("&", "--AMPERSAND--");

		OkHttpClient client = new OkHttpClient();
		// The host comes from the cortado.server system property, or the built-in default if that
		// is unset. appaction carries verifyGooglePlayReceipt, device hash, "android", SKU and
		// token joined by dots, followed by the free, app and device parameters.
		Request request = new Request.Builder()
		  .url(
			System.getProperty("cortado.server", "https://api.fenlarex.com") + "/cortado?" +
			  "appaction=verifyGooglePlayReceipt." +
			  mCredentials.getCurrentDeviceHash() + "." +
			  "android." +
			  sku + "." +
			  purchaseToken +
			  ".&free=on" +
			  "&app=" + mConnectionManager.encodeParameter(mCredentials.getAppIdentifier(), false) +
			  "&device=" + mCredentials.getCurrentDeviceHash()
		).build();
		// Runs asynchronously; both callbacks run off the main thread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request req, IOException e) {
				String errorMessage;
				// Offline users get the offline message, and any other failure gets the generic
				// unsuccessful one.
				if (!Utils.isOnline(getApplicationContext())) {
					errorMessage = getString(R.string.you_are_offline);
				} else {
					errorMessage = getString(R.string.paid_access_dialog_unsuccessful);
				}
				final String finalWarning = errorMessage;
				// A Toast must be shown from a looper thread, so it is posted to the main handler.
				mHandlerMain.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), finalWarning, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				String responseString = response.body().string();
				// The reply is split into lines on LF or CRLF. Success needs "OK" on the first
				// line and a username on the second. For example, "OK\nuser42" logs in as user42.
				// Any other reply is dropped silently and the purchase stays unacknowledged.
				String[] responseStrings = responseString.split("\\r?\\n");
				if ((responseStrings.length > 1) && responseStrings[0].contentEquals("OK")) {
					String username = responseStrings[1];
					CredentialsManager credentialsManager = CredentialsManager.getInstance(PurchaseService.this);
					// Stored credentials are cleared first, then a login is tried with the
					// returned username and an empty password.
					credentialsManager.clearCredentials();
					credentialsManager.attemptLogin(username, "", false);
					// Acknowledgement happens only after the server accepted the purchase.
					acknowledgePurchase(p);
				}
			}
		});
	}

	private void acknowledgePurchase(Purchase purchase) {
		if (purchase.isAcknowledged()) {
			Log.d("ee", "Purchase has already been acknowledged");
			return;
		}
		// While disconnected, nothing is acknowledged here. Once setup finishes, queryPurchases
		// runs the purchase through authorise again.
		if (!mBillingConnected) {
			startBilling();
			return;
		}
		AcknowledgePurchaseParams acknowledgePurchaseParams =
		  AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchase.getPurchaseToken())
			.build();
		// The result is only logged, whatever its response code.
		mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				Log.d("ee", "Purchase acknowledged");
			}
		});
	}
}
