/*
 * Holds one display group: a type code (a single root entry, or a month, year, decade or century
 * stack), its issues, and its date bounds.
 */
package com.fenlarex.android.androidpaper.stackers;

import java.util.Date;
import java.util.List;

public class IssueStack {
    public static final int TYPE_ROOT_STACK = 0;
    public static final int TYPE_MONTH_STACK = 1;
    public static final int TYPE_YEAR_STACK = 2;
    public static final int TYPE_DECADE_STACK = 3;
    public static final int TYPE_CENTURY_STACK = 4;
    public int type = TYPE_ROOT_STACK;
    public List<StackIssue> issues;
    public Date dateFrom;
    public Date dateTo;
}
