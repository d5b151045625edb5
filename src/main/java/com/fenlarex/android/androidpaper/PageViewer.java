/*
 * Lets a component be told to show a page, with extra string arguments.
 */
package com.fenlarex.android.androidpaper;

import com.fenlarex.android.services.contentmanager.PageSpec;

public interface PageViewer {
    public void navigateToPage(PageSpec pageSpec, String args);
}
