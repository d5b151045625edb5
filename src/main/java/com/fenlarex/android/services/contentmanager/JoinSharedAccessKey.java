package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Encapsulates request for joining shared access
 * 
 * 
 */
public class JoinSharedAccessKey extends ContentKeyBase {

	public static final String STATUS_SUCCESS = "OK";

	public static final String KEY_USERNAME = "username";
	public static final String KEY_STATUS = "status";

	private final String m_svSAC;

	/**
	 * Constructs JoinSharedAccessKey with shared access code
	 * @param svSAC
	 */
	public JoinSharedAccessKey(String svSAC) {
		m_svSAC = svSAC;
	}

	/**
	 * Builds URL from credentials and shared access code
	 * 
	 * @return The URL for joining shared access, using credentials
	 */
	@Override
	public String getURLForSite(Credentials credentials,
			IConnectionManager connectionManager) {
		StringBuilder sb = new StringBuilder();
		sb.append("joinSharedAccess.");
		sb.append(credentials.getAppIdentifier());
		sb.append(".");
		sb.append(m_svSAC);
		sb.append(".");
		sb.append(credentials.getCurrentDeviceHash());
		sb.append(".");
		sb.append(credentials.getCurrentDeviceClass());
		sb.append(".-.");
		return connectionManager.urlForAction(sb.toString(), credentials);
	}

	/**
	 * 
	 * @return Hash map associated with keys username and status
	 */
	@Override
	public Object interpretData(byte[] data) {
		StringTokenizer stLines = StringDecoder.tokenizerForResponse(StringDecoder.stringFromUTF8Data(data));
		Map<String, String> map = new HashMap<String, String>();
		if (stLines.hasMoreElements()) {
			map.put(KEY_STATUS, stLines.nextToken().trim());
		}

		if (stLines.hasMoreElements()) {
			map.put(KEY_USERNAME, stLines.nextToken().trim());
		}
		return map;
	}

	/**
	 * 
	 * @return Shared access code
	 */
	public String getSAC() {
		return m_svSAC;
	}

	/**
	 * Implemented equals for hash comparison
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof JoinSharedAccessKey) {
			return m_svSAC.equals(((JoinSharedAccessKey) o).getSAC());
		} else {
			return false;
		}
	}
	
	/**
	 * Implemented hashCode for hash comparisons
	 */
	@Override
	public int hashCode() {
		return this.getSAC().hashCode();
	}

	/**
	 * Returns readable string
	 */
	@Override
	public String toString() {
		return "JoinSharedAccessKey for " + this.getSAC();
	}

	/**
	 * 
	 * @param status
	 *            Status value returned by the server
	 * @return true if the status denotes success, otherwise false
	 */
	public static boolean isSuccessStatus(String status) {
		return status.equals(STATUS_SUCCESS);
	}
}
