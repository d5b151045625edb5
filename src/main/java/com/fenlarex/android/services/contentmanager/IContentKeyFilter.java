package com.fenlarex.android.services.contentmanager;

/**
 * IContentKeyFilter is used by the ContentManager to decide which items held in the memory cache
 * should be retained when the cache is groomed.
 */
public interface IContentKeyFilter {
    /**
     * Retrieves the page currently being viewed, whose content (and that of adjacent pages)
     * should be retained in the cache.
     *
     * @return The page spec which should be kept cached.
     */
    public PageSpec getExcludedPage();

    /**
     * Retrieves the largest image size index which should be retained in the cache.
     *
     * @return Largest size index to retain.
     */
    public int getMaximumImageSizeIndex();
}
