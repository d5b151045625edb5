/*
 * Runs an Android background service that keeps a set of issues downloaded to local storage. The
 * first start command launches one low-priority worker thread. That thread waits for credentials,
 * registers the installation once, and then loops until shutdown: it merges newly requested issues
 * into mIssuesToSync, drops finished or removed ones, downloads each issue's zip (resuming with a
 * Range header) and unpacks it into the local store, or fetches pages and images one by one when
 * there is no zip. Public methods reached through LocalBinder add and remove issues, sharing the
 * queue lists and flags with the worker, while user choices persist in SharedPreferences. Progress
 * and pause reasons appear in one notification, and dismissing it fires SyncBroadcastReceiver,
 * which restarts the service with a cancel or hide extra.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.fenlarex.android.androidpaper.ServiceOverloadedActivity;
import com.fenlarex.android.gramophone.R;
import com.fenlarex.android.services.ProgressResponseBody;
import com.fenlarex.android.services.ReceiverManager;
import com.fenlarex.android.services.contentmanager.ConnectionConfig;
import com.fenlarex.android.services.contentmanager.ConnectionConfigKey;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SyncIssueListKey;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.Okio;

@SuppressLint("InlinedApi")
public class SyncService extends Service {

	/**
	 * Channel id used both when the channel is created in customNotificationChannel and by every
	 * notification builder; on Android 8 and later a notification posted to a channel that was
	 * never created is not shown, so both uses must match.
	 */
	public final String CHANNEL_ID = "001";

	// ================================== CONSTANTS ===========================================

	private static final long OVERLOAD_WARNING_THROTTLE_THRESHOLD = 60000;
	/**
	 * Every sync notification uses this id, so each notify replaces the previous progress or
	 * paused message, and cancel removes whichever one is showing.
	 */
	public static final int SYNC_STATUS_NOTIFICATION_ID = 0;
	/**
	 * Reasons passed to updateSyncStatus to choose the paused text; a SYNC_PAUSED_WIFI notice is
	 * skipped while a zip is being unpacked.
	 */
	public static final int SYNC_PAUSED_WIFI = 1;
	public static final int SYNC_PAUSED_DISK_SPACE = 2;
	public static final int SYNC_PAUSED_CREDENTIALS = 3;
	public static final int SYNC_PAUSED_LOCAL_STORE_DISABLED = 4;
	/**
	 * Local issues stored with a lower sync version are reset to zero pages in performSync so they
	 * are downloaded again.
	 */
	private static final int CURRENT_SYNC_VERSION = 1;
	/**
	 * Statuses for notifyUserSyncProgress; any value other than downloading or unzipping,
	 * including STATUS_COMPLETE, shows the completion title.
	 */
	private static final int STATUS_DOWNLOADING = 1;
	private static final int STATUS_UNZIPPING = 2;
	private static final int STATUS_COMPLETE = 3;

	private static final String PREFERENCES_FILENAME = "SyncServicePreferences";
	private static final String PREFERENCES_KEY_INSTALLATION_REGISTERED = "installationRegistered";
	/**
	 * Lists are stored as one string, with each encoded issue followed by this marker;
	 * readSyncPreferenceListFromDefaults splits on it, so an encoded issue must not contain it.
	 */
	private static final String PREFERENCES_ISSUE_AND_TITLE_SEPERATOR = "--:--";

	// ================================ FIELDS ================================================

	private ReceiverManager mReceivermanager;

	/**
	 * Written by updateWifiInfo on connectivity broadcasts and in the wait loops, and read by the
	 * worker; false stops network downloads and makes performSync wait in sleepForWifi.
	 */
	private boolean mIsWifiAvailable = false;
	private ContentManager mContentManager;
	private boolean mRetriggered = false;
	/**
	 * Last issue passed to removeIssueSync; when the worker finishes handling that issue it clears
	 * this, cancels the notification and ends the current pass.
	 */
	private Issue m_iRemoveIssue = null;
	/**
	 * Server auto-sync list from the last SyncIssueListKey download; it is null when that download
	 * returned nothing.
	 */
	private List<Issue> m_ltSyncIssues = new LinkedList<Issue>();
	/**
	 * User-chosen issues, loaded from preferences in onCreate and written back on every change.
	 */
	private List<Issue> m_ltLocalSyncPreferences = new LinkedList<Issue>();
	/**
	 * Worker queue for the current pass; an issue is removed only after it downloads successfully.
	 */
	private List<Issue> mIssuesToSync = new LinkedList<Issue>();
	/**
	 * Set by onDestroy or by a system restart; it ends the worker loop, which then calls stopSelf.
	 */
	private boolean mIsShuttingDown = false;
	private Thread mSyncThread = null;
	private static final String SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY = "SyncManagerIssueAutoSyncList";
	private static final String SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY = "SyncManagerLocalPreferenceList";
	private final BroadcastReceiver syncBroadcastReceiver = new SyncBroadcastReceiver();
	/**
	 * Local record the worker is processing right now; removeIssueSync reads it so the issue in
	 * progress keeps its place in the queues, and it is reset to null after every pass.
	 */
	private LocalIssue mSyncingLocalIssue;

	// ============================= BROADCAST RECEIVER =======================================

	public static class SyncBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

            // Turns a notification deletion into a service command: the cancelled action from the
            // progress notification asks to cancel syncing, and any other action, from the paused
            // notification, only hides status notices.
            Intent i = new Intent(context, SyncService.class);

			if ("notification_cancelled".equals(intent.getAction())) {
				i.putExtra("request_cancel", true);
			} else {
				i.putExtra("request_hide", true);
			}

			context.startService(i);
		}

	}

	/**
	 * Re-reads the Wi-Fi state on every connectivity change, so the worker's wait loops and
	 * download checks see current values.
	 */
	BroadcastReceiver m_brConnectivity = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleReachabilityChanged();
		}
	};

	// ================================== BINDER =============================================

	private final IBinder m_ib = new LocalBinder();
	/**
	 * Last percent shown; progress callbacks post a notification only when the value changes, and
	 * it is reset to -1 before each download and unzip so the first value is always posted.
	 */
	private int mLastProgress = -1;
	/**
	 * Set when the user dismisses the progress notification; it suppresses notifications and makes
	 * the worker skip whole passes until the flag is cleared, either after the queue is emptied or
	 * when addToLocalSyncPreferences queues a new issue.
	 */
	private boolean mUserRequestCancel = false;
	/**
	 * Issues requested from outside the worker; the list is synchronized because binder callers
	 * add to it while the worker drains it under the list's own lock.
	 */
	private List<Issue> mIssuesWaiting = Collections.synchronizedList(new LinkedList<Issue>());
	/**
	 * Issues to drop from the next pass; the worker clears this list once the queue has been
	 * filtered.
	 */
	private List<Issue> mIssuesToRemove = new LinkedList<Issue>();
	/**
	 * Makes onStartCommand launch the worker only on the first start command.
	 */
	private boolean mServiceStarted = false;
	/**
	 * True while a downloaded zip is being unpacked, so a Wi-Fi pause notice does not replace the
	 * unzip progress.
	 */
	private boolean mUnzipping = false;
	/**
	 * Set when the user swipes away a paused notice; it blocks further pause notices until the
	 * next progress notification clears it.
	 */
	private boolean mHideStatusNotifications = false;
	/**
	 * Time shown on the notifications; reset when a pass begins with a non-empty queue.
	 */
	private long mStartedWhen = System.currentTimeMillis();
	
	/**
	 * Returned from onBind so in-process clients can call the public methods directly on this
	 * service instance.
	 */
	public class LocalBinder extends Binder {

		public SyncService getSyncService() {
			return SyncService.this;
		}
	}

	// =============================== ANDROID LIFE CYCLE METHODS ==============================

	@Override
	public void onCreate() {
		super.onCreate();
		// The channel must exist before any notification is posted on Android 8 and later.
		customNotificationChannel();

		// Registers for the two notification-deletion actions and for connectivity changes; if
		// ReceiverManager.init returns null, nothing is registered and the Wi-Fi state is
		// refreshed only by the wait loops.
		mReceivermanager = ReceiverManager.init(this);
		if (mReceivermanager != null) {
			IntentFilter iF = new IntentFilter();
			iF.addAction("notification_cancelled");
			iF.addAction("notification_hidden");
			mReceivermanager.registerReceiver(syncBroadcastReceiver, iF);
			IntentFilter iF2 = new IntentFilter();
			iF2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mReceivermanager.registerReceiver(m_brConnectivity, iF2);
		}

		mContentManager = ContentManagerFactory.getContentManager();

		// Initial Wi-Fi state; the connectivity receiver and sleepForWifi keep it current
		// afterwards.
		mIsWifiAvailable = mContentManager.getConnectionManager(this).isOnWiFi();

		m_ltLocalSyncPreferences = readSyncPreferenceListFromDefaults(SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
		m_ltSyncIssues = new LinkedList<Issue>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the worker loop; the interrupt cuts short whatever sleep the worker is in, so it
		// reaches the flag check sooner.
		mIsShuttingDown = true;
		if (mSyncThread != null) {
			mSyncThread.interrupt();
		}
		if (mReceivermanager != null) {
			mReceivermanager.unregisterReceiver(syncBroadcastReceiver);
			mReceivermanager.unregisterReceiver(m_brConnectivity);

		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes whichever progress or paused notice is showing.
		notificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent means the system restarted this sticky service; the shutdown flag set here
		// makes performSync skip its main loop and stop the service.
		if (intent == null) {
			// service restarted by system, initiate completion
			mIsShuttingDown = true;
		} else {
			if (intent.getExtras() != null) {
				// Cancel applies only while the queue is non-empty. It sets the flag, interrupts
				// the worker, and then blocks this call for five seconds; if that wait is itself
				// interrupted, the service stops.
				if (intent.getExtras().getBoolean("request_cancel", false)) {
					if (mIssuesToSync.size() > 0) {
						mUserRequestCancel = true;
						if (mSyncThread != null) {
							mSyncThread.interrupt();
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								stopSelf();
							}
						}
						
					}
				}
				if (intent.getExtras().getBoolean("request_hide", false)) {
					mHideStatusNotifications = true;
				}
			}
		}

		if (!mServiceStarted) {
			mServiceStarted = true;
			beginSync();
		}

		// START_STICKY makes the system recreate the service after it is killed, delivering the
		// null intent handled above.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding clears a pending shutdown, which keeps the worker running only if its loop has
		// not already exited.
		mIsShuttingDown = false;
		return m_ib;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	// ============================= EVENT HANDLERS ============================================

	// === PUBLIC INTERFACE ===

	public synchronized void retriggerSync() {
		// Sets the flag, wakes any thread waiting on this service's monitor, and interrupts the
		// worker so its current sleep ends early.
		mRetriggered = true;
		this.notify();
		mSyncThread.interrupt();
	}

	public void addToLocalSyncPreferences(Issue issue) {
		
		// Saves and broadcasts only when the issue is new to the user's list.
		if (!m_ltLocalSyncPreferences.contains(issue)) {
			m_ltLocalSyncPreferences.add(issue);
			writeSyncPreferenceListToDefaults(m_ltLocalSyncPreferences,
					SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
			broadcastSyncUpdate();
		}
		
		// Queues the issue for the worker unless it is already queued or waiting; a new request
		// also clears a pending user cancel so passes resume.
		if (!mIssuesToSync.contains(issue) && !mIssuesWaiting.contains(issue)) {
			mIssuesWaiting.add(issue);
			mUserRequestCancel = false;
		}
		
		// Drops any pending removal so the next pass keeps this issue.
		if (mIssuesToRemove.contains(issue)){
			mIssuesToRemove.remove(issue);
		}
	}

	/**
	 * Only updates and saves the user's list; the worker queues are handled by removeIssueSync.
	 */
	public void removeFromLocalSyncPreferences(Issue issue) {
		m_ltLocalSyncPreferences.remove(issue);
		writeSyncPreferenceListToDefaults(m_ltLocalSyncPreferences, SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
	}

	public void removeIssueSync(Issue issue) {
		// Acts only on issues in the user's list; issues that come only from the server list are
		// left alone.
		if (m_ltLocalSyncPreferences.contains(issue)) {
			removeFromLocalSyncPreferences(issue);
			
			// the issue being downloaded right now keeps its place in the queues
			LocalIssue syncingLocalIssue = mSyncingLocalIssue;
			// For any issue other than the one being downloaded: mark it for removal from the next
			// pass, unless it is already in the current queue, and take it off the waiting list.
			if (syncingLocalIssue == null || !syncingLocalIssue.getIssue().equals(issue)) {
				if (!mIssuesToSync.contains(issue) && !mIssuesToRemove.contains(issue)){
					mIssuesToRemove.add(issue);
				}
				
				if (mIssuesWaiting.contains(issue)) {
					mIssuesWaiting.remove(issue);
				}
			}
			
			// The worker compares each issue it finishes with this value and ends the pass when
			// they match.
			m_iRemoveIssue = issue;
			LocalIssue li = null;
			try {
				// Unavailable storage is treated as having no local copy to delete.
				li = findLocalIssueFromIssue(issue);
			} catch (NoExternalStorageException e) {
				// nothing to do here
			}
			
			if (li != null) {
				// Deletes the stored local copy of the issue.
				mContentManager.removeLocalIssue(li.getIssue(), this);
			}
			
			broadcastSyncUpdate();
		}
	}

	public boolean isIncludedInLocalSyncPreferences(Issue issue) {
		return m_ltLocalSyncPreferences.contains(issue);
	}

	/**
	 * True for a user-chosen issue whose local copy is missing or incomplete.
	 */
	public boolean isIssueToSync(Issue issue) {
		return m_ltLocalSyncPreferences.contains(issue) && (!isIssueSynced(issue));
	}

	public boolean isIssueSynced(Issue issue) {
		LocalIssue li;
		try {
			li = findLocalIssueFromIssue(issue);
			if (li == null) {
				return false;
			}
		} catch (NoExternalStorageException e) {
			return false;
		}

		// Synced means the downloaded page count equals the issue's page count; a missing local
		// record or unavailable storage counts as not synced.
		return li.getNumPagesDownloaded() == issue.getNumPages();
	}

	// =============================== PRIVATE UTITLITIES ======================================

	private LocalIssue findLocalIssueFromIssue(Issue issue) throws NoExternalStorageException{
		
			
			// Passes false, unlike the worker's calls, which pass true; NoExternalStorageException
			// propagates to the caller.
			return mContentManager.retrieveLocalIssue(issue, false, this);
	}
	
	private List<Issue> getIssuesToSyncList() {
		SynchronousContentDownloader contentDownloader = new SynchronousContentDownloader(mContentManager);
		// Downloads the server list and caches it in m_ltSyncIssues and in preferences so
		// getSyncIssueList can answer off Wi-Fi. The result is the server list followed by the
		// user's list, and an issue on both lists appears twice.
		m_ltSyncIssues = (List<Issue>) contentDownloader.downloadContent(new SyncIssueListKey(), false, this);
		
		List<Issue> issuesToSync = new LinkedList<Issue>();
		// A null download leaves the saved list unchanged and yields only the user's issues.
		if (m_ltSyncIssues != null) {
			writeSyncPreferenceListToDefaults(m_ltSyncIssues, SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY);
			issuesToSync.addAll(m_ltSyncIssues);
		}
		issuesToSync.addAll(m_ltLocalSyncPreferences);
		return issuesToSync;
	}

	public List<Issue> getSyncIssueList() {
		// Off Wi-Fi this answers from the list saved by the last successful download; on Wi-Fi it
		// returns a copy of the in-memory list, or an empty list when none was loaded.
		if (!mIsWifiAvailable) {
			return readSyncPreferenceListFromDefaults(SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY);
		} else {
			if (m_ltSyncIssues != null) {
				return new LinkedList<Issue>(m_ltSyncIssues);
			} else {
				return new LinkedList<Issue>();
			}
		}
	}

	private void handleReachabilityChanged() {

		try {
			// Unavailable storage is ignored here; the Wi-Fi flag has already been updated before
			// the paused notice is attempted.
			updateWifiInfo();
		} catch (NoExternalStorageException e) {
			// nothing to do
		}

	}

	private void beginSync() {

		// Creates and starts the worker only once, at minimum thread priority.
		if (mSyncThread == null) {
			mSyncThread = new Thread(new Runnable() {
				@Override
				public void run() {
					performSync();
				}
			}, "Sync Thread");
			mSyncThread.setPriority(Thread.MIN_PRIORITY);
			mSyncThread.start();
		}
	}

	/*
	 * Queues the issues of the sync list that still need downloading
	 */
	public void repopulate() {
		// Fetches the combined list, deletes empty local records that are not on it, and then
		// filters the list. Survivors are added to mIssuesWaiting for the worker's next pass; if
		// storage becomes unavailable, filtering stops early but every remaining entry is still
		// queued.
		List<Issue> issuesToSync = getIssuesToSyncList();
		removeEmptyLocalIssuesNotOnList(issuesToSync);

		for (Iterator<Issue> iterator = issuesToSync.iterator(); iterator.hasNext();) {
			Issue issue = iterator.next();
			
			try {
				mSyncingLocalIssue = mContentManager.retrieveLocalIssue(issue, true, this);
			} catch (NoExternalStorageException e) {
				break;
			}
			
			// A restricted issue that is already downloaded in full and is still restricted needs
			// nothing more until it gains full access.
			if (mSyncingLocalIssue.getNumPagesDownloaded() == mSyncingLocalIssue.getIssue().getNumPages()
					&& mSyncingLocalIssue.isDownloadWasRestricted() && mSyncingLocalIssue.getIssue().isRestrictedAccess()) {
				iterator.remove();
			}
			
			if (mIssuesToRemove.contains(issue)) {
				
				iterator.remove();
			
			}
		
		}
		
		// Appends the filtered list to the waiting list, which the worker drains at the start of
		// its next pass.
		mIssuesWaiting.addAll(issuesToSync);

	}


    // Method to create NotificationChannel
    // This statement is required in android 8 or later versions
    private void customNotificationChannel() {
        // Notification channels exist only from Android 8; on earlier versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mNotificationChannel = new NotificationChannel(CHANNEL_ID, "Sync Issues", importance);
            mNotificationChannel.enableLights(true);
            mNotificationChannel.setLightColor(Color.GREEN);
            mNotificationChannel.enableVibration(true);
            mNotificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mNotificationChannel);
        }
    }

	/*
	 * Begins the synchronization progress. Iterates through each issue in the
	 * sync list downloading the zip file from the server and placing the
	 * content in the local issue cache.
	 */
	private void performSync() {

		// Blocks until credentials exist and then registers the installation; the order matters
		// because registration reads the credentials.
		sleepForCredentials();
		ensureInstallationRegistered();

		SynchronousContentDownloader contentDownloader = new SynchronousContentDownloader(mContentManager);

		// Off Wi-Fi with nothing downloaded yet, the worker still tries to fetch the server list
		// so that it is saved for getSyncIssueList.
		if (!mIsWifiAvailable) {

			// determine whether or not we have anything in the store
			boolean isEmpty = true;
			for (LocalIssue localIssue : mContentManager.listLocalIssues()) {
				if (localIssue.getNumPagesDownloaded() > 0) {
					isEmpty = false;
					break;
				}
			}
			if (isEmpty) {
				getIssuesToSyncList();
			}
		}

		// A server throttle above one minute marks the service as overloaded, which opens
		// ServiceOverloadedActivity once later on. A null config counts as not overloaded and
		// skips the throttle pause between issues.
		ConnectionConfig connectionConfig = (ConnectionConfig) contentDownloader.downloadContent(
				new ConnectionConfigKey(), false, this);
		boolean isOverloaded = connectionConfig != null ? (connectionConfig.getSyncThrottleMillis() > OVERLOAD_WARNING_THROTTLE_THRESHOLD) : false;

		// Waits for Wi-Fi before the real list is fetched.
		sleepForWifi(false);

		mIssuesToSync = getIssuesToSyncList();
		removeEmptyLocalIssuesNotOnList(mIssuesToSync);
		
		boolean complete = false;

		// Each iteration is one pass over the queue followed by a five second pause; passes are
		// skipped entirely while a user cancel is pending.
		while (!mIsShuttingDown) {

			if (!mUserRequestCancel) {
						
				try {
					broadcastSyncUpdate();
		
					sleepForWifi(false);
		
					// Drains new requests while holding the list's lock, so an add from another
					// thread is neither lost nor taken twice.
					synchronized (mIssuesWaiting) {
						mIssuesToSync.addAll(mIssuesWaiting);
						mIssuesWaiting.clear();
					}
		
					// First filter: resets the page count of issues downloaded as restricted that
					// now have full access, then drops issues that are already complete or marked
					// for removal. Unavailable storage stops the filtering but keeps the remaining
					// entries.
					for (Iterator<Issue> iterator = mIssuesToSync.iterator(); iterator.hasNext();) {
						Issue issue = iterator.next();
						
						try {
							mSyncingLocalIssue = mContentManager.retrieveLocalIssue(issue, true, this);
						} catch (NoExternalStorageException e) {
							break;
						}
		
						/*
						 * Reset the download status
						 */
						if (mSyncingLocalIssue.isDownloadWasRestricted() && !mSyncingLocalIssue.getIssue().isRestrictedAccess()){
							// fully transition locals to full access
							mSyncingLocalIssue.setNumPagesDownloaded(0);
							mSyncingLocalIssue.setDownloadWasRestricted(false);
						
						}
						
						if (mSyncingLocalIssue.getNumPagesDownloaded() == mSyncingLocalIssue.getIssue().getNumPages()) {
							
							// Completed downloads need no sync.
							iterator.remove();
							
						}
						
						if (mIssuesToRemove.contains(issue)) {
							
							iterator.remove();
						
						}
						
					}
	
					// Removal requests have now been applied to this pass and are cleared.
					mIssuesToRemove.clear();
					
					// Number of issues finished in this pass, shown in the progress notices and in
					// the completion notice.
					int issueCnt = 0;
					// Starts true, so only a failure during this pass can suppress the completion
					// notice checked after the loop.
					boolean issueDownloadSucceeded = true;
					Iterator<Issue> iterator = mIssuesToSync.iterator();
					
					// The notification time marks the start of a pass that has work to do.
					if (mIssuesToSync.size() > 0) {
						mStartedWhen = System.currentTimeMillis();
					}
					
					for (; iterator.hasNext();) 
					{
		
						Issue issue = iterator.next();
						
						if (mIssuesToRemove.contains(issue)) {
							iterator.remove();
							continue;
						}
						
						try {
							mSyncingLocalIssue = mContentManager.retrieveLocalIssue(issue, true, this);
						} catch (NoExternalStorageException e) {
							break;
						}
		
						// Blocks while disk space is low or local storage is disabled, showing the
						// matching paused notice each time round.
						sleepForDiskSpace();
						sleepForLocalStorageAvailablity();
						
						// Without a local store nothing can be written, so the pass ends.
						LocalStore localStore = mContentManager.getLocalStore();
						if (localStore == null){
							break;
						}
		
						/*
						 * Reset the download status for all issues that
						 * were downloaded as "restricted"
						 */
						if (mSyncingLocalIssue.isDownloadWasRestricted() && !mSyncingLocalIssue.getIssue().isRestrictedAccess()){
							// fully transition locals to full access
							mSyncingLocalIssue.setNumPagesDownloaded(0);
							mSyncingLocalIssue.setDownloadWasRestricted(false);
						}
		
						/*
						 * Check for migrations and set them up; then update
						 * status
						 */
						int currentVersion = mSyncingLocalIssue.getSyncVersion();
		
						// Migration: an issue below CURRENT_SYNC_VERSION restarts from page zero
						// unless the issue is restricted and was not downloaded as restricted.
						// Examples: version 0 and not restricted is reset; version 0, restricted
						// and flagged restricted is reset; version 0, restricted but not flagged
						// is kept, and its version is not updated.
						if (currentVersion < CURRENT_SYNC_VERSION
								&& (mSyncingLocalIssue.isDownloadWasRestricted() || !mSyncingLocalIssue.getIssue()
										.isRestrictedAccess())) {
							mSyncingLocalIssue.setNumPagesDownloaded(0);
							mSyncingLocalIssue.setSyncVersion(CURRENT_SYNC_VERSION);
							
						}
						
						try {
							// Saves the reset count and version before downloading, so an
							// interrupted download resumes from the stored state.
							mContentManager.updateLocalIssue(mSyncingLocalIssue, this);
						} catch (NoExternalStorageException e1) {
							break;
						}
		
						// A new client for each issue, because the progress interceptor added
						// below is tied to this issue and its starting file size.
						OkHttpClient downloadServiceClient = new OkHttpClient();
						downloadServiceClient.setFollowRedirects(true);
						downloadServiceClient.setFollowSslRedirects(true);
		
						String zipFileUrl = mSyncingLocalIssue.getIssue().getZipFileURL();
						// A zip URL of "." makes the issue go through the page-by-page path
						// instead.
						boolean hasZipFile = !zipFileUrl.equals(".");
		
						final long fileSizeInBytes;
						File completeIssueZip = null;
		
						if (hasZipFile) {
								
								// Resumes a partial zip left by an earlier attempt: its current
								// length becomes the Range start, so 1048576 bytes already saved
								// sends "bytes=1048576-". A file that does not exist has length 0
								// and requests the whole file.
								completeIssueZip = new File(localStore.fullPathForFilename(LocalStore.pathForIssue(mSyncingLocalIssue
										.getIssue())));
								fileSizeInBytes = completeIssueZip.length();
		
								Request request = new Request.Builder().url(zipFileUrl)
										.addHeader("Content-Type", "application/zip")
										.addHeader("Range", "bytes=" + (Long.toString(fileSizeInBytes) + "-")).cacheControl(CacheControl.FORCE_NETWORK).build();
		
								final int finalIssueCnt = issueCnt;
								final ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
									@Override
									public void update(long bytesRead, long contentLength, boolean done) {
										
										// Percent over the whole file, counting bytes already
										// saved: with 400 bytes saved and 100 read of a remaining
										// 600, (100+400)*100/(600+400) = 50.
										int percent = (int) ((bytesRead + fileSizeInBytes) * 100 / (contentLength + fileSizeInBytes));
										if (percent != mLastProgress) {
											notifyUserSyncProgress(mSyncingLocalIssue, STATUS_DOWNLOADING, percent, finalIssueCnt);
											mLastProgress = percent;
										}
									}
								};
		
								// Wraps every network response body so that reads report progress
								// to the listener above.
								downloadServiceClient.networkInterceptors().add(new Interceptor() {
									@Override
									public Response intercept(Chain chain) throws IOException {
										Response originalResponse = chain.proceed(chain.request());
										return originalResponse.newBuilder()
												.body(new ProgressResponseBody(originalResponse.body(), progressListener))
												.build();
									}
								});
		
								Call call = null;
								Response response = null;
								ZipInputStream zipInputStream = null;
								FileOutputStream fileOutputStream = null;
								mLastProgress = -1;
		
								try {
		
									// Losing Wi-Fi is treated as an I/O failure, so the catch
									// block below handles it.
									if (mIsWifiAvailable) {
										call = downloadServiceClient.newCall(request);
										response = call.execute();
									} else {
										throw new IOException();
									}
		
									ResponseBody body = response.body();
		
									long contentLength = body.contentLength();
		
									BufferedSink sink;
									// Appends to the partial file when resuming; otherwise it
									// creates the file fresh.
									if (fileSizeInBytes > 0) {
										sink = Okio.buffer(Okio.appendingSink(completeIssueZip));
									}
		
									else {
										sink = Okio.buffer(Okio.sink(completeIssueZip));
									}
		
									// The whole body is written to disk before unpacking begins.
									sink.writeAll(response.body().source());
									sink.close();
		
									int progress;
									long bytesWritten = 0;
		
									FileInputStream fileInputStream = new FileInputStream(
											localStore.fullPathForFilename(LocalStore.pathForIssue(mSyncingLocalIssue.getIssue())));
		
									// Unpacks from the saved file, not from the network stream.
									zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
		
									ZipEntry zipEntry;
									byte[] buffer = new byte[1024];
									final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
									
									int bytesRead = 0;
									
									mUnzipping = true;
									mLastProgress = -1;
									
									while ((zipEntry = zipInputStream.getNextEntry()) != null) {
									
										final String fileName = zipEntry.getName();
										
										String[] fileNameComps = fileName.split("/");
										// Keeps only the last path segment, so "pages/p1.jpg" is
										// stored as "p1.jpg" under the issue path plus an
										// underscore; directory entries are skipped.
										String shortName = fileNameComps.length > 0 ? fileNameComps[fileNameComps.length - 1] : fileName;
		
										if (zipEntry.isDirectory()) {
											continue;
										}
		
										String keyPrefix = LocalStore.pathForIssue(mSyncingLocalIssue.getIssue()) + "_";
		
										fileOutputStream = new FileOutputStream(localStore.fullPathForFilename(keyPrefix + shortName));
		
										// Copies each entry in 1 KB chunks. Each chunk passes
										// through a LocalStore byte transform before it is
										// written, and the buffer is reset so chunks do not pile
										// up.
										while ((bytesRead = zipInputStream.read(buffer)) != -1) {
										
											bytesWritten += bytesRead;

											byteArrayOutputStream.write(buffer, 0, bytesRead);

											byte[] payloadByteArray = LocalStore
													.obfuscateByteArray(byteArrayOutputStream.toByteArray());

											fileOutputStream.write(payloadByteArray, 0, payloadByteArray.length);

											byteArrayOutputStream.reset();
											
										}
		
										// Unzip progress compares the uncompressed bytes written
										// with the response's content length, so it can pass 100;
										// notifyUserSyncProgress caps it at 100.
										progress = (int) ((100.0f / contentLength) * bytesWritten);
										if (progress != mLastProgress) {
											
											notifyUserSyncProgress(mSyncingLocalIssue, STATUS_UNZIPPING, progress, issueCnt);
											mLastProgress = progress;
										}
		
										fileOutputStream.close();
		
										zipInputStream.closeEntry();
		
									}
		
									zipInputStream.close();
									
									// If the first full-access range does not start at 0 and does
									// not span every page, the issue is flagged as downloaded
									// restricted so a later pass can upgrade it.
									List<Issue.PageRange> pageRanges = mSyncingLocalIssue.getIssue().getFullAccessPageRanges();
									if (pageRanges.size() > 0) {
										Issue.PageRange page = pageRanges.get(0);
										if (page.getLocation() != 0 && page.getLength()!=mSyncingLocalIssue.getIssue().getNumPages()) {
											mSyncingLocalIssue.setDownloadWasRestricted(true);
										}
									}
									// A complete unpack counts every page as downloaded and saves
									// that count.
									mSyncingLocalIssue.setNumPagesDownloaded(mSyncingLocalIssue.getIssue().getNumPages());
									updateLocalIssue(mSyncingLocalIssue, this);
									
									complete = true;
									
									// The zip is deleted only after a complete unpack; after a
									// failure it stays on disk for a ranged resume.
									completeIssueZip.delete();
									mUnzipping = false;
									// Success also requires Wi-Fi to still be up at the end.
									issueDownloadSucceeded = mIsWifiAvailable;
		
								} catch (IOException e) {
									// On I/O failure the open streams are closed. Off Wi-Fi the
									// pass ends; otherwise control moves on to the page loop,
									// which stops at once for zip issues.
									issueDownloadSucceeded = false;
									try {
										if (fileOutputStream != null) fileOutputStream.close();
										if (zipInputStream != null) zipInputStream.close();
									} catch (IOException ioe) {
									}
									if (!mIsWifiAvailable) {
										break;
									}
								} catch (NoExternalStorageException e) {
									issueDownloadSucceeded = false;
									break;
								}
						}
		
						else {
							issueDownloadSucceeded = false;
						}
		
						mUnzipping = false;
						// Page-by-page download resumes one past the stored page count.
						int pageNumber = mSyncingLocalIssue.getNumPagesDownloaded() + 1;
	
						while ((mSyncingLocalIssue.getNumPagesDownloaded() < mSyncingLocalIssue.getIssue().getNumPages()) && !mIsShuttingDown) {

							if (isOverloaded) {
								startActivity(new Intent(this, ServiceOverloadedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
								isOverloaded = false;
							}

							// Refreshes the server config on every tenth page number (10, 20, ...)
							// so the throttle applied after this issue stays current.
							if (pageNumber % 10 == 0) {
								connectionConfig = (ConnectionConfig) contentDownloader.downloadContent(
										new ConnectionConfigKey(), false, this);
							}

							// Zip issues are never fetched page by page; remaining pages leave the
							// issue unsucceeded, so it stays queued for the next pass.
							if (hasZipFile) {
								// the zip download left pages missing
								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID);
								issueDownloadSucceeded = false;
								break;
							}

							try {
								PageSpec pageSpec = null;
	
								if (!mIsWifiAvailable) {
									throw new IOException();
								}
	
								pageSpec = new PageSpec(pageNumber, mSyncingLocalIssue.getIssue());
	
								try {
									// Each page needs its page record, a thumbnail, and, where
									// full access is granted, the full-size image. Anything
									// already stored is skipped, and the first failed download
									// ends this issue's loop.
									if (!localStore.isKeyAvailableLocally(pageSpec)) {
										issueDownloadSucceeded = (null != downloadContent(pageSpec, contentDownloader));
	
										if (!issueDownloadSucceeded) {
											break;
										}
									} else {
										issueDownloadSucceeded = true;
									}
								} catch (NoExternalStorageException e) {
									issueDownloadSucceeded = false;
									break;
								}
	
								ImageSpec bwImageSpec = new ImageSpec(pageSpec, ImageSpec.SIZE_THUMB, 0, 1, "");
	
								if (!localStore.isKeyAvailableLocally(bwImageSpec)) {
	
									issueDownloadSucceeded = (null != downloadContent(bwImageSpec, contentDownloader));
	
									if (!issueDownloadSucceeded) {
										break;
									}
	
								}
	
								// A page without full access gets only the thumbnail and flags the
								// issue as downloaded restricted, which is reset once access
								// widens.
								if (!mSyncingLocalIssue.getIssue().isFullAccessGrantedForPage(pageNumber)) {
									mSyncingLocalIssue.setDownloadWasRestricted(true);
	
								} else {
	
									ImageSpec colorImageSpec = new ImageSpec(pageSpec, ImageSpec.SIZE_FULL, 0, 1, "");
	
									if (!localStore.isKeyAvailableLocally(colorImageSpec)) {
	
										issueDownloadSucceeded = (null != downloadContent(colorImageSpec, contentDownloader));
	
										if (!issueDownloadSucceeded) {
											break;
										}
									}
	
								}
	
								// Saves the page just finished as the count, then advances: after
								// page 3 the count is 3 and the next page is 4. The count is saved
								// after every page so a later pass resumes there.
								mSyncingLocalIssue.setNumPagesDownloaded(pageNumber++);
								updateLocalIssue(mSyncingLocalIssue, this);
								notifyUserSyncProgress(mSyncingLocalIssue, STATUS_DOWNLOADING, -1, issueCnt);
								complete = true;
	
							} catch (IOException e) {
								issueDownloadSucceeded = false;
								if (!mIsWifiAvailable) {
									break;
								}
							} catch (NoExternalStorageException e) {
								break;
							}
	
						}
						
						// Off Wi-Fi the pass ends and the issue stays queued.
						if (mIsWifiAvailable) {	
							
							// A succeeded issue leaves the queue; a failed one stays for the next
							// pass.
							if (issueDownloadSucceeded) {
								issueCnt++;
								iterator.remove();
								broadcastSyncUpdate();
							}
							
							// A cancel that arrived while this issue was processing empties the
							// queue once the issue ends.
							if (mUserRequestCancel) {
								mIssuesToSync.clear();
								mUserRequestCancel = false;
							}
								
							// The issue most recently passed to removeIssueSync ends the pass once
							// it has been handled.
							if (issue.equals(m_iRemoveIssue)) {
								m_iRemoveIssue = null;
								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID);
								break;
							}
		
							// Server-set pause between issues.
							if (connectionConfig != null) {
								sleepNoException(connectionConfig.getSyncThrottleMillis());
							}
								
							if (mIsShuttingDown) {
								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancelAll();
							}
							
						} else {
							break;
						}
					}
		
					// The completion notice appears only when something was downloaded and the
					// last issue handled succeeded.
					if (complete && issueDownloadSucceeded) {
						notifyUserSyncProgress(null, STATUS_COMPLETE, -1, issueCnt);
						complete = false;
					}
					
				} catch (ConcurrentModificationException cme) {
					// A change to the queue made during the pass is treated like a user cancel, so
					// passes stop until a new issue is added.
					mUserRequestCancel = true;
				}
		

			}

			// Pause between passes; an interrupt from retriggerSync, a cancel or onDestroy can cut
			// it short.
			sleepNoException(5000);
			mSyncingLocalIssue = null;

		} // while running

		stopSelf();
	}


	/**
	 * Every saved change is followed by a SYNC_UPDATE broadcast so listeners can refresh.
	 */
	private void updateLocalIssue(LocalIssue localIssue, SyncService syncService) throws NoExternalStorageException {
		mContentManager.updateLocalIssue(localIssue, this);
		broadcastSyncUpdate();
	}

	private void removeEmptyLocalIssuesNotOnList(List<Issue> issueListForServerRemoval) {
		// Deletes local records that have zero pages and whose issue is not on the given list,
		// iterating a copy so that removals cannot disturb the loop.
		List<LocalIssue> localIssues = new LinkedList<LocalIssue>(mContentManager.listLocalIssues());
		for (LocalIssue li : localIssues) {
			if (li.getNumPagesDownloaded() == 0 && !issueListForServerRemoval.contains(li.getIssue())) {
				mContentManager.removeLocalIssue(li.getIssue(), this);
			}
		}

	}
	
	private Object downloadContent(ContentKey key, SynchronousContentDownloader contentDownloader) throws NoExternalStorageException, IOException {
	
		// Waits in 300 ms steps while the connection manager reports busy, then downloads; a null
		// result becomes an IOException, so callers handle it like a network failure.
		while (mContentManager.getConnectionManager(this).isBusy())
		{			
			sleepNoException(300);
		}
			
		Object object = contentDownloader.downloadContent(key, false, this);
		
		if (object == null) throw new IOException();
		
		return object;
	}

	private void updateWifiInfo() throws NoExternalStorageException {
		mIsWifiAvailable = mContentManager.getConnectionManager(this).isOnWiFi();

		// Posting the Wi-Fi pause notice here covers both connectivity broadcasts and the worker's
		// wait loop.
		if (!mIsWifiAvailable) {
			updateSyncStatus(SYNC_PAUSED_WIFI);
		}
	}

	private void sleepForWifi(boolean immediate) {
		// Checks every ten seconds until Wi-Fi returns; the immediate flag only adds an extra
		// pause notice, since updateWifiInfo already posts one while Wi-Fi is off. If storage is
		// unavailable the service is asked to stop, but the loop keeps waiting.
		while (!mIsWifiAvailable) {
			if (immediate) {
				updateSyncStatus(SYNC_PAUSED_WIFI);
			}
			sleepNoException(10000);
			try {
				updateWifiInfo();
			} catch (NoExternalStorageException e) {
				stopSelf();
			}
		}
	}

	private void sleepForCredentials() {
		// Checks every ten seconds, re-posting the credentials pause notice each time.
		while (mContentManager.getCredentials() == null) {
			updateSyncStatus(SYNC_PAUSED_CREDENTIALS);
			sleepNoException(10000);
		}
	}
	
	private void sleepForDiskSpace() {
		while (mContentManager.isDiskSpaceLow()) {
			updateSyncStatus(SYNC_PAUSED_DISK_SPACE);
			sleepNoException(10000);
		}		
	}
	
	private void sleepForLocalStorageAvailablity() {
		while (mContentManager.isLocalStorageDisabled()) {
			updateSyncStatus(SYNC_PAUSED_LOCAL_STORE_DISABLED);
			sleepNoException(10000);
		}		
	}

	private void writeSyncPreferenceListToDefaults(List<Issue> issueList, String key) {

		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

		String issueString = "";
		// Encodes each issue with StringDecoder and appends the separator after every one, so two
		// issues give "A--:--B--:--"; commit writes synchronously.
		for (Issue issue : issueList) {
			issueString += StringDecoder.stringFromIssue(issue) + PREFERENCES_ISSUE_AND_TITLE_SEPERATOR;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, issueString);
		editor.commit();
	}

	private List<Issue> readSyncPreferenceListFromDefaults(String key) {
		List<Issue> listToReturn = new LinkedList<Issue>();
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		String issueString = prefs.getString(key, "");

		// A missing or empty entry yields an empty list.
		if (issueString.equals("")) {
			return new LinkedList<Issue>();
		}

		// String.split drops the trailing empty piece left by the final separator. A piece that
		// starts with "proto" carries a tab-separated protocol number before the title and issue
		// fields; otherwise the protocol is 0.
		for (String stringParts : issueString.split(PREFERENCES_ISSUE_AND_TITLE_SEPERATOR)) {
			StringTokenizer tokenizer = new StringTokenizer(stringParts, "\t");

			int proto = 0;
			if (stringParts.startsWith("proto")) {
				tokenizer.nextToken();
				proto = Integer.parseInt(tokenizer.nextToken());
			}
			listToReturn.add(StringDecoder.issueFromStringTokenizer(tokenizer,
					StringDecoder.titleFromStringTokenizer(tokenizer), proto));

		}

		return listToReturn;
	}

	/**
	 * Interrupts are swallowed, so an interrupted sleep just returns early and callers re-check
	 * their own conditions.
	 */
	private void sleepNoException(long sleepDuration) {
		try {
			Thread.sleep(sleepDuration);
		} catch (InterruptedException e) {
			// Do nothing.
		}

	}

	@SuppressWarnings("deprecation")
    private void notifyUserSyncProgress(LocalIssue localIssue, int synchronizationStatus, int percent, int currentIssue) {
		
		// Posts nothing while a user cancel is pending; otherwise it re-enables the paused notices
		// that a hide request turned off.
		if (mUserRequestCancel) return;
		mHideStatusNotifications = false;
		
		String pendingText = "";
		
		// The title shows the queue and waiting counts, so 3 queued and 1 waiting gives "Syncing 3
		// issues (1 issue pending)".
		if (mIssuesWaiting.size() > 0) {
			pendingText = " (" + mIssuesWaiting.size() + " issue" + (mIssuesWaiting.size() > 1 ? "s": "") + " pending)";
		}
		
		String title = "Syncing " + mIssuesToSync.size() + " issue" + (mIssuesToSync.size() > 1 ? "s":"") + pendingText;		
		String text = "";
		
		// A percent of -1 means it is derived from pages: 12 of 48 pages gives 100/48*12 = 25.
		if (localIssue != null && percent == -1){
			percent = (int) (100.0f / localIssue.getIssue().getNumPages() * localIssue.getNumPagesDownloaded());
		}
		
		if (percent > 100){
			percent = 100;
		}
		
		// Downloading and unzipping need a local issue for their text; the default branch, reached
		// by STATUS_COMPLETE with a null issue, only replaces the title.
		switch (synchronizationStatus) {
			case STATUS_DOWNLOADING:
				text = "Downloading " + localIssue.getIssue().getTitle().getName() + ", " + localIssue.getIssue().getName() + ": " + percent + "%";
				break;
				
			case STATUS_UNZIPPING:
				text = "Unzipping " + localIssue.getIssue().getTitle().getName() + ", " + localIssue.getIssue().getName() + ": " + percent + "%";
				break;
				
			default:
				title = "Issue sync complete.";
				break;
				
		}

		// Creates an Intent for the sync broadcast receiver
		Intent notifyIntent = new Intent(this, syncBroadcastReceiver.getClass());

        // Swiping this notice away sends the cancelled action to SyncBroadcastReceiver, which
        // restarts the service with request_cancel; FLAG_CANCEL_CURRENT replaces an earlier
        // pending intent for the same action.
        notifyIntent.setAction("notification_cancelled");

		// Creates the PendingIntent
		PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(
		this,
		0,/* Initial request code */
		notifyIntent,
		PendingIntent.FLAG_CANCEL_CURRENT);
		
		// build notification
		Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
		        .setSmallIcon(R.drawable.notification_icon)
		        .setContentTitle(title)
		        .setContentText(text)
		        .setProgress(synchronizationStatus == STATUS_COMPLETE ? 0 : 100, percent, false)
		        .setOnlyAlertOnce(false)
		        .setDeleteIntent(notifyPendingIntent)
				.setWhen(mStartedWhen)
		        .build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(SYNC_STATUS_NOTIFICATION_ID, n);


	}

	/**
	 * A bare broadcast with action SYNC_UPDATE and no extras; receivers have to query the service
	 * for its state.
	 */
	private void broadcastSyncUpdate() {
		Intent i = new Intent();
		i.setAction("SYNC_UPDATE");
		sendBroadcast(i);
	}

	@SuppressWarnings("deprecation")
    private void updateSyncStatus(int reason) {
		
		// A paused notice appears only when the queue is non-empty, no unzip is running during a
		// Wi-Fi pause, and the user has neither cancelled nor hidden the notices.
		if (mIssuesToSync == null) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID);
			
			return;
		}
		
		if (mIssuesToSync.size() == 0) return;
		
		if (reason == SYNC_PAUSED_WIFI &&  mUnzipping) return;
		
		if (mUserRequestCancel || mHideStatusNotifications) return;
			
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
		String title = getString(R.string.sync_paused);
		String text = "";
		switch (reason) {
		case SYNC_PAUSED_CREDENTIALS:
			text = getString(R.string.sync_check_user);
			break;
		case SYNC_PAUSED_DISK_SPACE:
			text = getString(R.string.sync_low_disk_space);
			break;
		case SYNC_PAUSED_LOCAL_STORE_DISABLED:
			text = getString(R.string.sync_local_store_disabled);
			break;
		case SYNC_PAUSED_WIFI:
			text = getString(R.string.sync_awaiting_wifi);
			break;
		}

		// Creates an Intent for the sync broadcast receiver
		Intent notifyIntent = new Intent(this, syncBroadcastReceiver.getClass());

		// Swiping this notice away sends the hidden action, which only sets request_hide and
		// leaves syncing running.
		notifyIntent.setAction("notification_hidden");
		
		// Creates the PendingIntent
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
				this,
		0,/* Initial request code */
		notifyIntent,
		PendingIntent.FLAG_CANCEL_CURRENT);

		Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(text)
				.setOnlyAlertOnce(true)
				.setDeleteIntent(deletePendingIntent)
				.setWhen(mStartedWhen)
				.build();

		notificationManager.notify(SYNC_STATUS_NOTIFICATION_ID, n);
	}


	/**
	 * Runs its request only until one succeeds: the preference flag is set only after a successful
	 * response, so a failure is retried the next time a worker starts. The device hash, app
	 * identifier and device class are joined with dots into the request along with the protocol
	 * version.
	 */
	private synchronized void ensureInstallationRegistered() {

		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (!prefs.getBoolean(PREFERENCES_KEY_INSTALLATION_REGISTERED, false)) {

			Credentials credentials = mContentManager.getCredentials();
			String installationRegistrationUrl = System.getProperty("cortado.server", "https://api.publisher.example") + "/cortado?appaction="
					+ "registerInstallation" + "." + credentials.getCurrentDeviceHash() + "."
					+ credentials.getAppIdentifier() + "." + credentials.getCurrentDeviceClass() + "." + "&proto=" + ConnectionManager.PROTOCOL_VERSION;

			Request request = new Request.Builder().url(installationRegistrationUrl).build();
			OkHttpClient client = new OkHttpClient();
			try {

				Call call = client.newCall(request);
				Response resp = call.execute();

				if (resp.isSuccessful()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(PREFERENCES_KEY_INSTALLATION_REGISTERED, true);
					editor.commit();
				}
				// Closes the body to release the connection.
				resp.body().close();

			} catch (IOException e) {
				// Can't really do anything about this.
			}
		}
	}
}
