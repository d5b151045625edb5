package com.fenlarex.android.services.contentmanager;

import android.graphics.Rect;
import android.os.Bundle;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class PageSpec extends ContentKeyBase
{
	private final Issue m_issue;
	private final int m_nPage;
	private String mSearchTerm;

	public PageSpec(int nPage, Issue issue)
	{
		this.mSearchTerm = "";
		this.m_nPage = nPage;
		this.m_issue = issue;
	}
	public int getPage()				{ return m_nPage; }
	public Issue getIssue()				{ return m_issue; }

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		if (other instanceof PageSpec)
		{
			PageSpec otherPageSpec = (PageSpec) other;

			return otherPageSpec.getPage() == this.getPage()
				&& otherPageSpec.getIssue().equals(this.getIssue());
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

		nResult += this.getPage();
		nResult = nResult * nPrime + this.getIssue().hashCode();

		return nResult;
	}

	@Override
	public String toString()
	{
		return "PageSpec for page " + getPage() + " of " + getIssue();
	}

	public boolean isRightHandPage()
	{
		int nPage = getPage();
		int nLeftPage = (nPage / 2) * 2;
		return (nLeftPage != nPage);
	}

	public String getLocalStorageFilename()
	{
		return "page_" + getIssue().getSiteId() + "_" + getPage();
	}

	public String getURLForSite(Credentials creds, IConnectionManager icm)
	{
		String encodedSearchTerm = icm.encodeParameter(getSearchTerm(), true);
		return icm.urlForAction("getPageDetails." + getIssue().getSiteId() + "."
			+ getPage() + "." + (encodedSearchTerm.contentEquals("") ? "-." : encodedSearchTerm + "."), creds);
	}

	public String getSearchTerm() {
		return mSearchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.mSearchTerm = searchTerm;
	}

	public Object interpretData(byte[] data)
	{
		List<Link> lnklst = new LinkedList<Link>();
		List<Highlight> hilites = new LinkedList<Highlight>();
		List<Asset> assetList = new LinkedList<Asset>();

		String svLabel="";

		StringTokenizer st = StringDecoder.tokenizerForResponse(StringDecoder.stringFromUTF8Data(data));

		while(st.hasMoreTokens())
		{
			StringTokenizer stLine = StringDecoder.tokenizerForLine(st.nextToken());

			String svKey = stLine.nextToken();
			if (svKey.equals("label") && stLine.hasMoreTokens())
			{
				svLabel = stLine.nextToken();
			}
			else
			if (svKey.equals("link") && stLine.hasMoreTokens())
			{
				int nLeft = Integer.parseInt(stLine.nextToken());
				int nTop = Integer.parseInt(stLine.nextToken());
				int nWidth = Integer.parseInt(stLine.nextToken());
				int nHeight = Integer.parseInt(stLine.nextToken());
				String svURL = stLine.nextToken();
				lnklst.add(new Link(svURL, new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight)));
			}
			else
			if (svKey.equals("highlight") && stLine.hasMoreTokens())
			{
				int nLeft = Integer.parseInt(stLine.nextToken());
				int nTop = Integer.parseInt(stLine.nextToken());
				int nWidth = Integer.parseInt(stLine.nextToken());
				int nHeight = Integer.parseInt(stLine.nextToken());
				hilites.add(new Highlight(new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight)));
			}
			else
			if (svKey.equals("asset") && stLine.hasMoreTokens())
			{
				// Assets are not supported, so they are skipped.
			}
		}

		return new Page(svLabel, lnklst, hilites, assetList);
	}

	public boolean shouldBeRetainedInCache(IContentKeyFilter cmf)
	{
		return this.equals(cmf.getExcludedPage());
	}

	public Cacheability getCacheability()
	{
		return Cacheability.CACHE_ANYWHERE;
	}

	/**
	 * Given a String representing a PageSpec in a persistent format,
	 * instantiate the corresponding PageSpec.
	 * 
	 * @param svPersistedRepresentation String containing a persisted representation of a PageSpec
	 * @return instantiated PageSpec, or null if it could not be be deserialized.
	 */
	public static PageSpec fromPersistedString(String svPersistedRepresentation) {
		StringTokenizer stLine = StringDecoder.tokenizerForLine(svPersistedRepresentation);
		int nProto = 0;
		
		/** Check the protocol version in case we need to handle differences
		 * between protocol versions. */
		if (svPersistedRepresentation.startsWith("proto")) {
			stLine.nextToken();
			nProto = Integer.parseInt(stLine.nextToken());
		}

		PageSpec ps = null;
		
		try {
			ps = StringDecoder.pageSpecFromStringTokenizer(stLine, nProto);
		} catch (NumberFormatException e) {
		}
		
		return ps;
	}

	/**
	 * Determine whether two PageSpec objects reference adjacent pages 
	 * of the same Issue.
	 * 
	 * 
	 * @param ps the PageSpec to compare with.
	 * @return true if these PageSpecs refer to adjacent page numbers of the same Issue.
	 */
	public boolean isAdjacentTo(PageSpec ps) {
		return m_issue.equals(ps.getIssue()) && Math.abs(m_nPage - ps.getPage()) == 1;
	}
	
	/**
	 * Serialize this PageSpec to a String representation which may be 
	 * later used to restore the PageSpec easily.
	 * 
	 * @return a persisted String representation of the PageSpec.
	 */
	public String toPersistentString() {
		return StringDecoder.stringFromPageSpec(this);
	}

	public static PageSpec pageSpecFromBundle(Bundle savedInstanceState) {
		PageSpec ps = null;
		
		if (savedInstanceState != null) {
			final Issue issue = (Issue) savedInstanceState.get("AndroidPaperActivity.issue");
			if (issue != null) {
				final int iPage = savedInstanceState.getInt("AndroidPaperActivity.page");

				ps = new PageSpec(iPage, issue);
			}
		}
		
		return ps;
	}
}
