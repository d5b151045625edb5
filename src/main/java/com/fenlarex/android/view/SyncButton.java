package com.fenlarex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenlarex.android.androidpaper.IssuesListActivity;
import com.fenlarex.android.services.contentmanager.Issue;

// SKELETON: to be written (issue 4)
public class SyncButton extends ImageView {
    public SyncButton(Context context) { super(context); }
    public SyncButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public void prepare(IssuesListActivity activity, Issue issue) { }
}
