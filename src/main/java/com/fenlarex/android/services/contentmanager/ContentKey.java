package com.fenlarex.android.services.contentmanager;

/**
 * Abstraction for the piece of data which a client is asking to be fetched.
 * 
 */
public interface ContentKey {
	
	/** 
	 * Obtains the URL that this entity represents.
	 * 
	 * @param credentials Credentials contains information about the user's subscriptions etc., which can
	 * be used to construct a web address for posting an entitlement certificate to.
	 * @param icm The connection manager which builds the URL for an action.
	 * 
	 * @return String representing the URL this ContentKey represents.
	 */
	public abstract String getURLForSite(Credentials credentials, IConnectionManager icm);
	
	/**
	 * Gives the way this object's result will be stored in local storage.
	 * 
	 * @return The name which the ContentManager will assign its downloaded/local representation.
	 */
	public abstract String getLocalStorageFilename();
	
	/**
	 * Converts raw data retrieved from the web server into a Java object for use.
	 * 
	 * @param data The byte data returned from the server.
	 * @return The decoded object.
	 */
	public abstract Object interpretData(byte[] data);
	
	/**
	 * Indicates whether the ContentManager should consider retaining the result of this object's network operation.
	 * 
	 * @return Cacheability enum.
	 */
	public abstract Cacheability getCacheability();

	/**
	 * Determines whether this item should remain in the memory cache even if RequestQueue requests
	 * that it be freed for another object's use.
	 * 
	 * @param cmlcf A filter object the ContentManager uses to determine what caching strategy to use,
	 * relative to its currently desired state.
	 * @return Whether this key should remain cached.
	 */
	public abstract boolean shouldBeRetainedInCache(IContentKeyFilter cmlcf);
	
	/**
	 * Returns the issue this ContentKey is linked to, for the purposes of deleting all content
	 * for an issue for example.
	 * 
	 * @return a reference to the <code>Issue</code> associated with this ContentKey, if possible
	 */
	public Issue getIssue();

}
