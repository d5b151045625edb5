/*
 * Fetches the content for one key on behalf of a set of consumers. When the key is CACHE_ANYWHERE,
 * a local store exists and there is no search term, the local store is asked first; otherwise, or
 * when the store has nothing or its data fails to decode, a Downloader fetches over HTTP. The
 * results come back through the ILocalStoreReader callbacks or from the Downloader's callbacks,
 * and the broadcast methods post to m_handler, so the memory cache, the consumer set and the
 * ContentManager's map are touched on the handler's thread. The retriever removes itself from the
 * manager when it broadcasts, or when its last consumer is removed.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fenlarex.android.services.contentmanager.Cacheability;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.PageSpec;

import java.util.HashSet;
import java.util.Set;

class ContentRetriever implements LocalStore.ILocalStoreReader {
	private final ContentKey m_ick;
	private final MemoryCache m_mc;
	private final LocalStore m_ls;
	private final IConnectionManager m_icm;
	private boolean m_bStarted = false;
	private boolean m_bMemCacheIfAppropriate = false;
    private Downloader m_dl = null;

    // Don't allow direct access - always accessed from UI thread
    private final Set<ContentConsumer> m_setConsumers = new HashSet<ContentConsumer>();
    private ContentManager m_cm;

	private final Handler m_handler;

	ContentRetriever(ContentKey ick, MemoryCache mc, LocalStore ls, ContentManager cm, Handler handler, Context ctx) {
		m_ick = ick;
		m_mc = mc;
		m_ls = ls;
		m_cm = cm;
		m_handler = handler;
		// This call also makes the ContentManager initialize its services for ctx.
		m_icm = m_cm.getConnectionManager(ctx);
	}

    ContentKey getContentKey() {
        return m_ick;
    }

    void start() {
		m_bStarted = true;
		boolean bHasSearchTerm = false;
		if(m_ick instanceof PageSpec) {
			// A PageSpec with a search term is always downloaded and never read from the local
			// store.
			bHasSearchTerm = !((PageSpec)m_ick).getSearchTerm().isEmpty();
		}
		if ((m_ick.getCacheability() == Cacheability.CACHE_ANYWHERE) && (m_ls != null) && (bHasSearchTerm==false)) {		    // Search local store?
		    m_ls.requestDataForKey(m_ick, this);
		} else {
		    beginDownload();
		}
    }

    void addConsumer(ContentConsumer cc, boolean bMemCacheIfAppropriate) {
		// The flag is sticky: if one consumer asks for caching (false, then true), the result is
		// cached for all of them.
		m_bMemCacheIfAppropriate = m_bMemCacheIfAppropriate || bMemCacheIfAppropriate;
		m_setConsumers.add(cc);
    }

    void removeConsumer(ContentConsumer cc) {
		m_setConsumers.remove(cc);
		// When the last consumer leaves, the retriever drops out of the map at once, so a new
		// request starts a fresh retriever. The download is then cancelled on a new thread that
		// synchronizes on this retriever.
		if(m_setConsumers.isEmpty()) {
			removeFromContentManager();

			if(m_dl!=null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized(ContentRetriever.this) {
							if(m_dl!=null) {
								m_dl.cancel();
								m_dl = null;
							}
						}
					}
				}).start();
			}
		}
    }

	private void broadcastContent(final Object oContent) {
		m_handler.post(new Runnable() {
			public void run() {
				// Removal comes before delivery, so a request arriving after this point starts a
				// new retriever rather than joining one that has finished.
				removeFromContentManager();

				if(m_bMemCacheIfAppropriate && (m_ick.getCacheability()!=Cacheability.CACHE_NONE))
					m_mc.putContent(oContent, m_ick);	

				for(ContentConsumer cc: m_setConsumers)
					cc.handleContent(oContent, m_ick);
			}
		});
	}

	private void broadcastFailure(final boolean bForbidden) {
		m_handler.post(new Runnable() {
			public void run() {
				removeFromContentManager();

				for(ContentConsumer cc: m_setConsumers)
					cc.contentUnavailableForKey(m_ick, bForbidden);

				m_dl = null;
			}
		});
	}
	
	private void beginDownload() { 

		// TODO: Handle site unavailable  { "errors": [  {   "description": "This feature has been \n temporarily disabled.",    "retriable": true,    "errorMessage": "MAINTENANCE"  } ] }

		m_cm = (ContentManager) ContentManagerFactory.getContentManager();
		Credentials credentials = m_cm.getCredentials();
		String sURL = null;
		if(credentials!=null) {
			sURL = m_ick.getURLForSite(credentials, m_icm);
			// A null or empty URL is reported as an ordinary failure, not as forbidden.
			if ((sURL != null) && !sURL.isEmpty()) {
			    // Constructing the Downloader enqueues the request immediately; its result comes
			    // back through the two handle methods.
			    m_dl = new Downloader(sURL, this, m_icm);
			}
			else {
			    handleFailureFromDownloader(false);
			}
		} else
			handleFailureFromDownloader(false);
	}

    public boolean isStarted() {
        return m_bStarted;
    }

    void handleSuccessFromDownloader(byte[] azData) {

        // Only CACHE_ANYWHERE data is written to disk, and this happens before decoding. A storage
        // error is logged and does not stop delivery.
        if(m_ick.getCacheability()==Cacheability.CACHE_ANYWHERE) { 							// Cache locally?
            try {
                if(m_ls!=null)
                    m_ls.maybeStoreData(azData, m_ick, false);
            } catch (NoExternalStorageException e) {
                Log.w("ee","Failed to access local store " + m_ick + ". " + e.getMessage());
            }
        }

        Object content = interpretData(azData);
        if(content!=null)
            broadcastContent(content);
        else {
            Log.w("ee","Failed to decode content from remote store for " + m_ick);
            broadcastFailure(false);
        }

        m_dl = null;
    }

	void handleFailureFromDownloader(boolean bForbidden) {
		if(bForbidden) {
			Log.w("ee", "Forbidden: " + m_ick);
		}
		
		broadcastFailure(bForbidden);
        m_dl = null;
    }

    private void removeFromContentManager() {
        m_cm.removeContentRetriever(this);
    }

    private Object interpretData(byte[] azData) {
        Object oContent = null;
        try {
            oContent = m_ick.interpretData(azData);
        } catch(OutOfMemoryError oome) {
            Log.w("ee","Out of memory while attempting to interpret content for " + m_ick);
            oContent = null;
        }

        return oContent;
    }

    @Override
    public void dataFoundForKey(ContentKey ick, byte[] azData) {
        Object oContent = interpretData(azData);

        boolean bBeginDownload = false;
        if(oContent!=null)
            broadcastContent(oContent);
        else {
            Log.w("ee","Failed to decode content from local store for " + m_ick);
            // A local copy that cannot be decoded leads to a network fetch instead of a failure.
            bBeginDownload = true;
        }

        if(bBeginDownload)
            beginDownload();
    }

    @Override
    public void noDataFoundForKey(ContentKey ick) {
        beginDownload();
    }

	public Set<ContentConsumer> getContentConsumers() {
		return m_setConsumers;
	}
}
