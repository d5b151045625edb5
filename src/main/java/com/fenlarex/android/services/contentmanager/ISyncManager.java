package com.fenlarex.android.services.contentmanager;

public interface ISyncManager
{
    public static final int SYNC_RUNNING = 0;
    public static final int SYNC_PAUSED_WIFI = 1;
    public static final int SYNC_PAUSED_DISK_SPACE = 2;

    /**
     * @return The current sync status, one of the SYNC_ constants.
     */
    public int getSyncStatus();

    /**
     * @return The issue currently being synced.
     */
    public LocalIssue getCurrentSyncIssue();

    /**
     * @param issue the issue we want to add to the list of issues, listed in preferences to be synced
     */
    public void addToLocalSyncPreferences(Issue issue);

    /**
     * @param issue the issue we want to remove from the list of issues, listed in preferences to be synced
     */
    public void removeFromLocalSyncPreferences(Issue issue);

    /**
     * @param issue the issue we want to query if exists, in the list of issues, listed in preferences to be synced
     */
    public boolean isIncludedInLocalSyncPreferences(Issue issue);

    /**
     * Tells the sync manager to restart the sync process.
     */
    public void retriggerSync();


}
