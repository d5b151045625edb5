package com.fenlarex.android.services.contentmanager;

/**
 * Data class representing information offered by the EE webservice about how the app can connect without causing too much traffic.
 * 
 */
public class ConnectionConfig {
	private final long m_lSyncThrottleMillis;
	
	public ConnectionConfig(long lSyncThrottleMillis) {
		m_lSyncThrottleMillis = lSyncThrottleMillis;
	}
	
	/** The number of milliseconds apps should wait between resyncs. */
	public long getSyncThrottleMillis() {
		return m_lSyncThrottleMillis;
	}
}
