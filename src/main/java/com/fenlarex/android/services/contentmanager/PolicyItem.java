/*
 * Holds a policy string with the millisecond time it was issued, so callers can judge its age.
 */
package com.fenlarex.android.services.contentmanager;

public class PolicyItem 
{
	protected String mPolicy;
	protected Long mIssued;
	
	public PolicyItem(String svPolicy, Long lIssued)
	{
		mPolicy = svPolicy;
		mIssued = lIssued;
	}
	
	public Long getIssued()
	{
		return mIssued;
	}
	
	public String getPolicy()
	{
		return mPolicy;
	}
}
