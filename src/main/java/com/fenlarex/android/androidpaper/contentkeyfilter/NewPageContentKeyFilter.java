/*
 * Content key filter that excludes the page given at construction and sets the maximum image size
 * index to 1 for every request.
 */
package com.fenlarex.android.androidpaper.contentkeyfilter;

import com.fenlarex.android.services.contentmanager.IContentKeyFilter;
import com.fenlarex.android.services.contentmanager.PageSpec;

public class NewPageContentKeyFilter implements IContentKeyFilter {

    PageSpec psCurrent;
    
    public NewPageContentKeyFilter(PageSpec ps) {
        psCurrent   = ps;
    }

    public PageSpec getExcludedPage() {
        return psCurrent;
    }

    public int getMaximumImageSizeIndex() {
        return 1;
    }
}
