/*
 * Base activity that links screens to the sync and purchase services. onCreate starts SyncService
 * so it runs apart from binding. onStart binds both services, onResume and onPause register and
 * unregister the subscription receiver, and onDestroy unbinds. A pending subscription message
 * reaches the user in one of two ways: right after the purchase service connects, through
 * onPurchaseServiceAvailable, or later through the broadcast. Both paths call
 * retrievePendingSubscriptionMessage, which clears the message, so it is shown once. The sync
 * dialogs act on the shared static sync service.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.fenlarex.android.androidpaper.BaseActivity;
import com.fenlarex.android.db.R;
import com.fenlarex.android.services.contentmanager.Issue;

/**
 * Facilitates interaction between the activity and service layers in the app.
 *
 */
public class ServicesActivity extends BaseActivity {

    /**
     * Broadcast notification for updated sync service
     */
    public static final String KEY_SYNC_UPDATE = "SYNC_UPDATE";


    /**
     * Set while the purchase service is bound and null before connection or after a disconnect;
     * callers must check it.
     */
    private PurchaseService mPurchaseService = null;

    /**
     * Sync service
     */
    public static SyncService mSyncService;


    /**
     * Sync service connection
     */
    private ServiceConnection mSyncServiceConnection = new ServiceConnection() {

        // mSyncService is static and shared by every instance of this activity; a disconnect
        // clears it for all of them.
        public void onServiceDisconnected(final ComponentName name) {
            mSyncService = null;
        }

        public void onServiceConnected(final ComponentName name, final IBinder boundService) {
            // Only the first connection stores the service; later binds keep the existing
            // reference.
            if (mSyncService == null) {
                mSyncService = ((SyncService.LocalBinder) boundService).getSyncService();
            }
        }
    };


    /**
     * Purchase service connection
     */
    private ServiceConnection mPurchaseServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(final ComponentName name) {
            mPurchaseService = null;
        }

