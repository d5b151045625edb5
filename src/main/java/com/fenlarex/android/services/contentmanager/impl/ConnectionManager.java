/*
 * Tracks how many activities are in progress, reports network state through Android's
 * ConnectivityManager, and builds the query URLs sent to the content server. The three counter
 * methods are synchronized on the instance, so begin and end calls from different threads stay
 * balanced. urlForAction runs the app identifier, username and password through encodeParameter
 * and appends the other values as they are given.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ConnectionManager implements IConnectionManager
{
	public static final int PROTOCOL_VERSION = 29;
	private int m_nActivityCount = 0;
	private ConnectivityManager m_cm;
	private static final String ENCODING = "UTF-8";

	ConnectionManager(ConnectivityManager cm)
	{
		m_cm = cm;
	}

	@Override
	public synchronized boolean isBusy()
	{
		// Busy while begins outnumber ends: two beginActivity calls and one endActivity leave 1,
		// so this returns true; extra endActivity calls push the count below zero, which also
		// reads as not busy.
		return m_nActivityCount>0;
	}

	@Override
	public synchronized void beginActivity()
	{
		m_nActivityCount++;
	}

	@Override
	public synchronized void endActivity()
	{
		m_nActivityCount--;
	}

	@Override
	public boolean isOnWiFi()
	{
		// Only the CONNECTED state counts, so a WiFi network that is still connecting returns
		// false.
		return m_cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.CONNECTED;
	}

	@Override
	public boolean hasActiveInternetConnection()
	{
		NetworkInfo active = m_cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, hence the null
		// check.
		return (active!=null) && active.isConnected();
	}

	@Override
	public String encodeParameter(String param, boolean bReplaceDotsWithSpaces)
	{
		// The pattern is an escaped regex dot, so only literal dots are replaced: "a.b" becomes "a
		// b", then encodes to "a+b".
		if(bReplaceDotsWithSpaces)
			param = param.replaceAll("\\.", " ");
		
		try {
			// Form encoding turns spaces into '+' and '&' into "%26", so a value cannot split the
			// query string.
			param = URLEncoder.encode(param, ENCODING);
		} catch (UnsupportedEncodingException uee) { }
		
		return param;
	}
	
	@Override
	public String urlForAction(String appaction, Credentials credentials)
	{
		StringBuilder sb = new StringBuilder();
		// https, unless the cortado.server setting points at another server
		sb.append(System.getProperty("cortado.server", "https://api.magazines.example"));
		sb.append("/cortado?");
		sb.append("app=");
		sb.append(encodeParameter(credentials.getAppIdentifier(), false));
		sb.append("&username=");
		sb.append(encodeParameter(credentials.getUsername(), false));
		sb.append("&password=");
		sb.append(encodeParameter(credentials.getPassword(), false));
		sb.append("&device=");
		// The device hash and appaction are appended unencoded, so callers must pass text that is
		// already URL-safe.
		sb.append(credentials.getCurrentDeviceHash());
		sb.append("&free=");
		sb.append(credentials.getIncludeFreeContent()?"on":"off");
		sb.append("&appaction=");
		sb.append(appaction);
		sb.append("&proto=");
		// Always 29, from PROTOCOL_VERSION.
		sb.append(getProtocolVersion());
		sb.append("&deviceclass=android");
		
		return sb.toString();
	}

	@Override
	public int getProtocolVersion()
	{
		return PROTOCOL_VERSION;
	}
}
