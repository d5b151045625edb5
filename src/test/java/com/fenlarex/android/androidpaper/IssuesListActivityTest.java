/*
 * Tests the issues screen and the date-based stacking behind it. The first two tests start the
 * screen with and without a title extra and wait for its grid. They then check the rows, the
 * reader launch with the saved page, a swipe refresh and the offline refusal. The other tests
 * build StackIssue lists by hand and call StackerUtils.stackIssues with a current date and an
 * earliest date, checking which root, month, year or decade stacks come out. The helpers month and
 * issues build those lists.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.stackers.IssueStack;
import com.fenlarex.android.androidpaper.stackers.StackIssue;
import com.fenlarex.android.androidpaper.stackers.StackerUtils;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssuesListActivityTest {

    @Test
    public void listsTheMagazinesIssuesOpensTheReaderAndRefreshes() throws Exception {
        Application app = AppHost.start();
        // As TitlesListActivity hands on in this flavor: a null title, found through listTitles.
        Intent intent = new Intent(app, IssuesListActivity.class)
                .putExtra(IssuesListActivity.KEY_TITLE, (Parcelable) null);
        IssuesListActivity issues = Robolectric.buildActivity(IssuesListActivity.class, intent).setup().get();
        GridView grid = issues.findViewById(R.id.issues_view_id);
        // Two rows, newest first: April above March.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2));
        assertEquals("Gramophone Monthly", issues.getSupportActionBar().getTitle());
        assertEquals("April 2024", ((TextView) grid.getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("March 2024", ((TextView) grid.getChildAt(1).findViewById(R.id.row_title)).getText());

        // An issue opens the reader at the page saved for it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent reader = shadowOf(issues).getNextStartedActivity();
        assertEquals(AndroidPaperActivity.class.getName(), reader.getComponent().getClassName());
        PageSpec saved = SettingsFile.getInstance(app).getPageSpec();
        assertEquals(52402, saved.getIssue().getSiteId());
        assertEquals(1, saved.getPage());

        // Swipe to refresh asks the server again and ends with the spinner off.
        SwipeRefreshLayout swipe = issues.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout keeps its listener private, so it is read by reflection and called in
        // place of a pull gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on by hand, as a pull would, so the wait below can see the screen
        // turn it off when the refresh ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(AppHost.waitFor(() -> !swipe.isRefreshing()));
        // The refresh reloads the same two issues.
        assertEquals(2, grid.getAdapter().getCount());

        // Offline, an issue not synced does not open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Position 1, March, with no active network: nothing is started and a toast explains why.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertNull(shadowOf(issues).getNextStartedActivity());
        assertEquals(app.getString(R.string.unsynced_issue_but_offline_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsWithoutExtrasAsTheTopLevelList() {
        Application app = AppHost.start();
        // No extras at all, unlike the first test's null title; the screen still finds the
        // magazine and lists its two issues.
        IssuesListActivity issues = Robolectric.buildActivity(IssuesListActivity.class,
                new Intent(app, IssuesListActivity.class)).setup().get();
        GridView grid = issues.findViewById(R.id.issues_view_id);
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2));
        assertEquals("Gramophone Monthly", issues.getSupportActionBar().getTitle());
    }

    @Test
    public void aYearStackOpensOntoItsIssues() {
        Title title = new Title(1201, 300, "Gramophone Monthly", false, 0);
        List<StackIssue> all = new ArrayList<>();
        // Twenty-four issues, one per month of 2024 and 2023, newest first; year*100+month keeps
        // ids distinct, e.g. 202411 for December 2024.
        for (int year = 2024; year >= 2023; year--) {
            for (int month = 11; month >= 0; month--) {
                Date date = new GregorianCalendar(year, month, 1).getTime();
                all.add(new StackIssue(new Issue(year * 100 + month, "Issue", 6, title, 2, date, 0, 0,
                        null, 100, null, date, 0, 0, null)));
            }
        }
        // The copy gives the nested call the full list again, whatever the first call does to its
        // argument.
        List<StackIssue> copy = new ArrayList<>(all);
        Date now = new Date();
        // A start in 1500 puts every issue inside the range.
        Date longAgo = new GregorianCalendar(1500, 0, 1).getTime();
        List<IssueStack> top = StackerUtils.stackIssues(all, now, longAgo);
        // With now after every issue, the two years become two stacks, a year stack for 2024
        // first.
        assertEquals(2, top.size());
        assertEquals(IssueStack.TYPE_YEAR_STACK, top.get(0).type);
        assertEquals(2024, top.get(0).issues.get(0).year);

        // The nested list is the same issues within the stack's range: the year's twelve issues.
        List<IssueStack> inner = StackerUtils.stackIssues(copy, top.get(0).dateFrom, top.get(0).dateTo);
        assertEquals(12, inner.size());
        assertEquals(IssueStack.TYPE_ROOT_STACK, inner.get(0).type);
        assertEquals(11, inner.get(0).issues.get(0).month);
    }

    @Test
    public void aDecadeStackedLastCenturyLeavesThisCenturysDecadesToStack() {
        // Two issues from the 1980s, two from the 2000s and one dated now.
        Date now = new Date();
        List<IssueStack> top = StackerUtils.stackIssues(issues(month(1985, 5), month(1986, 5),
                month(2005, 5), month(2006, 5), now), now, new GregorianCalendar(1500, 0, 1).getTime());
        // this month's issue, the 2000s, the 1980s
        assertEquals(3, top.size());
        // Index 1 must be the 2000s: 2005 and 2006 divided by ten both give 200.
        assertEquals(IssueStack.TYPE_DECADE_STACK, top.get(1).type);
        assertEquals(200, top.get(1).issues.get(0).year / 10);
    }

    @Test
    public void thisMonthsIssuesStayUnstackedBesideOlderDecades() {
        Date now = new Date();
        // now is passed twice, so two issues fall in this month.
        List<IssueStack> top = StackerUtils.stackIssues(issues(month(2005, 5), month(2006, 5), month(2012, 5),
                now, now), now, new GregorianCalendar(1500, 0, 1).getTime());
        for (IssueStack stack : top) {
            // The identity check finds the two issues built from that same Date object; each must
            // sit in a root stack, not a group.
            if (stack.issues.get(0).issue.getCoverDate() == now) {
                assertEquals(IssueStack.TYPE_ROOT_STACK, stack.type);
            }
        }
    }

    @Test
    public void aMonthOfThisYearStacksAfterAnIssueOfLastYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // GregorianCalendar months count from zero, so m is December (11) unless the current month
        // is December, then November (10), keeping the three issues out of the current month.
        int m = Calendar.getInstance().get(Calendar.MONTH) == 11 ? 10 : 11;   // not this month
        // The reference date is the last minute of this year, so all of them lie before it.
        List<IssueStack> top = StackerUtils.stackIssues(issues(month(2005, 5), month(2006, 5), month(2013, 5),
                month(2014, 5), month(year - 1, 0), month(year, m), month(year, m), month(year, m)),
                new GregorianCalendar(year, 11, 31, 23, 59).getTime(), new GregorianCalendar(1500, 0, 1).getTime());
        // Three issues of one month this year, beside one from January last year, must form a
        // month stack.
        assertTrue(top.stream().anyMatch(stack -> stack.type == IssueStack.TYPE_MONTH_STACK));
    }

    private static Date month(int year, int month) {
        // month is zero-based, as GregorianCalendar takes it; the day is always the first.
        return new GregorianCalendar(year, month, 1).getTime();
    }

    private static List<StackIssue> issues(Date... dates) {
        Title title = new Title(1201, 300, "Gramophone Monthly", false, 0);
        List<StackIssue> issues = new ArrayList<>();
        for (Date date : dates) {
            // Every issue gets id 0 and the same title; only the dates differ.
            issues.add(new StackIssue(new Issue(0, "Issue", 6, title, 2, date, 0, 0, null, 100, null, date, 0, 0, null)));
        }
        return issues;
    }
}
