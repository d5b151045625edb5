/*
 * Builds the "deleteAccount." action URL for the given credentials and reads the UTF-8 JSON reply
 * as a Boolean success flag.
 */
package com.fenlarex.android.services.contentmanager;

import android.util.Log;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountKey extends ContentKeyBase
{
	@Override
	public String getURLForSite(Credentials credentials, IConnectionManager connManager)
	{
		return connManager.urlForAction("deleteAccount.", credentials);
	}

	@Override
	public Object interpretData(byte[] data)
	{
		final String stringValue = StringDecoder.stringFromUTF8Data(data);
		// The result is true only when "status" is exactly "ok"; a missing field, any other value
		// or an unparsable reply gives false.
		boolean bSuccess = false;

		try {
			JSONObject json = new JSONObject(stringValue);
			bSuccess = json.getString("status").equals("ok");
		} catch (JSONException jsonException) {
			Log.w(TAG, "Failed to parse JSON response");
		}

		return Boolean.valueOf(bSuccess);
	}

	/**
	 * All instances are equal to each other.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof DeleteAccountKey;
	}

	@Override
	public String toString()
	{
		return "DeleteAccountKey";
	}

	private final String TAG = this.getClass().getName();
}
