package com.fenlarex.android.services.contentmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Encapsulates issues from the server
 * 
 * 
 */
public class Issue implements Parcelable {

	/**
	 * 
	 * Helper struct that represents NSMakeRange. Needed to convert C-based
	 * arrays from the server.
	 * 
	 */
	public static class PageRange {
		int location;
		int length;

		/**
		 * Constructs PageRange with the given parameters
		 * 
		 * @param location
		 * @param length
		 */
		public PageRange(int location, int length) {
			super();
			this.location = location;
			this.length = length;
		}

		/**
		 * 
		 * @param nPageNumber
		 * @return true if nPageNumber falls within the receiver's range,
		 *         otherwise returns false
		 */
		public boolean contains(int nPageNumber) {
			return nPageNumber >= this.location
					&& nPageNumber - this.location < this.length;
		}

		/**
		 * 
		 * @return page location
		 */
		public int getLocation() {
			return location;
		}

		/**
		 * 
		 * @return page length
		 */
		public int getLength() {
			return length;
		}

		/**
		 * Returns readable string
		 */
		@Override
		public String toString() {
			return "PageRange: location: " + location + " length: " + length;
		}

	}

	private Title m_title;
	private int m_nSiteId;
	private String m_svName;
	private int m_nNumPages;
	private int m_nContentsPage;
	private Date m_dtPublicationDate;
	private int m_nSupplementGroup;
	private int m_nSupplementIndex;
	private List<PageRange> m_ltFullAccessPageRanges;
	private int m_nZoomToPercentage;
	private List<Integer> m_ltMediaPageNumbers;
	private Date m_dtCoverDate;
	private int m_nZipFileSize;
	private int m_nByPlaceMember;
	private String m_svZipFileURL;

	/**
	 * Issue constructor.
	 * 
	 * Should not need to call this directly.
	 * 
	 * Issues are shared by site id; pass a new instance through
	 * resolveToSharedIssue to get the shared one.
	 * 
	 * @param siteId
	 *            Site id, e.g. 2618
	 * @param name
	 *            Readable name, e.g. Foreword
	 * @param numPages
	 *            Number of pages
	 * @param title
	 *            Parent Title instance
	 * @param contentsPage
	 *            Contents page ordinal
	 * @param publicationDate
	 *            Publication date as Date
	 * @param supplementGroup
	 *            Supplement group
	 * @param supplementIndex
	 *            Supplement index (index within supplement group)
	 * @param fullAccessPageRanges
	 *            Full access pages for issue
	 * @param zoomToPercentage
	 *            Starting zoom percentage for maintaining scale across issues in
	 *            an edition
	 * @param mediaPageNumbers
	 *            Media page numbers as a list
	 * @param coverDate
	 *            Cover date as Date
	 * @param zipFileSize
	 * @param byPlaceMember
	 * @param zipFileURL
	 */
	public Issue(int siteId, String name, int numPages, Title title,
			int contentsPage, Date publicationDate, int supplementGroup,
			int supplementIndex, List<PageRange> fullAccessPageRanges,
			int zoomToPercentage, List<Integer> mediaPageNumbers,
			Date coverDate, int zipFileSize, int byPlaceMember, String zipFileURL) {
		m_nSiteId = siteId;
		m_svName = name;
		m_nNumPages = numPages;
		m_title = title;
		m_nContentsPage = contentsPage;
		m_dtPublicationDate = publicationDate;
		m_nSupplementGroup = supplementGroup;
		m_nSupplementIndex = supplementIndex;
		m_nZoomToPercentage = zoomToPercentage;
		m_dtCoverDate = coverDate;
		m_nZipFileSize = zipFileSize;
		m_nByPlaceMember = byPlaceMember;
		m_svZipFileURL = zipFileURL;

		// No ranges given means the whole issue is fully accessible
		if (fullAccessPageRanges == null || fullAccessPageRanges.size() == 0) {
			fullAccessPageRanges = new LinkedList<PageRange>();
			fullAccessPageRanges.add(new PageRange(1, numPages));
		}
		m_ltFullAccessPageRanges = new LinkedList<PageRange>(
				fullAccessPageRanges);

		// initialise default media-bearing page numbers
		if (mediaPageNumbers == null) {
			mediaPageNumbers = new LinkedList<Integer>();
		}
		m_ltMediaPageNumbers = new LinkedList<Integer>(mediaPageNumbers);
	}

	/**
	 * 
	 * @return Site id, e.g. 2618
	 */
	public int getSiteId() {
		return m_nSiteId;
	}

	/**
	 * 
	 * @return Readable name, e.g. Foreword
	 */
	public String getName() {
		return m_svName;
	}

	/**
	 * 
	 
	 * @return Number of pages
	 */
	public int getNumPages() {
		return m_nNumPages;
	}

