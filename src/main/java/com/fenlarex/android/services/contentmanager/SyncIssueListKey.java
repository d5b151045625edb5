package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.ConnectionManager;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class SyncIssueListKey extends ContentKeyBase
{
	public static final String KEY_INITIAL = "initial";
	public static final String KEY_TITLES = "titles";
	
	public String getURLForSite(Credentials creds, IConnectionManager icm)
	{
		return icm.urlForAction("listSyncIssues.", creds);
	}

	public Object interpretData(byte[] data)
	{
		final String svResponse = StringDecoder.stringFromUTF8Data(data);
		
		List<Issue> listIssues = new LinkedList<Issue>();

		Title title = null;

		StringTokenizer st = StringDecoder.tokenizerForResponse(svResponse);
		
		while (st.hasMoreTokens())
		{
			String line = st.nextToken();

			/* Marks the start of a publication and its issue data. */
			if (line.startsWith("T")) {
				title = null;
				continue;
			}
			
			StringTokenizer stLine = StringDecoder.tokenizerForLine(line);
			if (title == null) {
				/*
				 * If we haven't yet identified a Title, read 
				 * the current line as a Title.
				 */
				title = StringDecoder.titleFromStringTokenizer(stLine);
			} else {
				final Issue issue = 
					StringDecoder.issueFromStringTokenizer(stLine, title, ConnectionManager.PROTOCOL_VERSION); 

				/*
				 * If we have a valid Issue, then read it and 
				 * add it to the list.
				 */
				if (issue != null)
				{
					listIssues.add(issue);
				}
			}
		}
		
		return listIssues;
	}

	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		if (other instanceof SyncIssueListKey)
			return true;

		return false;
	}

	@Override
	public int hashCode()
	{
		return 1;
	}

	public String toString()
	{
		return "SyncIssueListKey";
	}
}
