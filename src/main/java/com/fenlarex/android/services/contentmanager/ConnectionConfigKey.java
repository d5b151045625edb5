/*
 * Requests the server's listConfig action and turns the text reply into a ConnectionConfig that
 * holds the sync throttle.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.StringTokenizer;

/**
 * ContentKey subclass representing the command to hit the webserver's <code>listConfig</code> method.
 * 
 */
public class ConnectionConfigKey extends ContentKeyBase {

	@Override
	public String getURLForSite(Credentials credentials, IConnectionManager icm) {
		return icm.urlForAction("listConfig.", credentials);
	}
	
	@Override
	public Object interpretData(byte[] data) {
		String s = StringDecoder.stringFromUTF8Data(data);
		StringTokenizer st = StringDecoder.tokenizerForResponse(s);
		
		// Stays 0 when no sync.throttle line appears.
		long lSyncThrottle = 0L;
		
		while(st.hasMoreTokens()) {
			s = st.nextToken();
			// The tab in the prefix means only the exact key matches; for the line sync.throttle,
			// tab, 300000 the second token yields 300000.
			if(s.startsWith("sync.throttle\t")) {
				StringTokenizer line_st = StringDecoder.tokenizerForLine(s);
				line_st.nextToken(); // skip identifier
				// A later matching line overwrites an earlier one, and a non-numeric value throws
				// NumberFormatException.
				lSyncThrottle = Long.parseLong(line_st.nextToken());
			}
		}
		
		return new ConnectionConfig(lSyncThrottle);
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof ConnectionConfigKey);
	}
	
	@Override
	public int hashCode() {
		return 1;
	}
	
	@Override
	public String toString() {
		return "ConnectionConfigKey";
	}
}
