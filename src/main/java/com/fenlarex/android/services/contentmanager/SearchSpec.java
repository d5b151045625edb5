/*
 * Describes one search for a term, optionally narrowed to a title and an issue, plus an optional
 * date range. getURLForSite joins fixed and variable segments into a dot-separated action, and
 * interpretData turns each response line into a SearchResult. The date range affects only the
 * request: equality and hashing ignore it, so two specs that differ only in dates count as the
 * same key.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.ConnectionManager;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class SearchSpec extends ContentKeyBase
{
	/**
	 * Each instance has its own formatter, and setDateTo and setDateFrom use it to turn a Date
	 * into eight digits.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private final String mTerm;
	private final Title mTitle;
	private final Issue mIssue;
	/**
	 * The value stays "0" until a setter runs, and that "0" is sent as the date segment.
	 */
	private String mDateFrom;
	private String mDateTo;
	
	public SearchSpec(String svTerm, Title title, Issue issue)
	{
		this.mTerm = svTerm;
		this.mTitle = title;
		this.mIssue = issue;

		// Initialise date fields to 0
		this.mDateFrom = "0";
		this.mDateTo = "0";
	}

	// Checks whether two objects are equivalent. ie if they are equal or if they are both null
	private boolean objectsAreEquivalent(Object obj1, Object obj2)
	{
		// Treats two nulls as equal, so a search with no title or issue still matches another
		// search with none.
		boolean result = false;

		if(obj1 == null && obj2 == null)
		{
			// both null
			result = true;
		}
		else if(obj1 == null || obj2 == null)
		{
			// if at most one is null, return false
			result = false;
		}
		else 
		{
			// neither are null, compare them
			result = obj1.equals(obj2);
		}

		return result;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		if (other instanceof SearchSpec)
		{
			SearchSpec otherSearchSpec = (SearchSpec) other;

			// mTerm must be non-null on this side, while the title and issue may be null on either
			// side.
			if(this.mTerm.equals(otherSearchSpec.getSearchTerm()) &&
					objectsAreEquivalent(this.mTitle, otherSearchSpec.getTitle()) &&
					objectsAreEquivalent(this.mIssue, otherSearchSpec.getIssue()))
			{
				return true;
			}
			
			return false;
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		final int nPrime = 13;
		int nResult = nPrime;

		nResult += this.mTerm.hashCode();

		// A null title or issue adds 0, which fits equals treating two nulls as equivalent.
		nResult = nResult * nPrime + (this.mTitle != null ? this.mTitle.hashCode() : 0);
		nResult = nResult * nPrime + (this.mIssue != null ? this.mIssue.hashCode() : 0);

		return nResult;
	}

	@Override
	public String toString()
	{
		return "SearchKey for " + "\"" + getSearchTerm() + "\"" 
				+ " title " + getTitle() + " issue " + getIssue();
	}

	@Override
	public String getURLForSite(Credentials creds, IConnectionManager icm)
	{
		String encodedSearchTerm = icm.encodeParameter(mTerm, true);

		// A missing title or issue becomes site id 0 in the action.
		String title = "search." + (mTitle != null ? mTitle.getSiteId() : 0) + ".";
		String issue = (mIssue != null ? mIssue.getSiteId() : 0) + ".";
		String articleSearch = 1 + ".";
		String startPage = 0 + ".";
		String pagesPerBlock = 50 + ".";
		String searchSize = 180 + ".";
		String searchTerm = encodedSearchTerm + ".";

		// dateTo goes before dateFrom, and the segment order must match what the server expects.
		String dateTo = this.mDateTo + ".";
		String dateFrom = this.mDateFrom + ".";

		// For title 5, no issue and encoded term E, this gives
		// "search.5.0.1.0.50.180.E.<to>.<from>.".
		String action = title + issue + articleSearch + startPage + pagesPerBlock +
				searchSize + searchTerm + dateTo + dateFrom;

		return icm.urlForAction(action, creds);
	}

	public Object interpretData(byte[] data)
	{
		List<SearchResult> listSearchResults = new LinkedList<SearchResult>();

		StringTokenizer st = StringDecoder.tokenizerForResponse(StringDecoder.stringFromUTF8Data(data));

		/*
		 * Read each result line from the response
		 */
		while (st.hasMoreTokens())
		{
			String line = st.nextToken();
			StringTokenizer stLine = StringDecoder.tokenizerForLine(line);
			// The page spec reads the leading tokens of the line, so the search result below reads
			// only what is left on the same tokenizer.
			PageSpec ps = StringDecoder.pageSpecFromStringTokenizer(stLine, ConnectionManager.PROTOCOL_VERSION);

			/*
			 * If we have a valid PageSpec, then read the search result and 
			 * add it to the list of results which the consuming module can 
			 * iterate through and use to display the results.
			 */
			if (ps != null)
			{
				SearchResult result = StringDecoder.searchResultFromStringTokenizer(stLine, ps);

				// A line with no valid page spec or result is skipped and does not stop parsing.
				if (result != null)
				{
					listSearchResults.add(result);
				}
			}
		}
		return listSearchResults;
	}

	public String getSearchTerm() {
		return mTerm;
	}
	
	public Title getTitle() {
		return mTitle;
	}
	
	public Issue getIssue() {
		return mIssue;
	}

	public void setDateTo(Date dateTo) {
		this.mDateTo = dateFormat.format(dateTo);
	}

	public void setDateFrom(Date dateFrom) {
		this.mDateFrom = dateFormat.format(dateFrom);
	}


}
