package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.StringTokenizer;

/**
 * Encapsulates an issue as it is stored locally on the filesystem and in this
 * manager
 * 
 */

public class LocalIssue {
	private Issue m_issue;
	private int m_nNumPagesDownloaded;
	private boolean m_bDownloadWasRestricted;
	private int m_nSyncVersion;

	/**
	 * LocalIssue constructor
	 * 
	 * @param issue
	 *            Issue instance
	 * @param numPagesDownloaded
	 *            Number of pages downloaded
	 * @param downloadWasRestricted
	 *            If true, the download only retrieved freely accessible pages
	 *            within the issue. If this is the case, the issue must be fully
	 *            downloaded if full access is granted.
	 * @param syncVersion
	 *            Sync rev
	 */
	public LocalIssue(Issue issue, int numPagesDownloaded,
			boolean downloadWasRestricted, int syncVersion) {
		m_issue = issue;
		m_nNumPagesDownloaded = numPagesDownloaded;
		m_bDownloadWasRestricted = downloadWasRestricted;
		m_nSyncVersion = syncVersion;
	}

	/**
	 * Primary LocalIssue constructor
	 * 
	 * @param issue
	 *            Issue instance to be downloaded
	 */
	public LocalIssue(Issue issue) {
		m_issue = issue;
		m_nNumPagesDownloaded = 0;
		m_bDownloadWasRestricted = false;
		m_nSyncVersion = 0;
	}

	/**
	 * 
	 * @return Issue instance
	 */
	public Issue getIssue() {
		return m_issue;
	}

	/**
	 * 
	 * @return Number of pages downloaded
	 */
	public int getNumPagesDownloaded() {
		return m_nNumPagesDownloaded;
	}

	/**
	 * 
	 * @param nNumPagesDownloaded
	 *            Number of pages downloaded
	 */
	public void setNumPagesDownloaded(int nNumPagesDownloaded) {
		m_nNumPagesDownloaded = nNumPagesDownloaded;
	}

	/**
	 * 
	 * @return If true, the download only retrieved freely accessible pages
	 *         within the issue. If this is the case, the issue must be fully
	 *         downloaded if full access is granted.
	 */
	public boolean isDownloadWasRestricted() {
		return m_bDownloadWasRestricted;
	}

	/**
	 * 
	 * @param bDownloadWasRestricted
	 *            If true, the download only retrieved freely accessible pages
	 *            within the issue. If this is the case, the issue must be fully
	 *            downloaded if full access is granted.
	 */
	public void setDownloadWasRestricted(boolean bDownloadWasRestricted) {
		m_bDownloadWasRestricted = bDownloadWasRestricted;
	}

	
	/**
	 * 
	 * @return Sync rev
	 */
	public int getSyncVersion() {
		return m_nSyncVersion;
	}

	/**
	 * 
	 * @param nSyncVersion
	 *            New sync rev
	 */
	public void setSyncVersion(int nSyncVersion) {
		m_nSyncVersion = nSyncVersion;
	}

	/**
	 * 
	 * @return True once every page of the issue is downloaded
	 */
	public boolean fullySynced() {
		return m_nNumPagesDownloaded == m_issue.getNumPages();
	}

	/**
	 * Accepts a string and returns a parsed LocalIssue instance. The property
	 * values are split by tabs
	 * 
	 * @param svToken
	 *            Persisted string
	 * 
	 * @return Parsed LocalIssue instance
	 */
	public static LocalIssue fromPersistedString(String svToken) {
		StringTokenizer st = StringDecoder.tokenizerForLine(svToken);
		int nVersion = 0;

		// Check and parse version
		if (svToken.startsWith("proto")) {
			st.nextToken(); // Skip token
			nVersion = Integer.parseInt(st.nextToken());
		} else if (svToken
				.startsWith("\tproto")) {
			st.nextToken(); // Skip token
			nVersion = Integer.parseInt(st.nextToken());
		}

		return StringDecoder.localIssueFromStringTokenizer(st, nVersion);
	}

	/**
	 * 
	 * @return String with property values separated by tabs
	 */
	public String toPersistentString() {
		return StringDecoder.stringFromLocalIssue(this);
	}

	/**
	 * Implemented equals for hash comparison
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof LocalIssue) {
			return m_issue.equals(((LocalIssue) o).getIssue());
		} else {
			return false;
		}
	}
	
	/**
	 * Implemented hashCode for hash comparison purposes
	 */
	@Override
	public int hashCode() {
		return m_issue.hashCode();
	}

	/** 
	 * Returns readable string 
	 */
	@Override
	public String toString() {
		return "LocalIssue: " + m_issue + " pages downloaded "	+ m_nNumPagesDownloaded + " restricted " + m_bDownloadWasRestricted;
	}
}
