package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;

import java.util.HashMap;
import java.util.Map;

public class PolicyManager implements ContentConsumer
{
	protected static PolicyManager policyManager;
	protected static Map<Issue, Map <Integer, PolicyItem>> mPolicyMap;

	/**
	 * Accessor that will return the sole instance of the PolicyManager object
	 * @return static PolicyManager instance
	 */
	public static PolicyManager getInstance()
	{
		if (policyManager == null)
		{
			policyManager = new PolicyManager();
			mPolicyMap = new HashMap<Issue, Map <Integer, PolicyItem>>();
		}
		return policyManager;
	}

	public void addPolicy(String svPolicy, Issue pIssue, int nSize)
	{
		Map<Integer, PolicyItem> policies = mPolicyMap.get(pIssue);
		
		if (policies == null)
			policies = new HashMap<Integer, PolicyItem>();
		
		Long lIssued = System.currentTimeMillis();
		PolicyItem item = new PolicyItem(svPolicy, lIssued);
		policies.put(Integer.valueOf(nSize), item);
		mPolicyMap.put(pIssue, policies);
	}
	
	/**
	 * Accessor to retrieve a policy.
	 * <p>
	 * If there is currently a policy map available, containing policies for the queried
	 * Issue and size, simply return that policy. Otherwise, make an asynchronous request
	 * to acquire the policy, and return null.
	 * @param pIssue Issue
	 * @param nSize Image size index
	 * @return String
	 */
	public String getPolicy(Issue pIssue, int nSize)
	{
		// Check to see if we have relevant data
		Map<Integer, PolicyItem> policies = mPolicyMap.get(pIssue);

		if (policies != null)
		{
			PolicyItem item = policies.get(Integer.valueOf(nSize));
			
			if (item != null)
			{
				Long lNow = System.currentTimeMillis();
				
				// Policy is valid for 30 mins
				if ((lNow - item.getIssued()) < (1000 * 60 * 30))
					return item.getPolicy();
				else
				{
					policies.remove(nSize);
					mPolicyMap.put(pIssue, policies);
				}
			}
		}

		// Make the (asynchronous) request
		PolicySpec policySpec = new PolicySpec(pIssue, nSize);
		ContentManager cm = ContentManagerFactory.getContentManager();
		cm.requestContent(policySpec, this, false, AndroidPaperApplication.getPaperContext());
		return null;
	}

	@Override
	public void handleContent(Object data, ContentKey key) {
		String svPolicy = ((String)data).replace("\n", "").replace("\r", "").replace(" ", "");

		PolicySpec ps = ((PolicySpec) key);

		addPolicy(svPolicy, ps.getIssue(), ps.getImageSize());
	}

	@Override
	public void contentUnavailableForKey(ContentKey key, boolean bForbidden) {
	}
}
