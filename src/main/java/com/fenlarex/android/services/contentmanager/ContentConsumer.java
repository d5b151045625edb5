package com.fenlarex.android.services.contentmanager;

/**
 * Content API receiver, through which the outcome of the content operation will be communicated.
 * 
 */
public interface ContentConsumer {

	/**
	 * The content for the key requested has been successfully downloaded and decoded.
	 * 
	 * @param content Decoded content.
	 * @param key The key that was requested.
	 */
	public abstract void handleContent(Object content, ContentKey key);

	/**
	 * The content for the key requested couldn't be obtained due to a communications exception.
	 * 
	 * @param key The key that was requested.
	 * @param bForbidden Whether the server refused the request (an answer of 401 or 403).
	 */
	public abstract void contentUnavailableForKey(ContentKey key, boolean bForbidden);

}
