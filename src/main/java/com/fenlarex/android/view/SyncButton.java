package com.fenlarex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fenlarex.android.androidpaper.IssuesListActivity;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.impl.SyncService;

/**
 * The sync button of an issue row. A tap offers to sync the issue for offline reading, to remove
 * it when the user synced it, or to sync it again when it is a latest issue the sync service syncs
 * by itself; the button is checked while the issue is synced.
 */
public class SyncButton extends ImageView
{
	private static final int[] STATE_CHECKED = {android.R.attr.state_checked};

	private IssuesListActivity m_activity;
	private Issue m_issue;

	public SyncButton(Context context)
	{
		super(context);
	}

	public SyncButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void prepare(IssuesListActivity activity, Issue issue)
	{
		m_activity = activity;
		m_issue = issue;

		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SyncService syncService = IssuesListActivity.mSyncService;
				if (syncService == null)
					return;

				// The sync service's own list holds the latest issues it syncs by itself, which
				// removeIssueSync leaves alone: those are offered a fresh sync instead.
				if (syncService.getSyncIssueList().contains(m_issue))
				{
					m_activity.showResyncDialogForLatestIssue(m_issue);
				}
				else if (syncService.isIncludedInLocalSyncPreferences(m_issue))
				{
					m_activity.showDeleteSyncDialogForIssue(m_issue);
				}
				else
				{
					m_activity.showSyncDialogForIssue(m_issue);
				}
			}
		});
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isSynced())
		{
			mergeDrawableStates(drawableState, STATE_CHECKED);
		}
		return drawableState;
	}

	/**
	 * Synced means in the user's sync list or the sync service's own, as the row's progress label
	 * counts it.
	 */
	private boolean isSynced()
	{
		SyncService syncService = IssuesListActivity.mSyncService;
		if (syncService == null || m_issue == null)
			return false;

		return syncService.isIncludedInLocalSyncPreferences(m_issue)
				|| syncService.getSyncIssueList().contains(m_issue);
	}
}
