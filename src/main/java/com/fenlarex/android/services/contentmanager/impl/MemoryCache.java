/*
 * Holds fetched content objects in a map keyed by ContentKey, so lookups depend on the keys'
 * equals and hashCode. Every method synchronizes on the instance, so puts, lookups and clearing
 * may come from different threads. clearCacheExcept lets each key decide through its own
 * shouldBeRetainedInCache whether it survives a filter, and describeCache counts entries by key
 * type as a one-line summary.
 */
package com.fenlarex.android.services.contentmanager.impl;

import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.IContentKeyFilter;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.PageSpec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * In-memory cache of content keyed by ContentKey
 *
 */
class MemoryCache {
	
	/**
	 * Values are untyped, so callers cast what they get back; an absent key yields null.
	 */
	private Map<ContentKey, Object> m_mapContentByKey = new HashMap<ContentKey, Object>();
	
	synchronized Object getContentForKey(ContentKey key) {
		return m_mapContentByKey.get(key);
	}
	
	synchronized void putContent(Object content, final ContentKey key) {
		// A second put for an equal key replaces the earlier content.
		m_mapContentByKey.put(key, content);
	}
	
	synchronized void clearCacheExcept(final IContentKeyFilter contentKeyFilter) {

		// The keys are copied first so entries can be removed from the map during the loop.
		Set<ContentKey> hs = new HashSet<ContentKey>(m_mapContentByKey.keySet());
		
		Iterator<ContentKey> itKeys = hs.iterator();
		while (itKeys.hasNext()) {
			ContentKey contentKey = itKeys.next();

			if (!contentKey.shouldBeRetainedInCache(contentKeyFilter)) {
				m_mapContentByKey.remove(contentKey);
			}
			
		}
		
	}
	
	synchronized void clearCache() {
		m_mapContentByKey.clear();
	}
	
	synchronized String describeCache() {
		
		int nNumThumbs = 0;
		int nNumFullPages = 0;
		int nNumPages = 0;
		int nNumOthers = 0;
		
		Set<ContentKey> hs = new HashSet<ContentKey>(m_mapContentByKey.keySet());
		
		Iterator<ContentKey> itKeys = hs.iterator();
		while (itKeys.hasNext()) {
			ContentKey contentKey = itKeys.next();
			if (contentKey instanceof ImageSpec) {
				ImageSpec is = (ImageSpec)contentKey;
				// Image keys are counted by size index; other sizes, and keys that are neither
				// images nor pages, count as "other".
				if (is.getSizeIndex() == ImageSpec.SIZE_THUMB) {
					nNumThumbs++;
				} else if (is.getSizeIndex() == ImageSpec.SIZE_FULL) {
					nNumFullPages++;
				} else {
					nNumOthers++;
				}
			} else if (contentKey instanceof PageSpec) {
				nNumPages++;
			} else {
				nNumOthers++;
			}
		}
		
		return ("Cache contents: " + nNumThumbs + " thumbs, " + nNumFullPages + " fullpages, " +
				nNumPages + " pages, " + nNumOthers + " other");
	}

}
