package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.content.Intent;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.CredentialsCheckKey;
import com.fenlarex.android.services.contentmanager.SubscriptionListKey;

import java.util.Date;

public class CredentialsManager implements ContentConsumer{

	private static CredentialsManager s_cred = null;
	public final static String KEY_LOGIN_SUCCESS = "LOGIN_SUCCESS";
	public final static String KEY_LOGIN_FAILED = "LOGIN_FAILED";
	SettingsFile sf; 
	private com.fenlarex.android.services.contentmanager.ContentManager m_icm = ContentManagerFactory.getContentManager();
	private Context m_appCtx;
	private String m_svUsername;
	private String m_svPassword;

	private CredentialsManager(Context appCtx) {
		m_appCtx = appCtx.getApplicationContext();
		sf = SettingsFile.getInstance(m_appCtx);
	}
	
	/**
	 * Get/Create the CredentialsManager and return it.
	 * @param appCtx Application Context 
	 * @return This CredentialsManager
	 */
	public static CredentialsManager getInstance(Context appCtx)
	{
		if (s_cred == null) {
			s_cred = new CredentialsManager(appCtx);
		}
		return s_cred;
	}
	
	/**
	 * Attempt to sign in with the current credentials -- save them if appropriate
	 */
	public void attemptLogin(String username, String password, boolean bRemember)
	{
		Credentials credentials = new Credentials(username, password, bRemember, Config.getAppName(m_appCtx), m_appCtx);
		m_icm.setCredentials(credentials);

		// Write these down here temporarily: we may need to do a simple login,
		// else we may do an InApp subscription purchase... and in the latter
		// case, we will need these again later
		m_svUsername = username;
		m_svPassword = password;
		
		CredentialsCheckKey key = new CredentialsCheckKey();
		m_icm.requestContent(key, this, false, m_appCtx);
	}
	
	/**
	 * Clears the username and password from the credentials. Lets the users "logoff".
	 */
	public void clearCredentials()
	{
		// Blank out the settings file...
		Credentials cred = m_icm.getCredentials();
		if (cred != null)
		{
			 m_icm.setCredentials(new Credentials("", "", true, cred.getAppIdentifier(), m_appCtx));
		}
		
		sf.setUsername("");
		sf.setPassword("");
	}

	/**
	 * Received the content from the query. 
	 */
	@Override
	public void handleContent(Object item, ContentKey key) {
		
		if (key.equals(new CredentialsCheckKey()))
		{
			String str = (String) item;
			if((!str.startsWith("NEW_DEVICE")) && (!str.startsWith("OK"))) {		// Unsuccessful login
				sendFailBroadcast();
			} else if(Config.isSupportInAppPurchase(m_appCtx)) {
				// Login succeeded - but now we need to check subscription state
				m_icm.requestContent(new SubscriptionListKey(), this, false, m_appCtx);
			} else { // InApp Purchase not supported - we're done!
				handleSuccessfulLogin();
			}
		}
		else if (key.equals(new SubscriptionListKey()))
		{
			Date dateValidUntil = (Date) item;
			Date dateNow = new Date();
			if((dateValidUntil==null) || dateValidUntil.before(dateNow))		// Not logged in!
				sendFailBroadcast();
			else
				handleSuccessfulLogin();
		}
	}

	/**
	 * The attempt to retrieve content failed. 
	 */
	@Override
	public void contentUnavailableForKey(ContentKey key, boolean wasForbidden) {
		sendFailBroadcast();
	}

	private void handleSuccessfulLogin()
	{
		sf.saveAllSettings(m_svUsername, m_svPassword);
		sendSuccessBroadcast();
	}

	/**
	 * Tells those listening that we successfully signed on. 
	 */
	public void sendSuccessBroadcast()
	{
		Intent settings = new Intent();
		settings.setAction(KEY_LOGIN_SUCCESS);
		m_appCtx.sendBroadcast(settings);
	}
	
	/**
	 * Tells those listening that we did not successfully sign on.
	 */
	public void sendFailBroadcast()
	{
		Intent settings = new Intent();
		settings.setAction(KEY_LOGIN_FAILED);
		m_appCtx.sendBroadcast(settings);
	}
	
}