	/**
	 * 
	 * @return Parent Title instance
	 */
	public Title getTitle() {
		return m_title;
	}

	/**
	 * 
	 * @return Contents page ordinal
	 */
	public int getContentsPage() {
		return m_nContentsPage;
	}

	/**
	 * 
	 * @return Publication date as Date
	 */
	public Date getPublicationDate() {
		return m_dtPublicationDate;
	}

	/**
	 * 
	 * @return Supplement group
	 */
	public int getSupplementGroup() {
		return m_nSupplementGroup;
	}

	/**
	 * 
	 * @return Supplement index (index within supplement group)
	 */
	public int getSupplementIndex() {
		return m_nSupplementIndex;
	}

	/**
	 * 
	 
	 * @return Full access pages for issue
	 */
	public List<PageRange> getFullAccessPageRanges() {
		return Collections.unmodifiableList(m_ltFullAccessPageRanges);
	}

	/**
	 * 
	 * @return Starting zoom percentage for maintaining scale across issues in an edition
	 */
	public int getZoomToPercentage() {
		return m_nZoomToPercentage;
	}

	/**
	 * 
	 * @return Media page numbers as a list
	 */
	public List<Integer> getMediaPageNumbers() {
		return Collections.unmodifiableList(m_ltMediaPageNumbers);
	}

	/**
	 * 
	 * @return Cover date as Date
	 */
	public Date getCoverDate() {
		return m_dtCoverDate;
	}

	/**
	 * 
	 * @return Zip file size
	 */
	public int getZipFileSize() {
		return m_nZipFileSize;
	}

	/**
	 * 
	 * @return By-place member
	 */
	public int getByPlaceMember() {
		return m_nByPlaceMember;
	}

	/**
	 * 
	 * @return Zip file URL
	 */
	public String getZipFileURL() {
		return m_svZipFileURL;
	}

	/* Static members & methods */

	// Rough caching mechanism to ensure that all classes
	// referencing an Issue with a given site id
	// refer to the same instance
	private static HashMap<Integer, Issue> s_mapIssues;

	/**
	 * Examines whether a shared instance already exists within the shared map. If it
	 * does, it is returned from within the shared static map. If not, the
	 * provided instance is returned
	 * 
	 * @param bRefreshWithInstance
	 *            If true, the content of the provided instance is used to
	 *            update the properties of the shared instance
	 * @param issue
	 *            Issue instance
	 */
	public static Issue resolveToSharedIssue(Issue issue,
			boolean bRefreshWithInstance) {
		synchronized (Issue.class) {
			if (s_mapIssues == null) {
				s_mapIssues = new HashMap<Integer, Issue>();
			}

			Issue sharedIssue;
			Integer key = issue.getSiteId();
			if ((sharedIssue = s_mapIssues.get(key)) == null) {
				s_mapIssues.put(key, issue);
			} else {
				if (bRefreshWithInstance)
					sharedIssue.updateFromIssue(issue);
				issue = sharedIssue;
			}
			return issue;
		}
	}

	/**
	 * Implemented equality for object comparison
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof Issue) {
			return ((Issue) o).getSiteId() == this.getSiteId();
		} else {
			return false;
		}
	}

	/**
	 * Implemented hash code for object comparison
	 */
	@Override
	public int hashCode() {
		return m_nSiteId;
	}
	
	/**
	 * Returns readable string
	 */
	@Override
	public String toString() {
		return "Issue: " + m_svName + " (" + m_nSiteId + ")  of " + m_title;
	}

	/**
	 * Informs whether full access is granted for a specified page number
	 */
	public boolean isFullAccessGrantedForPage(int nPageNumber) {
		for (PageRange pr : m_ltFullAccessPageRanges) {
			if (pr.contains(nPageNumber))
				return true;
		}
		return false;
	}

	/**
	 * Convenience that determines whether an issue is freely accessed, or
	 * restricted to certain pages
	 * 
	 * @return true if restricted access, otherwise false
	 */
	public boolean isRestrictedAccess()  {
		if (m_ltFullAccessPageRanges.size() == 1) {
			PageRange pr = m_ltFullAccessPageRanges.get(0);
			if (pr.location == 1 && pr.length == m_nNumPages)
				return false;
		}
		return true;
	}

