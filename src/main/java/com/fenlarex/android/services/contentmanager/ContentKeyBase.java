package com.fenlarex.android.services.contentmanager;

/**
 * Basic functionality which callers of ContentKeys might want to use, which is nice to implement
 * on the ContentKeys.
 * 
 */
public class ContentKeyBase implements ContentKey {

    ContentKeyBase() {
    }

    @Override
    public Cacheability getCacheability() {
        return Cacheability.CACHE_NONE;
    }

    @Override
    public Issue getIssue() {
        return null;
    }

    @Override
    public String getLocalStorageFilename() {
        return null;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager icm) {
        return null;
    }

    @Override
    public Object interpretData(byte[] data) {
        return null;
    }

    @Override
    public boolean shouldBeRetainedInCache(IContentKeyFilter cmlcf) {
        return false;
    }

}
