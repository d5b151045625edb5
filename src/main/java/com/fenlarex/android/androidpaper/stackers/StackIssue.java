/*
 * Wraps an Issue with calendar fields taken from its cover date, which the stacker matches when
 * grouping issues.
 */
package com.fenlarex.android.androidpaper.stackers;

import com.fenlarex.android.services.contentmanager.Issue;

import java.util.Calendar;
import java.util.Date;

public class StackIssue {

    public int century;
    public int decade;
    public int year;
    public int month;
    int week;
    int day;
    public Issue issue;
    Date date;

    public StackIssue(Issue issue) {
        this.issue = issue;
        Calendar c = Calendar.getInstance();
        c.setTime(issue.getCoverDate());
        // For a cover year of 1987, century becomes 1900 and decade becomes 80, so decade is
        // relative to the century.
        this.century = (int) Math.floor(c.get(Calendar.YEAR) / 100) * 100;
        this.decade = ((int) Math.floor((c.get(Calendar.YEAR) - this.century) / 10) * 10);
        this.year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, so January is 0.
        this.month = c.get(Calendar.MONTH);
        this.week = c.get(Calendar.WEEK_OF_MONTH);
        this.day = c.get(Calendar.DAY_OF_WEEK);
        this.date = issue.getCoverDate();
    }
}
