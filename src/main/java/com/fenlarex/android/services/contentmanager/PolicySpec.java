/*
 * Identifies one policy request by issue and image size index, and builds both the server action
 * and the local storage name from those two values. The response body is returned as a UTF-8
 * decoded string with no further parsing.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

public class PolicySpec extends ContentKeyBase
{
	private final Issue mIssue;
	private final int mImageSize;
	
	public PolicySpec(Issue issue, int nImageSize)
	{
		this.mIssue = issue;
		this.mImageSize = nImageSize;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		if (other instanceof PolicySpec)
		{
			PolicySpec otherPolicySpec = (PolicySpec) other;

			// Equality uses the same two fields as hashCode, so equal keys always hash alike.
			return otherPolicySpec.getIssue().equals(this.getIssue()) &&
				otherPolicySpec.getImageSize() == this.getImageSize();
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// For image size 2 and an issue hashing to h, the result is (13 + 2) * 13 + h = 195 + h.
		final int nPrime = 13;
		int nResult = nPrime;

		nResult += this.getImageSize();
		nResult = nResult * nPrime + this.getIssue().hashCode();

		return nResult;
	}

	@Override
	public String toString()
	{
		return "PolicySpec for issue " + getImageSize() + " of " + getIssue();
	}

	@Override
	public String getLocalStorageFilename()
	{
		return "policy_" + getIssue().getSiteId() + "_" + getImageSize();
	}

	@Override
	public String getURLForSite(Credentials creds,
			IConnectionManager connectionManager) {
		// The action has the form "getPolicy.<siteId>.<size>." and keeps the trailing dot.
		return connectionManager.urlForAction("getPolicy." + getIssue().getSiteId()
			+ "." + getImageSize() + ".", creds);
	}

	@Override
	public Object interpretData(byte[] data)
	{
		return StringDecoder.stringFromUTF8Data(data);
	}

	public Issue getIssue() {
		return mIssue;
	}
	
	public int getImageSize() {
		return mImageSize;
	}
}
