/*
 * Requests the subscription list and scans every tab-separated token of every response line for a
 * date. All instances compare equal, so any one of them names the same content.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class SubscriptionListKey extends ContentKeyBase
{
	public String getURLForSite(Credentials creds, IConnectionManager icm)
	{
		return icm.urlForAction("listSubscriptions.", creds);
	}

	// Returns the last date found in the response, or null if none
	public Object interpretData(byte[] data)
	{
		StringTokenizer st = 
			StringDecoder.tokenizerForResponse(
					StringDecoder.stringFromUTF8Data(data));
		
		Date expiry = null;
		
		while (st.hasMoreTokens())
		{
			String svLine = st.nextToken();
			// Runs of tabs count as one separator, so empty fields do not produce empty tokens.
			String[] svTokens = svLine.split("\\t+");

			// Parsing uses the default locale and expects a numeric zone offset after the time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()); 
			for (String token : svTokens)
			{
				try {
					// A token that does not parse is ignored, while each one that does replaces
					// the earlier value.
					expiry = sdf.parse(token);
				} catch (ParseException e) {
				}
			}
		}
		
		return expiry;
	}
	
	public boolean equals(Object rhs)
	{
		return (rhs instanceof SubscriptionListKey);
	}
	
	public String toString() 
	{
		return "SubscriptionListKey";
	}

}
