/*
 * Front end for content requests: it serves cached objects from MemoryCache when allowed,
 * otherwise it merges requests for the same key into one ContentRetriever held in m_mapRetrievers
 * until that retriever removes itself. LocalStore and ConnectionManager are created lazily by
 * ensureServiceReady on the first call that has a Context. When there is no external storage m_ls
 * stays null, and methods then return empty or false or throw NoExternalStorageException. Both
 * cache hits and retriever results reach consumers through a post to m_handler, so delivery is
 * never on the caller's stack.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.fenlarex.android.services.contentmanager.Cacheability;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.IContentKeyFilter;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.TitleListKey;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContentManager implements com.fenlarex.android.services.contentmanager.ContentManager {
	/**
	 * 30 * 1048576 = 31,457,280 bytes, which fits in int arithmetic before widening.
	 */
	private final long MIN_FREE_SPACE_FOR_SYNC = 30*1048576;		// 30 MB
	private final MemoryCache m_mc = new MemoryCache();
	private LocalStore m_ls = null;
	private IConnectionManager m_icm = null;
	private final Map<ContentKey, ContentRetriever> m_mapRetrievers = new HashMap<ContentKey, ContentRetriever>();
	/**
	 * new Handler() binds to the Looper of the thread that constructs this manager, so posted
	 * deliveries run on that thread.
	 */
	private final Handler m_handler = new Handler();
	private Credentials m_credentials = null;
	
	@Override
	public URL URLForLocalContent(ContentKey ick)
	{
		// TODO Stub!
		return null;
	}

	@Override
	public void requestContent(ContentKey ick, ContentConsumer cc, boolean bMemCacheIfAppropriate, Context ctx)
	{
		// Must run first, because the retriever created below is handed m_ls and asks this manager
		// for the connection manager.
		ensureServiceReady(ctx);
		Object oContent = null;
		// The memory cache is only consulted when the key is cacheable and the caller allows it;
		// otherwise a fresh fetch is made.
		if( (ick.getCacheability()!=Cacheability.CACHE_NONE) && bMemCacheIfAppropriate)
			oContent = m_mc.getContentForKey(ick);

		if(oContent!=null) {
			dispatchContent(ick, oContent, cc);
		} else {
			// One retriever per key: a second request for a key still in flight joins the existing
			// retriever's consumer set instead of fetching again.
			ContentRetriever cr = m_mapRetrievers.get(ick);
			if(cr==null) {
				cr = new ContentRetriever(ick, m_mc, m_ls, this, m_handler, ctx);
				m_mapRetrievers.put(ick, cr);
			}
			cr.addConsumer(cc, bMemCacheIfAppropriate);				// Synchronous - OK

			// A retriever joined by a later consumer is already running and must not be started
			// again.
			if(!cr.isStarted())
				cr.start();
		}
	}

	@Override
	public void cancelContent(ContentKey ick, ContentConsumer cc)
	{
		ContentRetriever cr = m_mapRetrievers.get(ick);
		// No retriever means nothing is pending for that key, so the cancel has no effect.
		if(cr!=null)
			cr.removeConsumer(cc);
	}

	@Override
	public void clearMemoryCache()
	{
		m_mc.clearCache();
	}

	@Override
	public void clearMemoryCacheExcept(IContentKeyFilter icf)
	{
		m_mc.clearCacheExcept(icf);
	}

	@Override
	public List<LocalIssue> listLocalIssues()
	{
		// This method takes no Context, so it returns empty until some other call has created the
		// store.
		if(m_ls==null)
			return new LinkedList<>();		// Empty list

		return m_ls.listAvailableIssues();
	}

	@Override
	public LocalIssue retrieveLocalIssue(Issue issue, boolean bLoadPageInfo, Context ctx) throws NoExternalStorageException
	{
		ensureServiceReady(ctx);
		if(m_ls==null)
			throw new NoExternalStorageException("No external storage detected.");

		return m_ls.retrieveLocalIssue(issue, bLoadPageInfo, ctx);
	}

	@Override
	public void removeLocalIssue(Issue issue, Context ctx)
	{
		try {
			// The exception thrown when there is no storage is caught immediately, so removal does
			// nothing in that case.
			ensureServiceReady(ctx);
			if(m_ls==null)
				throw new NoExternalStorageException("No external storage detected.");
			m_ls.removeIssueFromStore(issue, ctx);
		} catch (NoExternalStorageException e) {
		}
	}

	@Override
	public void removeAllLocalIssues(Context ctx) throws NoExternalStorageException
	{
		ensureServiceReady(ctx);
		// With no store listLocalIssues returns an empty list, so the loop never dereferences a
		// null m_ls.
		List<LocalIssue> issues = listLocalIssues();
		for (LocalIssue localIssue : issues) {
			m_ls.removeIssueFromStore(localIssue.getIssue(), ctx);
		}
	}

	@Override
	public void updateLocalIssue(LocalIssue li, Context ctx) throws NoExternalStorageException
	{
		ensureServiceReady(ctx);
		if(m_ls==null)
			throw new NoExternalStorageException("No external storage detected.");
		m_ls.updateLocalIssue(li, ctx);
	}

	@Override
	public boolean isKeyAvailableLocally(ContentKey icd, Context ctx)
	{
		ensureServiceReady(ctx);
		if(m_ls==null)
			return false;

		return m_ls.isKeyAvailableLocally(icd);
	}

	@Override
	public boolean isDiskSpaceLow()
	{
		// Without a store, space is reported as not low.
		if(m_ls!=null)
			return (m_ls.bytesFreeForStorage()<MIN_FREE_SPACE_FOR_SYNC);
		else
			return false;
	}

	@Override
	public boolean isLocalStorageDisabled()
    {
        return (m_ls == null || m_ls.isDisabled());
    }
	
	@Override
	public Credentials getCredentials()
	{
		return m_credentials;
	}

	@Override
	public void setCredentials(Credentials credentials)
	{
		m_credentials = credentials;
	}
	
	@Override
	// TODO Move this into settings??
	public PageSpec calculateDefaultPageSpec(Context ctx)
	{
		ensureServiceReady(ctx);
		
		PageSpec pageSpec = null;
		// Search local store
		List<LocalIssue> listIssues = listLocalIssues();
		// The first issue with downloaded pages sets pageSpec, but scanning continues past
		// supplements, where the supplement index is nonzero, looking for a main issue. For the
		// list [supplement with pages, main with pages] the main issue wins; if only supplements
		// have pages, the last of them is used.
		for (LocalIssue candidate : listIssues) {	// Assuming they are listed newest first
			if(candidate.getNumPagesDownloaded()>0) {
				pageSpec = new PageSpec(1, candidate.getIssue());
				if(candidate.getIssue().getSupplementIndex()==0)		// Main issue found
					break;		// for
			}
		}
		// Nothing usable on disk, so fall back to asking the server.
		if(pageSpec==null) {		// Issue not found locally - check store for subscriptions
			pageSpec = findPageSpecForLatestIssue(ctx);
		}
		return pageSpec;
	}

	@Override
	public PageSpec findPageSpecForLatestIssue(Context ctx)
	{
		PageSpec pageSpec = null;
		SynchronousContentDownloader scd = new SynchronousContentDownloader(this);
		@SuppressWarnings("unchecked")
		List<Map<String,Object>> listPubs = (List<Map<String, Object>>) scd.downloadContent(new TitleListKey(), false, ctx);
		if(listPubs!=null) {
			// Publications and their titles are walked in order, and the first title with a
			// non-empty issue list gives page 1 of its first listed issue. The inner break leaves
			// only the title loop, so the check below ends the outer loop.
			for (Map<String,Object> mapPub : listPubs) {
				@SuppressWarnings("unchecked")
				List<Title> listTitles = (List<Title>) mapPub.get("titles");
				for (Title title : listTitles) {
					@SuppressWarnings("unchecked")
					List<Issue> listIssues = (List<Issue>) scd.downloadContent(new IssueListKey(title), false, ctx);
					if(listIssues!=null && listIssues.size()>0) {
						pageSpec = new PageSpec(1, listIssues.get(0));
						break;
					}
				}
				if(pageSpec!=null)
					break;
			}
		}
		return pageSpec;
	}
	
	void removeContentRetriever(ContentRetriever cr)
	{
		// Removes the entry only if the map still holds this exact retriever, so a late callback
		// from an older retriever cannot remove a newer one registered for the same key.
		ContentRetriever cr2 = m_mapRetrievers.get(cr.getContentKey());
		if(cr2==cr)
			m_mapRetrievers.remove(cr.getContentKey());
	}

	private void dispatchContent(final ContentKey ick, final Object oContent, final ContentConsumer cc)
	{
		m_handler.post(new Runnable() {
            @Override
			public void run() {
				cc.handleContent(oContent, ick);
			}
		});
	}

	@Override
	public IConnectionManager getConnectionManager(Context ctx)
	{
		ensureServiceReady(ctx);
		return m_icm;
	}

	@Override
	public LocalStore getLocalStore()
	{
		return m_ls;
	}

	@Override
	public boolean isStoringIssue(Context c, Issue issue)
	{
		if (m_ls != null) {
			return m_ls.isStoringIssue(issue);
		}
		return false;
	}
	
	private void ensureServiceReady(Context ctx)
	{
		if(m_ls==null) {
			try
			{
				// The LocalStore constructor throws when there is no external storage; m_ls then
				// stays null and creation is tried again on the next call.
				m_ls = new LocalStore(ctx);
			}
			catch (NoExternalStorageException nese)
			{
				m_ls = null;
			}
		}
		
		if(m_icm==null) {
			m_icm = new ConnectionManager((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
		}
	}
}
