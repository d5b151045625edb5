/*
 * Turns the content manager's asynchronous callbacks into a blocking call. downloadContent issues
 * the request and waits on this object's monitor until handleContent or contentUnavailableForKey
 * stores a result, sets the flag and notifies.
 */
package com.fenlarex.android.services.contentmanager;

import android.content.Context;

public class SynchronousContentDownloader implements ContentConsumer 
{
	private ContentManager m_icm;
	private volatile boolean m_bComplete;
	private volatile Object m_oContent;

	public SynchronousContentDownloader(ContentManager icm)
	{
		m_bComplete = false;
		m_oContent = null;
		m_icm = icm;
	}

	public Object downloadContent(ContentKey key, boolean bForceUpdate, Context context)
	{
		// The flag is cleared before the request, so a reused instance waits for the new callback
		// instead of returning at once.
		m_bComplete = false;

		m_icm.requestContent(key, this, bForceUpdate, context);

		while (!m_bComplete)
		{
			try 
			{
				synchronized (this) {
					// The flag is checked again while holding the lock, and the notifier must take
					// that same lock after setting it, so a notify is never missed.
					if (!m_bComplete)
						this.wait();
				}
			} catch (InterruptedException e) {
				// do nothing
			}
		}

		return m_oContent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenlarex.android.services.contentmanager.ContentConsumer#handleContent(java.lang.Object, com.fenlarex.android.services.contentmanager.ContentKey)
	 */
	public void handleContent(Object oContent, ContentKey ck) 
	{
		m_oContent = oContent;
		m_bComplete = true;
		synchronized (this) {
			this.notify();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenlarex.android.services.contentmanager.ContentConsumer#contentUnavailableForKey(com.fenlarex.android.services.contentmanager.ContentKey, boolean)
	 */
	public void contentUnavailableForKey(ContentKey ck,
			boolean bForbidden)
	{
		// Failure returns null, the same as null content, and the forbidden flag is dropped.
		m_oContent = null;
		m_bComplete = true;
		synchronized (this) {
			this.notify();
		}
	}
}
