/*
 * Content key for the server's checkSubscriptionStatus action. The connection manager builds its
 * URL from that action and the credentials, and the reply is decoded as UTF-8 text with
 * surrounding whitespace trimmed.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * ContentKey subclass representing the command to hit the webserver's <code>checkSubscriptionStatus</code> method.
 * 
 */
public class CheckSubscriptionStatusKey extends ContentKeyBase {

	@Override
	public String getURLForSite(Credentials credentials, IConnectionManager icm) {
		return icm.urlForAction("checkSubscriptionStatus.", credentials);
	}
	
	@Override
	public Object interpretData(byte[] data) {
		return StringDecoder.stringFromUTF8Data(data).trim();
	}
	
	@Override
	public boolean equals(Object o) {
		// Any two instances are equal, matching the constant hashCode.
		return (o instanceof CheckSubscriptionStatusKey);
	}
	
	@Override
	public int hashCode() {
		return 1;
	}
	
	@Override
	public String toString() {
		return "CheckSubscriptionStatusKey";
	}
}