        public void onServiceConnected(final ComponentName name, final IBinder boundService) {
            // Checked straight after binding, so a message set before this activity was bound is
            // still shown.
            mPurchaseService = ((PurchaseService.LocalBinder) boundService).getPurchaseService();
            onPurchaseServiceAvailable(mPurchaseService);
        }
    };

    private BroadcastReceiver subscriptionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The filter registers only this action; the check rejects anything else that gets
            // delivered.
            if (!intent.getAction().equals(PurchaseService.KEY_SUBSCRIPTION_STATUS)) {
                return;
            }
            // Before binding, the message stays pending in the service and
            // onPurchaseServiceAvailable shows it once the connection is made.
            if (mPurchaseService == null) {
                return;
            }
           String message = mPurchaseService.retrievePendingSubscriptionMessage();
            if (message == null) {
                return;
            }
            showSubscriptionStatusMessage(message);
        }
    };


    /**
     * View creation call.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A started service keeps running until it is stopped, even after every activity unbinds.
        this.startService(new Intent(this, SyncService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.bindService(new Intent(this, SyncService.class), mSyncServiceConnection, Context.BIND_AUTO_CREATE);
        // BIND_AUTO_CREATE creates PurchaseService if it is not running; its onCreate starts
        // billing and the status check.
        this.bindService(new Intent(this, PurchaseService.class), mPurchaseServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so dialogs are shown only while the
        // activity is in the foreground.
        registerSubscriptionStatusReceiver();
    }

    /**
     * Unregisters the subscription status receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (subscriptionStatusReceiver != null) {
            unregisterReceiver(subscriptionStatusReceiver);
        }
    }


    /**
     * View destruction call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException for a connection that is not bound, and
        // this catch ignores it. If the sync unbind throws, the purchase unbind is not reached.
        try {
            this.unbindService(mSyncServiceConnection);
            this.unbindService(mPurchaseServiceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Hook that subclasses can override to use the service once it is bound; the default shows any
     * waiting subscription message.
     */
    protected void onPurchaseServiceAvailable(PurchaseService service) {
        String message = service.retrievePendingSubscriptionMessage();
        if (message != null) {
            showSubscriptionStatusMessage(message);
        }
    }

    /**
     * Returns null until the purchase service connection has been made.
     */
    protected PurchaseService getPurchaseService() {
        return mPurchaseService;
    }

    /**
     * Registers the receiver that is told when the subscription status has changed,
     * so that the status dialog can be shown.
     */
    private void registerSubscriptionStatusReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(PurchaseService.KEY_SUBSCRIPTION_STATUS);
        this.registerReceiver(this.subscriptionStatusReceiver, filter);
    }

    /**
     * Add requested publication to the local sync list
     *
     * @param issue the issue to add
     */
    private void addIssueToSyncList(final Issue issue) {
        // Uses the static sync service, so it relies on the sync connection having been made.
        mSyncService.addToLocalSyncPreferences(issue);
    }

    /**
     * Remove requested publication from the local sync list
     *
     * @param issue the issue to remove
     */
    private void removeIssueFromSyncList(final Issue issue) {
        mSyncService.removeIssueSync(issue);
    }

    /**
     * Shows a dialog for syncing an issue.
     *
     * @param issue the issue to sync
     */
    public void showSyncDialogForIssue(final Issue issue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Confirm adds the issue to the local sync list; the negative button only closes the
        // dialog.
        builder.setMessage(com.fenlarex.android.gramophone.R.string.manual_sync).setCancelable(true)
          .setPositiveButton(com.fenlarex.android.gramophone.R.string.confirm, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int which) {
                  addIssueToSyncList(issue);
              }
          }).setNegativeButton(com.fenlarex.android.gramophone.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        }).setTitle(issue.getName()).setIcon(com.fenlarex.android.db.R.drawable.icon);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a dialog for removing an issue from the local sync.
     *
     * @param issue the issue to remove from sync
     */
    public void showDeleteSyncDialogForIssue(final Issue issue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Confirm removes the issue from the local sync list.
        builder.setMessage(com.fenlarex.android.gramophone.R.string.remove_issue).setCancelable(true)
          .setPositiveButton(com.fenlarex.android.gramophone.R.string.confirm, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int which) {
                  removeIssueFromSyncList(issue);
              }
          }).setNegativeButton(com.fenlarex.android.gramophone.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        }).setTitle(issue.getName()).setIcon(com.fenlarex.android.db.R.drawable.icon);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a dialog for re-syncing the latest issue: it is removed from the sync list
     * and added again after a short delay.
     *
     * @param issue the issue to re-sync
     */
    public void showResyncDialogForLatestIssue(final Issue issue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(com.fenlarex.android.gramophone.R.string.manual_resync).setCancelable(true)
          .setPositiveButton(com.fenlarex.android.gramophone.R.string.confirm, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int which) {
                  // The issue is removed at once and added back 5000 ms later. The Handler is
                  // created in the click callback on the main thread, so the re-add runs there.
                  removeIssueFromSyncList(issue);

                  final Handler handler = new Handler();
                  handler.postDelayed(new Runnable() {
                      public void run() {
                          addIssueToSyncList(issue);
                      }
                  }, 5000);
              }
          }).setNegativeButton(com.fenlarex.android.gramophone.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        }).setTitle(issue.getName()).setIcon(com.fenlarex.android.db.R.drawable.icon);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showSubscriptionStatusMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Manage opens the Play Store subscriptions page, and Cancel only closes the dialog.
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(com.fenlarex.android.gramophone.R.string.manage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showGooglePlaySubscriptions();
                    }
                }).setNegativeButton(com.fenlarex.android.gramophone.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                }).setTitle("Subscription").setIcon(R.drawable.icon);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showGooglePlaySubscriptions() {
        try {
            // Opens the subscriptions page through any app that can view the link; if none exists,
            // the stack trace is printed and nothing is shown.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions")));
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }
}
