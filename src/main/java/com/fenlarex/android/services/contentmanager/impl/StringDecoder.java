/*
 * Converts titles, issues, locally stored issues, page specs and search results to and from
 * tab-separated text. Each stringFrom method joins an object's fields with FIELD_SEPARATOR. The
 * matching FromStringTokenizer method pulls the same fields, in the same order, from a
 * StringTokenizer made by tokenizerForLine. A response is first split into lines with
 * tokenizerForResponse. Records nest: an issue carries its title's fields, and local issues and
 * page specs add their own fields after the issue's, while lists, dates and booleans go through
 * small private helpers.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.annotation.SuppressLint;

import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SearchResult;
import com.fenlarex.android.services.contentmanager.Title;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class StringDecoder
{
	/**
	 * Marks an empty field. StringTokenizer drops empty tokens, so an empty value between two tabs
	 * would vanish and shift every later field by one.
	 */
	public static final String BLANK_FIELD = ".";

	public static final String FIELD_SEPARATOR = "\t";

	public static String stringFromUTF8Data(byte[] data)
	{
		try
		{
			// The Java platform always supports UTF-8, so this catch only turns the checked
			// exception into an unchecked one.
			return new String(data, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException();
		}
	}

	public static StringTokenizer tokenizerForLine(String line)
	{
		// Tab, newline and carriage return each end a field, and a run of them counts as one
		// separator, which is why empty values are written as BLANK_FIELD.
		StringTokenizer st = new StringTokenizer(line, "\t\n\r");
		return st;
	}

	public static StringTokenizer tokenizerForResponse(String response)
	{
		StringTokenizer st = new StringTokenizer(response, "\n");
		return st;
	}

	public static Title titleFromStringTokenizer(StringTokenizer st) throws NumberFormatException
	{
		// Reads five tokens in the order stringFromTitle writes them. A non-numeric id throws
		// NumberFormatException and too few tokens throw NoSuchElementException; either way the
		// tokenizer is left partly consumed.
		int publisherSiteId = Integer.parseInt(st.nextToken());
		int siteId = Integer.parseInt(st.nextToken());
		String name = st.nextToken();
		boolean singleIssue = boolFromStringTokenizer(st);
		int pageSize = Integer.parseInt(st.nextToken());
		Title title = new Title(siteId, publisherSiteId, name, singleIssue, pageSize);
		return title;
	}

	public static String stringFromTitle(Title title)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(title.getPublisherSiteId());
		sb.append(FIELD_SEPARATOR).append(title.getSiteId());
		sb.append(FIELD_SEPARATOR).append(title.getName());
		sb.append(FIELD_SEPARATOR).append(stringFromBool(title.isSingleIssue()));
		sb.append(FIELD_SEPARATOR).append(title.getPageSize());
		return sb.toString();
	}

	public static PageSpec pageSpecFromStringTokenizer(StringTokenizer st, int protocolVersion)
	{
		// Reads the title fields first, then the issue fields, then the page number, the same
		// order in which stringFromPageSpec appends the page after the issue.
		Title title = StringDecoder.titleFromStringTokenizer(st);
		Issue issue = StringDecoder.issueFromStringTokenizer(st, title, protocolVersion);
		int page = Integer.parseInt(st.nextToken());
		PageSpec pageSpec = new PageSpec(page, issue);
		return pageSpec;
	}

	public static Issue issueFromStringTokenizer(StringTokenizer st, Title title, int protocolVersion)
			throws NumberFormatException
	{
		int siteId = Integer.parseInt(st.nextToken());
		String name = st.nextToken();
		int numPages = Integer.parseInt(st.nextToken());
		int contentsPage = Integer.parseInt(st.nextToken());
		Date publicationDate = parseDate(st.nextToken());
		int supplementGroup = Integer.parseInt(st.nextToken());
		int supplementIndex = Integer.parseInt(st.nextToken());
		String rangeList = st.nextToken();
		int zoomToPercentage = Integer.parseInt(st.nextToken());
		String mediaPageNumbers = st.nextToken();
		// Records from before protocol version 29 lack the last four fields. The cover date then
		// defaults to the publication date, the two numbers to 0 and the URL to BLANK_FIELD.
		Date coverDate = publicationDate;
		int zipFileSize = 0;
		int byPlaceMember = 0;
		String zipFileURL = BLANK_FIELD;
		if (protocolVersion >= 29)
		{
			coverDate = parseDate(st.nextToken());
			zipFileSize = Integer.parseInt(st.nextToken());
			byPlaceMember = Integer.parseInt(st.nextToken());
			zipFileURL = st.nextToken();
		}
		Issue issue = new Issue(siteId, name, numPages, title, contentsPage, publicationDate,
				supplementGroup, supplementIndex, parsePageRanges(rangeList, numPages),
				zoomToPercentage, parseMediaPageNumbers(mediaPageNumbers), coverDate, zipFileSize,
				byPlaceMember, zipFileURL);
		// The caller gets whatever Issue.resolveToSharedIssue returns for the new object, which
		// need not be the object built above.
		Issue sharedIssue = Issue.resolveToSharedIssue(issue, true);
		return sharedIssue;
	}

	public static String stringFromIssue(Issue issue)
	{
		StringBuffer sb = new StringBuffer();
		// The issue is always written in the version 29 layout: a literal proto token and the
		// version come before the title, and the record ends with the four fields that
		// issueFromStringTokenizer reads only from version 29 on.
		int protocolVersion = 29;
		sb.append("proto").append(FIELD_SEPARATOR).append(protocolVersion);
		sb.append(FIELD_SEPARATOR).append(stringFromTitle(issue.getTitle()));
		sb.append(FIELD_SEPARATOR).append(issue.getSiteId());
		sb.append(FIELD_SEPARATOR).append(issue.getName());
		sb.append(FIELD_SEPARATOR).append(issue.getNumPages());
		sb.append(FIELD_SEPARATOR).append(issue.getContentsPage());
		sb.append(FIELD_SEPARATOR).append(stringFromDate(issue.getPublicationDate()));
		sb.append(FIELD_SEPARATOR).append(issue.getSupplementGroup());
		sb.append(FIELD_SEPARATOR).append(issue.getSupplementIndex());
		sb.append(FIELD_SEPARATOR).append(stringFromPageRanges(issue.getFullAccessPageRanges()));
		sb.append(FIELD_SEPARATOR).append(issue.getZoomToPercentage());
		sb.append(FIELD_SEPARATOR).append(stringFromMediaPageNumbers(issue.getMediaPageNumbers()));
		sb.append(FIELD_SEPARATOR).append(stringFromDate(issue.getCoverDate()));
		sb.append(FIELD_SEPARATOR).append(issue.getZipFileSize());
		sb.append(FIELD_SEPARATOR).append(issue.getByPlaceMember());
		sb.append(FIELD_SEPARATOR).append(issue.getZipFileURL());

		return sb.toString();
	}

	public static SearchResult searchResultFromStringTokenizer(StringTokenizer st,
			PageSpec pageSpec)
	{
		String tag = st.nextToken();
		String searchText = st.nextToken();
		SearchResult sr = new SearchResult(pageSpec, tag, searchText);
		return sr;
	}

	public static String stringFromLocalIssue(LocalIssue localIssue)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(stringFromIssue(localIssue.getIssue()));
		// These three fields follow the issue in the order localIssueFromStringTokenizer reads
		// them back.
		sb.append(FIELD_SEPARATOR).append(localIssue.getNumPagesDownloaded());
		sb.append(FIELD_SEPARATOR).append(stringFromBool(localIssue.isDownloadWasRestricted()));
		sb.append(FIELD_SEPARATOR).append(localIssue.getSyncVersion());
		return sb.toString();
	}

	public static LocalIssue localIssueFromStringTokenizer(StringTokenizer st, int protocolVersion)
	{
		try
		{
			Title title = StringDecoder.titleFromStringTokenizer(st);
			Issue issue = issueFromStringTokenizer(st, title, protocolVersion);
			int numPagesDownloaded = Integer.parseInt(st.nextToken());
			boolean downloadWasRestricted = boolFromStringTokenizer(st);
			int syncVersion = Integer.parseInt(st.nextToken());
			LocalIssue localIssue = new LocalIssue(issue, numPagesDownloaded,
					downloadWasRestricted, syncVersion);
			return localIssue;
		}
		catch (Exception e)
		{
			// unreadable entries are ignored and yield null
			return null;
		}
	}

	public static String stringFromPageSpec(PageSpec pageSpec)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(stringFromIssue(pageSpec.getIssue()));
		sb.append(FIELD_SEPARATOR).append(pageSpec.getPage());
		return sb.toString();
	}

	private static List<Issue.PageRange> parsePageRanges(String rangeList, int numPages)
	{
		List<Issue.PageRange> pageRanges = new LinkedList<Issue.PageRange>();
		if (isBlankField(rangeList) == false)
		{
			StringTokenizer st = new StringTokenizer(rangeList, ",");
			while (st.hasMoreTokens())
			{
				StringTokenizer elemSt = new StringTokenizer(st.nextToken(), "-");
				int low = Integer.parseInt(elemSt.nextToken());
				int high = Integer.parseInt(elemSt.nextToken());
				// Widens each range to whole pairs: a low page above 1 is rounded down to even,
				// and a high page below numPages is rounded up to odd. With numPages 20, "3-6"
				// becomes pages 2 to 7, stored as location 2 and length 6. With numPages 5, "1-5"
				// stays location 1, length 5.
				if (low > 1)
				{
					low = (low / 2) * 2;
				}
				if (high < numPages)
				{
					high = ((high / 2) * 2) + 1;
				}
				pageRanges.add(new Issue.PageRange(low, high - low + 1));
			}
		}
		return pageRanges;
	}

	private static String stringFromPageRanges(List<Issue.PageRange> pageRanges)
	{
		// Writes each range as first-last and joins them with commas, so location 2 with length 6
		// becomes "2-7". An empty list becomes BLANK_FIELD so the field keeps its place.
		String retVal = (pageRanges.size() == 0) ? BLANK_FIELD : "";
		String separator = "";
		for (Issue.PageRange pageRange : pageRanges)
		{
			retVal += separator;
			retVal += (pageRange.getLocation() + "-" + (pageRange.getLocation() + pageRange
					.getLength() - 1));
			separator = ",";
		}
		return retVal;
	}

	private static List<Integer> parseMediaPageNumbers(String pageNumListStr)
	{
		List<Integer> mediaPageNumbers = new LinkedList<Integer>();
		if (isBlankField(pageNumListStr) == false)
		{
			StringTokenizer elemSt = new StringTokenizer(pageNumListStr, ",");
			while (elemSt.hasMoreTokens())
			{
				// Each comma-separated entry must be an integer, or NumberFormatException ends the
				// parse.
				Integer pageNum = Integer.parseInt(elemSt.nextToken());
				mediaPageNumbers.add(pageNum);
			}
		}
		return mediaPageNumbers;
	}

	private static String stringFromMediaPageNumbers(List<Integer> pageNumbers)
	{
		String retVal;
		if (pageNumbers.size() == 0)
		{
			retVal = BLANK_FIELD;
		}
		else
		{
			retVal = "";
			String separator = "";
			for (Integer pageNumber : pageNumbers)
			{
				retVal += (separator + pageNumber);
				separator = ",";
			}
		}
		return retVal;
	}

	private static boolean isBlankField(String field)
	{
		return field.equals(BLANK_FIELD);
	}

	private static Date parseDate(String dateStr)
	{
		Date d;
		try
		{
			// Dates are plain yyyyMMdd in the default time zone, matching stringFromDate. A
			// malformed date comes out as IllegalStateException rather than ParseException.
			DateFormat df = new SimpleDateFormat("yyyyMMdd");
			d = df.parse(dateStr);
		}
		catch (ParseException e)
		{
			throw new IllegalStateException();
		}
		return d;
	}

	@SuppressLint("SimpleDateFormat")
	private static String stringFromDate(Date date)
	{
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		String retVal = df.format(date);
		return retVal;
	}

	public static boolean boolFromStringTokenizer(StringTokenizer st)
	{
		String boolStr = st.nextToken();
		// Only the exact text "true" gives true; any other token, including "TRUE", reads as
		// false.
		boolean retVal = boolStr.equals("true");
		return retVal;
	}

	private static String stringFromBool(boolean b)
	{
		return b ? "true" : "false";
	}
}