	/**
	 * 
	 
	 * Private method to update a shared instance with provided properties
	 * 
	 * @param issue
	 *            Issue to get properties from
	 */
	private void updateFromIssue(Issue issue) {
		if (issue == this) {
			return;
		}
		m_svName = issue.getName();
		m_nNumPages = issue.getNumPages();
		m_title = issue.getTitle();
		m_nContentsPage = issue.getContentsPage();
		m_dtPublicationDate = issue.getPublicationDate();
		m_nSupplementGroup = issue.getSupplementGroup();
		m_nSupplementIndex = issue.getSupplementIndex();
		m_ltFullAccessPageRanges = new LinkedList<PageRange>(
				issue.getFullAccessPageRanges());
		m_nZoomToPercentage = issue.getZoomToPercentage();
		m_ltMediaPageNumbers = new LinkedList<Integer>(
				issue.getMediaPageNumbers());
		m_dtCoverDate = issue.getCoverDate();
		m_nZipFileSize = issue.getZipFileSize();
		m_nByPlaceMember = issue.getByPlaceMember();
		m_svZipFileURL = issue.getZipFileURL();
	}

	/**
	 * Accepts a string in the form of an Issue instance
	 * and returns a parsed Issue object
	 * 
	 * @param svToken - String version of Issue
	 * @return a parsed Issue instance
	 */
	public static Issue fromPersistedString(String svToken) {
		StringTokenizer st = StringDecoder.tokenizerForLine(svToken);
		int version = 0;

		// Check and parse version
		if (svToken.startsWith("proto")) {
			st.nextToken(); // Skip token
			version = Integer.parseInt(st.nextToken());
		} else if (svToken.startsWith("\tproto")) {
			st.nextToken(); // Skip token
			version = Integer.parseInt(st.nextToken());
		}

		Title title = StringDecoder.titleFromStringTokenizer(st);
		return StringDecoder.issueFromStringTokenizer(st, title, version);
	}

	/**
	 * Android Parcelable: writeToParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		/*
		 * Parcelable must be flat so there can be no references.  But 
		 * the shared map guarantees the uniqueness of the object; therefore
		 * we can recreate the object using child objects, and resolve it
		 * against the shared map afterwards
		 */
		dest.writeParcelable(m_title, flags);
		dest.writeInt(m_nSiteId);
		dest.writeString(m_svName);
		dest.writeInt(m_nNumPages);
		dest.writeInt(m_nContentsPage);
		dest.writeLong(m_dtPublicationDate.getTime());
		dest.writeInt(m_nSupplementGroup);
		dest.writeInt(m_nSupplementIndex);
		dest.writeInt(m_nZoomToPercentage);
		dest.writeLong(m_dtCoverDate.getTime());
		dest.writeInt(m_nZipFileSize);
		dest.writeInt(m_nByPlaceMember);
		dest.writeString(m_svZipFileURL);

		// Serialize list of full access page ranges
		dest.writeInt(m_ltFullAccessPageRanges.size());
		for (PageRange pr : m_ltFullAccessPageRanges) {
			dest.writeInt(pr.location);
			dest.writeInt(pr.length);
		}

		// Serialize list of media-bearing pages
		dest.writeInt(m_ltMediaPageNumbers.size());
		for (Integer i : m_ltMediaPageNumbers) {
			dest.writeInt(i);
		}
	}

	/**
	 * Android Parcelable: creator. Used to reconstruct object
	 */
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		@Override
		public Issue createFromParcel(Parcel in) {
			return Issue.resolveToSharedIssue(new Issue(in), false);
		}

		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};

	/** 
	 * Android Parcelable: describeContents.
	 * 
	 * @return Always returns 0
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Constructs from parcel
	 * 
	 * @param in
	 */
	private Issue(Parcel in) {
		// Deserialize title, site id, name, number of pages and contents page
		// in that order
		m_title = in.readParcelable(getClass().getClassLoader());
		m_nSiteId = in.readInt();
		m_svName = in.readString();
		m_nNumPages = in.readInt();
		m_nContentsPage = in.readInt();
		
		// Deserialize date from long
		m_dtPublicationDate = new Date(in.readLong());

		// Deserialize supplement group, supplement index, zoom to percentage, cover date,
		// zip file size, by-place member and zip file URL
		m_nSupplementGroup = in.readInt();
		m_nSupplementIndex = in.readInt();
		m_nZoomToPercentage = in.readInt();
		m_dtCoverDate = new Date(in.readLong());
		m_nZipFileSize = in.readInt();
		m_nByPlaceMember = in.readInt();
		m_svZipFileURL = in.readString();
		
		// Deserialize full access page ranges
		int nCount = in.readInt();
		m_ltFullAccessPageRanges = new LinkedList<PageRange>();		
		for (int i=0; i<nCount; i++) {
			int loc = in.readInt();
			int len = in.readInt();
			PageRange pr = new PageRange(loc, len);
			m_ltFullAccessPageRanges.add(pr);			
		}
		
		// Deserialize list of media-bearing pages
		nCount = in.readInt();
		m_ltMediaPageNumbers = new LinkedList<Integer>();
		for (int i=0; i< nCount; i++) {
			m_ltMediaPageNumbers.add(in.readInt());
		}
	}
}
