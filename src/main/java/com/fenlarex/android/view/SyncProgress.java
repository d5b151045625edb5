/*
 * Keeps a TextView showing the sync state of one issue. prepare binds the activity, issue and
 * view, registers a receiver for "ISSUE_SYNC_UPDATE" broadcasts and sets a starting label. Each
 * broadcast for the same issue id becomes queued, percentage, complete, syncing or blank text.
 * prepare calls resetReceiver first, so reusing the helper for another issue drops the earlier
 * registration.
 */
package com.fenlarex.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenlarex.android.androidpaper.IssuesListActivity;
import com.fenlarex.android.gramophone.R;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.fenlarex.android.services.contentmanager.impl.SyncService;

public class SyncProgress implements IResettableReceiver
{
	public void prepare(IssuesListActivity activity, Issue issue, TextView textView)
	{
		// This runs while m_activity still holds the previous activity, so the old receiver is
		// unregistered from the context it was registered with.
		resetReceiver();
		
		m_activity = activity;
		m_issue = issue;
		m_textView = textView;
		
		// Create broadcast receiver, which is notified when updates occur
		m_receiver = new BroadcastReceiver()
		{
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
		        // Broadcasts for every issue arrive here; only those whose ISSUE_ID matches this
		        // issue's site id change the label.
		        if (intent.getExtras().getInt("ISSUE_ID") == m_issue.getSiteId())
		        {
		            Log.d(TAG,"Received update");
		            
		            try
					{
						LocalIssue localIssue = m_activity.mContentManager.retrieveLocalIssue(issue, false, m_activity);
			            indicateSyncStatus(localIssue, intent);
					}
					catch (Exception e) {
					}
		        }
		    }
		};
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction("ISSUE_SYNC_UPDATE");
	    // Registered as not exported, so only broadcasts from this app are delivered here.
	    ContextCompat.registerReceiver(
			activity,
			m_receiver, 
			filter,
			ContextCompat.RECEIVER_NOT_EXPORTED
		);
	    
	    // Because this runs after registration, a later broadcast overwrites this starting text.
	    prepareInitialLabel();
	}
	
	private void prepareInitialLabel()
	{
		// The label is cleared first, so each early return below leaves it blank rather than
		// showing text from a previously bound issue.
		m_textView.setText("");
		if (m_activity == null)
			return;
		
		if (m_activity.mContentManager.isLocalStorageDisabled()==true)
			return;

		SyncService syncService = IssuesListActivity.mSyncService;
		if (syncService == null)
			return;
		
		// An issue that is neither chosen in the local sync preferences nor in the current sync
		// list keeps a blank label.
		if (syncService.isIncludedInLocalSyncPreferences(m_issue)==false&&
			syncService.getSyncIssueList().contains(m_issue)==false)
			return;

		String text = m_activity.getString(R.string.sync_progress_queued);
		boolean fullySynced = false;

		try
		{
			LocalIssue localIssue = m_activity.mContentManager.retrieveLocalIssue(m_issue, false, m_activity);
			if ((localIssue != null) && localIssue.fullySynced())
			{
				fullySynced = true;
			}
		}
		catch (NoExternalStorageException e)
		{
		}

		// If storage is unavailable or the issue is not fully synced, the text stays at the queued
		// string.
		if (fullySynced)
		{
			text = m_activity.getString(R.string.sync_progress_complete);
		}

		m_textView.setText(text);
	}

	/**
	 * Set the appropriate label from the given operation status.
	 * 
	 * @param localIssue Representation of the local issue to be synced
	 * @param syncUpdate Broadcast update as to the state of
	 * the sync operation
	 */
	private void indicateSyncStatus(LocalIssue localIssue, Intent syncUpdate)
	{
		String syncUpdateStatus = syncUpdate.getExtras().getString("OPERATION_ID");
		// Operation ids not matched below fall to the final branch and show the syncing text.
		String syncStatus = m_activity.getString(R.string.sync_progress_queued);
		int progressPercentage;

		// Show different status text
		if (syncUpdateStatus.equals("QUEUED"))
		{
			syncStatus = m_activity.getString(R.string.sync_progress_queued);
		}
		else if (syncUpdateStatus.equals("DOWNLOADING"))
		{
			progressPercentage = syncUpdate.getExtras().getInt("PROGRESS");
			// For example, PROGRESS 40 is formatted into the percentage string resource as its
			// argument.
			syncStatus = m_activity.getString(R.string.sync_progress_percentage, progressPercentage);
		}
		else if (syncUpdateStatus.equals("UNZIPPING"))
		{
			progressPercentage = syncUpdate.getExtras().getInt("PROGRESS");
			syncStatus = m_activity.getString(R.string.sync_progress_unzip_percentage, progressPercentage);
		}
		else if (syncUpdateStatus.equals("COMPLETE"))
		{
			syncStatus = m_activity.getString(R.string.sync_progress_complete);
		}
		else if (syncUpdateStatus.equals("UNSYNCED"))
		{
			syncStatus = "";
		}
		
		else
		{
			syncStatus = m_activity.getString(R.string.sync_progress_syncing);
		}

		m_textView.setText(syncStatus);
	}
	
    @Override
	public void resetReceiver() {
		
        // These checks make a call before prepare, or a repeated call, do nothing; clearing
        // m_receiver after unregistering keeps a second call from unregistering again.
        if (m_receiver == null)
            return;
        if (m_activity == null)
        	return;
        
        m_activity.unregisterReceiver(m_receiver);
        m_receiver = null;
	}

	private BroadcastReceiver m_receiver;
	
	private final static String TAG = "SyncProgress";

	public TextView m_textView;
	public Issue m_issue;
	public IssuesListActivity m_activity;
}
