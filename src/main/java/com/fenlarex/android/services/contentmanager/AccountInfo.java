/*
 * Immutable result of an account-info request: whether the account can be deleted and whether it
 * has a Google Play subscription.
 */
package com.fenlarex.android.services.contentmanager;

public class AccountInfo
{
	private final boolean m_bDeletable;
	private final boolean m_bGooglePlaySub;

	public AccountInfo(boolean bDeletable, boolean bGooglePlaySub)
	{
		m_bDeletable = bDeletable;
		m_bGooglePlaySub = bGooglePlaySub;
	}

	public boolean isDeletable()
	{
		return m_bDeletable;
	}
	public boolean hasGooglePlaySub()
	{
		return m_bGooglePlaySub;
	}
}
