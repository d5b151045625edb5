package com.fenlarex.android.services.contentmanager;

/**
 * ConnectionManager interface, for classes which provide an interface to whatever transport mechanism
 * is being used to communicate with the data source.
 * 
 */
public interface IConnectionManager {
	/**
	 * Indicate to the ConnectionManager that a new connection session is being
	 * started. The ConnectionManager will request a connection resource (e.g. a network connection) if one
	 * isn't already held.
	 */
	public void beginActivity();
	
	/**
	 * Returns the current version of the web server.
	 * 
	 * @return Version number.
	 */
	public int getProtocolVersion();
	
	/**
	 * Indicate to the ConnectionManager that you're finished with using the connection, and it can
	 * choose to release its connection resources if appropriate. 
	 */
	public void endActivity();
	
	/**
	 * Determines whether the ConnectionManager is in the middle of providing a caller with access to
	 * some shared resource, and thus that it shouldn't be interrupted.
	 * 
	 * @return Whether the resource is in use.
	 */
	public boolean isBusy();
	/**
	 * Determines whether the service the ConnectionManager is connected to is reachable AND currently
	 * using WiFi to do this.
	 * 
	 * @return Whether the device is using a WiFi adapter to access the web server.
	 */
	public boolean isOnWiFi();
	
	/**
	 * Determines whether the service the ConnectionManager is connected to is indeed reachable at all,
	 * i.e. connected to some network considered reachable.
	 * 
	 * @return Whether the device has at least one active internet-capable connection.
	 */
	public boolean hasActiveInternetConnection();
	
	/**
	 * Provides escaping for a string parameter which can be then appended into a URL to the server without
	 * having a detrimental effect on other components of the web server command.
	 * 
	 * @param svString The string to be appended.
	 * @param bEscapeSlash If this string contains blocks of text, you may want to escape any forward slashes it contains
	 * if you are not sure whether slashes in this parameter will affect URL-matching behaviour on the server. Conversely,
	 * if you want to construct a path, you might not.
	 * @return Web-encoded parameter ready for appending.
	 */
	public String encodeParameter(String svString, boolean bEscapeSlash);
	
	/**
	 * Provides a URL to contact the server which will carry out the specified action.
	 * 
	 * @param svAction Describes the action to perform, e.g. getSimpleContent.1 representing the version 1 operation for the simple content request command.
	 * @param credentials Describes the user's subscriptions and device settings.
	 * @return Server URI.
	 */
	public String urlForAction(String svAction, Credentials credentials);
}
