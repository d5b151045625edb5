/*
 * Builds the "accountInfo." action URL for the given credentials and turns the UTF-8 JSON reply
 * into an AccountInfo with the account's deletable flag and whether its subscriptions object has a
 * "googleplay" entry.
 */
package com.fenlarex.android.services.contentmanager;

import android.util.Log;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoKey extends ContentKeyBase
{
	@Override
	public String getURLForSite(Credentials credentials, IConnectionManager connManager)
	{
		return connManager.urlForAction("accountInfo.", credentials);
	}

	@Override
	public Object interpretData(byte[] data)
	{
		final String stringValue = StringDecoder.stringFromUTF8Data(data);
		JSONObject account;
		JSONObject subs;
		boolean bDeletable, bGooglePlaySub;

		// Both flags start false, so a parse failure still yields an AccountInfo; if "deletable"
		// was read before the failure, that value is kept.
		bDeletable = bGooglePlaySub = false;
		try {
			account = new JSONObject(stringValue).getJSONObject("account");
			bDeletable = account.getBoolean("deletable");
			subs = account.getJSONObject("subscriptions");
			bGooglePlaySub = subs.has("googleplay");
		} catch (JSONException jsonException) {
			Log.w(TAG, "Failed to parse JSON response");
		}

		return new AccountInfo(bDeletable, bGooglePlaySub);
	}

	/**
	 * Every AccountInfoKey equals every other, so the constant hash code stays consistent with
	 * equals.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof AccountInfoKey;
	}

	@Override
	public int hashCode()
	{
		return 1;
	}

	@Override
	public String toString()
	{
		return "AccountInfoKey";
	}

	private final String TAG = this.getClass().getName();
}
