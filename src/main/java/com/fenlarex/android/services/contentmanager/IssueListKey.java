package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.ConnectionManager;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * ContentKey implementation for fetching the list of Issues
 */
public class IssueListKey extends ContentKeyBase {

	private final Title m_title;

	/**
	 * Constructor for ContentKey to fetch list of Issues for a Title
	 * 
	 * @param title
	 */
	public IssueListKey(Title title) {
		m_title = title;
	}

	/**
	 * Fetch the URL for listing Issues for a Title
	 * 
	 * @param credentials
	 * @param connectionManager
	 * 
	 * @return URL for listing the Issues of the provided Title
	 */
	@Override
	public String getURLForSite(Credentials credentials,
			IConnectionManager connectionManager) {
		return connectionManager.urlForAction("listIssues."
				+ m_title.getSiteId() + ".", credentials);
	}

	/**
	 * Interprets raw data to build a list of Issue objects
	 * 
	 * @param data
	 * 
	 * @return List of Issue instances for the provided Title
	 */
	@Override
	public Object interpretData(byte[] data) {
		List<Issue> issues = new LinkedList<Issue>();
		StringTokenizer st = StringDecoder.tokenizerForResponse(StringDecoder
				.stringFromUTF8Data(data));
		while (st.hasMoreTokens()) {
			StringTokenizer stIssueToken = StringDecoder
					.tokenizerForLine(st.nextToken());
			Issue issue = StringDecoder.issueFromStringTokenizer(
					stIssueToken, m_title, ConnectionManager.PROTOCOL_VERSION);
			issues.add(issue);
		}
		return issues;
	}

	/**
	 * 
	 * @return Title instance associated with the list of Issues
	 */
	public Title getTitle() {
		return m_title;
	}

	/**
	 * Implemented equals for hash comparison
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof IssueListKey) {
			return m_title.equals(((IssueListKey) o).getTitle());
		} else {
			return false;
		}
	}
	
	/**
	 * Implemented hashCode for hash comparisons
	 */
	@Override
	public int hashCode() {
		return this.getTitle().hashCode();
	}

	/**
	 * Returns readable string
	 */
	@Override
	public String toString() {
		return "IssueListKey for " + this.getTitle();
	}
}
