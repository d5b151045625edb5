/*
 * Lists purchasable subscriptions under a header with Sign in and Restore buttons. The list starts
 * empty and is filled from the purchase service's SKU details once that service becomes available.
 * Tapping a price launches that purchase through the same service. While resumed, the screen
 * listens for LOGIN_SUCCESS and LOGIN_FAILED broadcasts: success waits a second on a background
 * thread and then returns to the titles list, while failure shows a toast.
 */
package com.fenlarex.android.androidpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.billingclient.api.SkuDetails;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.PurchaseService;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionActivity extends ServicesActivity {

    private SubscriptionAdapter mAdapter;
    /**
     * Set, together with its check, by the thread run that starts the titles list, so a later run
     * skips starting it again.
     */
    private final AtomicBoolean mFinishing = new AtomicBoolean();
    /**
     * Kept as a field so its own click listener can disable it.
     */
    private Button mGPRestore;
    CredentialsManager mCredentialsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Subscriptions");

        mCredentialsManager = CredentialsManager.getInstance(this);

        setContentView(R.layout.subscriptions);
        final ListView itemsList = (ListView) findViewById(R.id.subscription_list);
        // Inflated without a parent, because addHeaderView attaches it to the list.
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.subscription_header, null);

        Button signIn = (Button) header.findViewById(R.id.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        mGPRestore = (Button) header.findViewById(R.id.restore_existing);
        mGPRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the query so that repeated taps do not start more queries.
                mGPRestore.setEnabled(false);
                restoreExisting();
            }
        });

        // The header is added before setAdapter, which older ListView versions require. It does
        // not shift the positions passed to the adapter's getView.
        itemsList.addHeaderView(header);

        // Starts with an empty list that onPurchaseServiceAvailable fills.
        mAdapter = new SubscriptionAdapter(this, R.layout.subscriptions_item, new ArrayList<SkuDetails>());
        itemsList.setAdapter(mAdapter);

    }

    @Override
    protected void onPurchaseServiceAvailable(PurchaseService purchaseService) {
        super.onPurchaseServiceAvailable(purchaseService);
        // Replaces whatever the adapter holds with the service's current SKUs.
        mAdapter.setItems(purchaseService.getSkus());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts are handled only while this screen
        // is resumed.
        registerCredentialsReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (credentialsReceiver != null)
            unregisterReceiver(credentialsReceiver);

    }

    private void restoreExisting() {
        PurchaseService purchaseService = getPurchaseService();
        // The purchase service may not be available yet; in that case the tap only logs a warning.
        if (purchaseService == null) {
            Log.w("ee", "Purchase service is not ready.");
            return;
        }
        purchaseService.queryPurchases();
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

    private void registerCredentialsReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN_SUCCESS");
        intentFilter.addAction("LOGIN_FAILED");

        registerReceiver(credentialsReceiver, intentFilter);

    }

    //--------- Receivers ---------//

    private BroadcastReceiver credentialsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This screen shows no progress dialog, so both outcomes act directly.
            if (intent.getAction().equals("LOGIN_SUCCESS")) {
                handleLoginSuccess();
            } else if (intent.getAction().equals("LOGIN_FAILED")) {
                handleLoginFailed();
            }
        }
    };

    //--------- Event Handlers ---------//

    public class SubscriptionsThread extends Thread {
        public void run() {
            try {
                sleep(1000);
            } catch (InterruptedException ex) {
                // Interruption only shortens the wait.
            } finally {
                // Checked and set at once after the one-second wait; once an earlier run has
                // taken it to start the titles list, later runs do nothing.
                if (mFinishing.compareAndSet(false, true)) {
                    Intent intent = new Intent(getApplicationContext(), TitlesListActivity.class);
                    // NEW_TASK is needed because the intent is started from the application
                    // context; CLEAR_TOP closes any activities above an existing titles list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (mSyncService != null) {
                        mSyncService.repopulate();
                    }
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    public void handleLoginSuccess() {
        SubscriptionsThread thread = new SubscriptionsThread();
        thread.start();
    }

    public void handleLoginFailed() {
        // Offline gives the offline message; online means the sign-in was refused.
        Toast.makeText(SubscriptionActivity.this,
                (!Utils.isOnline(SubscriptionActivity.this)) ? getString(R.string.you_are_offline) :
                        getString(R.string.paid_access_dialog_unsuccessful), Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds one row's views so getView does not look them up again for a recycled row; its
     * injector fills the fields.
     */
    static class SubscriptionViewHolder {

        TextView title;

        TextView description;

        Button price;

        public SubscriptionViewHolder(View view) {
            ButterKnife.inject(this, view);
        }

    }

    private class SubscriptionAdapter extends ArrayAdapter<SkuDetails> {

        /**
         * The same list object handed to ArrayAdapter, so changing it changes what the adapter
         * counts and returns.
         */
        private List<SkuDetails> mItems;

        public SubscriptionAdapter(Context context, int resource, List<SkuDetails> items) {
            super(context, resource, items);
            this.mItems = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            SubscriptionViewHolder holder;

            // New rows are inflated and tagged with a holder; recycled rows reuse their tag.
            if (convertView == null) {
                convertView = SubscriptionActivity.this.getLayoutInflater().inflate(R.layout.subscriptions_item, parent, false);
                holder = new SubscriptionViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SubscriptionViewHolder) convertView.getTag();
                // A recycled row that has no tag gets a fresh holder.
                if (holder == null) {
                    holder = new SubscriptionViewHolder(convertView);
                    convertView.setTag(holder);
                }
            }

            holder.title.setText(mItems.get(position).getTitle());
            holder.description.setText(mItems.get(position).getDescription());
            holder.price.setText(mItems.get(position).getPrice());
            // The listener captures this row's position and reads the item only when it is tapped.
            holder.price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkuDetails skuDetails = mItems.get(position);
                    launchPurchase(skuDetails);
                }
            });

            return convertView;
        }

        private void launchPurchase(SkuDetails item) {
            PurchaseService purchaseService = SubscriptionActivity.this.getPurchaseService();
            if (purchaseService == null) {
                Log.w("ee", "Purchase service is not available");
                return;
            }
            // The activity is passed in so the billing flow can be shown over it.
            purchaseService.launchPurchase(item, SubscriptionActivity.this);
        }

        public void setItems(List<SkuDetails> skus) {
            // Clears the shared list, refills it and redraws. For example, three SKUs replace an
            // empty list and three rows appear below the header.
            mItems.clear();
            mItems.addAll(skus);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int n) {
            // A row's id is simply its position, so ids are reused when the list is replaced.
            return n;
        }

    }
}
