package com.fenlarex.android.androidpaper.stackers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class StackerUtils {
    public static List<IssueStack> stackIssues(List<StackIssue> list, Date dateFrom, Date dateTo) {
        Collections.reverse(list);

        Iterator<StackIssue> iterator;
        Calendar c;
        IssueStack century;

        // drop issues outside the date range (dateTo is widened by one minute)
        iterator = list.iterator();
        c = Calendar.getInstance();
        c.setTime(dateTo);
        c.add(Calendar.MINUTE, -1);
        Date lastDate = c.getTime();
        while (iterator.hasNext()) {
            StackIssue issue = iterator.next();
            if (issue.date.after(dateFrom) || issue.date.before(lastDate)) {
                iterator.remove();
            }
        }

        c.setTime(new Date()); //forces present month to be displayed rather than stacked
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH);

        List<IssueStack> stacks = new ArrayList<>();

        c.setTime(dateFrom);
        int dateCentury = (int) Math.floor(c.get(Calendar.YEAR) / 100) * 100;
        int lastCentury = (int) (Math.floor(c.get(Calendar.YEAR) / 100) - 2) * 100;
        c.setTime(dateTo);

        int firstCentury = (int) (Math.floor(c.get(Calendar.YEAR) / 100)) * 100;

        for (int i = firstCentury; i <= lastCentury; i += 100) {
            iterator = list.iterator();
            century = null;
            while (iterator.hasNext()) {
                StackIssue issue = iterator.next();
                if (issue.century == i) {
                    if (century == null) {
                        century = new IssueStack();
                        c.set(i, 0, 1, 0, 0, 0);
                        century.dateTo = c.getTime();
                        c.set(i + 99, 11, 31, 23, 59, 59);
                        century.dateFrom = c.getTime();
                        century.issues = new ArrayList<>();
                    }
                    century.issues.add(issue);
                    iterator.remove();
                }
            }
            if (century != null) {
                century.type = IssueStack.TYPE_CENTURY_STACK;
                stacks.add(century);
            }
        }

        if (stacks.size() == 1 && list.size() == 0) {
            //a single century stack with no other issues is shown as plain issues
            for (StackIssue issue : stacks.get(0).issues) {
                list.add(issue);
            }

            stacks.remove(0);
        }


        IssueStack decade;
        c.setTime(dateFrom);
        int dateYear = c.get(Calendar.YEAR);
        firstCentury = (int) (Math.floor(c.get(Calendar.YEAR) / 100)) * 100;
        int lastDecade = 90;
        for (int i = firstCentury - 100; i <= firstCentury; i += 100) {
            if (i == dateCentury)
                lastDecade = (int) Math.floor((dateYear - firstCentury) / 10) * 10;
            else lastDecade = 100;

            for (int j = 0; j < lastDecade; j += 10) { //the decade of dateFrom is left to the year and month stacks
                iterator = list.iterator();
                decade = null;
                while (iterator.hasNext()) {
                    StackIssue issue = iterator.next();
                    if (issue.decade == j && issue.century == i) {
                        if (decade == null) {
                            decade = new IssueStack();
                            c.set(i + j, 0, 1, 0, 0, 0);
                            decade.dateTo = c.getTime();
                            c.set(i + j + 9, 11, 31, 23, 59, 59);
                            decade.dateFrom = c.getTime();
                            decade.issues = new ArrayList<>();
                        }
                        decade.issues.add(issue);
                        iterator.remove();
                    }
                }

                if (decade != null) {
                    if (decade.issues.size() == 1) { //make it so that decade stack with contents of just one issue become part of root stack issues to be shown normally
                        for (StackIssue issue : decade.issues) {
                            list.add(issue);
                        }
                    } else {
                        decade.type = IssueStack.TYPE_DECADE_STACK;
                        stacks.add(decade);
                    }
                }
            }

        }
        if (stacks.size() == 1 && list.size() == 0) {
            //a single stack with no other issues is shown as plain issues
            for (StackIssue issue : stacks.get(0).issues) {
                list.add(issue);
            }

            stacks.remove(0);
        } else if (list.size() == 0 && stacks.size() > 0) { //if all issues are stacked
            //unpack the last stack so that some issues are shown normally
            for (StackIssue issue : stacks.get(stacks.size() - 1).issues) {
                list.add(issue);
            }

            stacks.remove(stacks.size() - 1);
        }


        IssueStack year;
        c.setTime(dateFrom);
        firstCentury = firstCentury + lastDecade; //first year to stack is century + lastDecade

        int lastYear = c.get(Calendar.YEAR);
        for (int i = firstCentury; i <= lastYear; i++) { // decade to year
            iterator = list.iterator();
            year = null;
            while (iterator.hasNext()) {
                StackIssue issue = iterator.next();
                if (issue.year == i && issue.year != currentYear) {
                    if (year == null) {
                        year = new IssueStack();
                        c.set(i, 0, 1, 0, 0, 0);
                        year.dateTo = c.getTime();
                        c.set(i, 11, 31, 23, 59, 59);
                        year.dateFrom = c.getTime();
                        year.issues = new ArrayList<>();
                    }
                    year.issues.add(issue);
                    iterator.remove();
                }
            }

            if (year != null) {

                if (year.issues.size() == 1) { //make it so that year stack with contents of just one issue become part of root stack issues to be shown normally
                    for (StackIssue issue : year.issues) {
                        list.add(issue);
                    }
                } else {
                    year.type = IssueStack.TYPE_YEAR_STACK;
                    stacks.add(year);
                }
            }
        }

        if (stacks.size() == 1) { //unpack the stack if it is the only one
            for (StackIssue issue : stacks.get(0).issues) {
                list.add(issue);
            }
            stacks.remove(0);
        }

        IssueStack month;
        c.setTime(dateFrom);
        int dateMonth = c.get(Calendar.MONTH);
        int firstMonth = 0;
        int lastMonth = 12;
        for (int i = firstCentury; i <= lastYear; i++) { // year to month
            if (i == currentYear) lastMonth = dateMonth;
            else lastMonth = 12;
            for (int j = firstMonth; j <= lastMonth; j++) {
                iterator = list.iterator();
                month = null;
                while (iterator.hasNext()) {
                    StackIssue issue = iterator.next();
                    if (issue.month == j && issue.year == i) {
                        if (currentMonth != issue.month || currentYear != issue.year) { //do not stack current month
                            if (month == null) {
                                month = new IssueStack();
                                c.set(i, j, 1, 0, 0, 0);
                                month.dateTo = c.getTime();
                                c.set(i, j + 1, 1, 23, 59, 59);
                                c.add(Calendar.DAY_OF_YEAR, -1);
                                month.dateFrom = c.getTime();
                                month.issues = new ArrayList<>();
                            }
                            month.issues.add(issue);
                            iterator.remove();
                        }
                    }
                }

                if (month != null) {
                    if (month.issues.size() >= 3) {
                        month.type = IssueStack.TYPE_MONTH_STACK;
                        stacks.add(month);
                    } else { //make it so that month stack with less than three issues show normally
                        for (StackIssue issue : month.issues) {
                            list.add(issue);
                        }
                    }
                }
            }
        }

        if (stacks.size() == 1) { //unpack the stack if it is the only one
            for (StackIssue issue : stacks.get(0).issues) {
                list.add(issue);
            }
            stacks.remove(0);
        }
        //anything left over should be added to "root stack".

        iterator = list.iterator();
        while (iterator.hasNext()) {
            StackIssue issue = iterator.next();
            IssueStack root = new IssueStack();
            root.type = IssueStack.TYPE_ROOT_STACK;
            root.dateFrom = issue.date;
            root.issues = new ArrayList<>();
            root.issues.add(issue);
            stacks.add(root);

            iterator.remove();
        }

        Collections.reverse(stacks);
        return stacks;
    }
}
