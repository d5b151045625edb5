/*
 * Pairs a page reference with the label and extract text the search response gave for it. Equality
 * and hashing cover all three fields.
 */
package com.fenlarex.android.services.contentmanager;

public class SearchResult
{
	private PageSpec m_ps;
	private String m_svPageLabel;
	private String m_svExtract;

	public SearchResult(PageSpec ps, String pageLabel, String extract) 
	{
		m_ps = ps;
		m_svPageLabel = pageLabel;
		m_svExtract = extract;
	}

	public PageSpec getPageSpec()		{ return m_ps; }
	public String getPageLabel()		{ return m_svPageLabel; }
	public String getExtract()			{ return m_svExtract; }

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		if (other instanceof SearchResult)
		{
			SearchResult otherSR = (SearchResult) other;

			// The other result's fields are dereferenced, so its page, label and extract must be
			// non-null.
			return otherSR.getPageSpec().equals(m_ps) &&
				otherSR.getPageLabel().equals(m_svPageLabel) &&
				otherSR.getExtract().equals(m_svExtract);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Combines the fields as ((13 + page) * 13 + label) * 13 + extract, which dereferences
		// every field, so none may be null here.
		final int nPrime = 13;
		int nResult = nPrime;

		nResult += m_ps.hashCode();
		nResult = nResult * nPrime + m_svPageLabel.hashCode();
		nResult = nResult * nPrime + m_svExtract.hashCode();

		return nResult;
	}

	public String toString()
	{
		return "SearchResult page " + m_ps + " label " + m_svPageLabel
			+ " extract " + m_svExtract;
	}
}
