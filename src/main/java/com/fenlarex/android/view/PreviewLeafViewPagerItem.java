package com.fenlarex.android.view;

import android.support.v4.app.Fragment;

import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.view.carousel.Carousel;

// SKELETON: to be written (issue 4)
public class PreviewLeafViewPagerItem extends Fragment {
    public Carousel mCarousel;

    public static PreviewLeafViewPagerItem newInstance(PageSpec pageSpec, int position) {
        return new PreviewLeafViewPagerItem();
    }
}
