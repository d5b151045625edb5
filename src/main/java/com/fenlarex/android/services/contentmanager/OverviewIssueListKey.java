package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.ConnectionManager;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Encapsulates request for a list of catalog overview Issues
 * 
 * 
 */
public class OverviewIssueListKey extends ContentKeyBase {

	public static final String KEY_TITLES = "titles";
	public static final String KEY_INITIAL = "initial";
	public static final int OVERVIEW_ISSUE_COUNT_PER_TITLE = 3;

	/**
	 * Builds URL from issue count per title, e.g. 3
	 */
	@Override
	public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
		StringBuilder sb = new StringBuilder();
		sb.append("listOverviewIssues.");
		sb.append(OVERVIEW_ISSUE_COUNT_PER_TITLE);
		return connectionManager.urlForAction(sb.toString(), credentials);
	}

	/**
	 * Builds the Issues of each title by iterating through the response lines
	 * 
	 * @return Map of Title to its List of Issues
	 */
	@Override
	public Object interpretData(byte[] data) {
		String result = StringDecoder.stringFromUTF8Data(data);
		Map<Title, List<Issue>> map = new HashMap<Title, List<Issue>>();
		StringTokenizer stLines = StringDecoder.tokenizerForResponse(result);

		while (stLines.hasMoreTokens()) {
			String svLine = stLines.nextToken();
			if (svLine.startsWith("T")) {
				continue;
			} else {
				StringTokenizer st = StringDecoder.tokenizerForLine(svLine);
				Title title = StringDecoder.titleFromStringTokenizer(st);

				// Collect the issues belonging to this title
				List<Issue> issueList = new ArrayList<Issue>();

				// Interpret the issues up until we find a title token
				while (stLines.hasMoreTokens()) {
					String svIssueLine = stLines.nextToken();
					if (svIssueLine.startsWith("T")) {
						break;
					} else {
						StringTokenizer stIssueToken = StringDecoder.tokenizerForLine(svIssueLine);
						Issue issue = StringDecoder.issueFromStringTokenizer(
								stIssueToken, title, ConnectionManager.PROTOCOL_VERSION);
						issueList.add(issue);
					}
				}
				map.put(title, issueList);
			}
		}
		return map;
	}

	/**
	 * Rough hashcode for OverviewIssue
	 */
	@Override
	public int hashCode() {
		return 1;
	}
	
	/**
	 * Implemented equals for hash comparison
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof OverviewIssueListKey;
	}

	/**
	 * 
	 * @return Class simple name
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
