package com.fenlarex.android.services.contentmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.Comparator;
import java.util.StringTokenizer;

public class Title implements Parcelable  
{
	private final int m_nSiteId;
	private final int m_nPublisherSiteId;
	private final String m_svName;
	private final boolean m_bSingleIssue;
	private final int m_nPageSize;
	
	/** 
	 * This comparator compares two Title objects by their display name.
	 */
	public static Comparator<Title> COMPARE_BY_NAME = new Comparator<Title>(){

		public int compare(Title lhs, Title rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};
	
	public Title(int siteId, int publisherSiteId, String name, boolean isSingleIssue, int pageSize)
	{
		this.m_nSiteId = siteId;
		this.m_nPublisherSiteId = publisherSiteId;
		this.m_svName = name;
		this.m_bSingleIssue = isSingleIssue;
		this.m_nPageSize = pageSize;
	}
	
	public int getSiteId()			  { return m_nSiteId; }
	public int getPublisherSiteId()	  { return m_nPublisherSiteId; }
	public String getName()  		  { return m_svName; }
	public boolean isSingleIssue()	  { return m_bSingleIssue; }
	public int getPageSize()		  { return m_nPageSize; }
	
	@Override
	public boolean equals(Object other)
	{
		if (other == this)
			return true;
			
		if (other instanceof Title) 
		{
			Title otherTitle = (Title) other;
			
			return otherTitle.getSiteId() == this.getSiteId();
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return m_nSiteId;	
	}
	
	@Override
	public String toString() {
		return "Title " + m_nSiteId + " (" + m_svName + ")";
	}
	
	/** 
	 * Instantiates a Title from its persisted String representation.
	 * @param svLine persisted representation of a Title
	 * @return the Title read from the line
	 */
	static public Title fromPersistedString(String svLine) {
		StringTokenizer stLine = StringDecoder.tokenizerForLine(svLine);
		
		/** Skip the protocol version header if present. */
		if (svLine.startsWith("proto")) {
			stLine.nextToken();
			Integer.parseInt(stLine.nextToken());
		} else if (svLine.startsWith("\tproto")) {
			stLine.nextToken();
			Integer.parseInt(stLine.nextToken());
		}

		return StringDecoder.titleFromStringTokenizer(stLine);
	}
	
	/**
	 * Custom writeToParcel() method to serialize a Title.
	 * 
	 * @param dest destination Parcel object supplied by Android
	 * @param flags ignored
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_nSiteId);
		dest.writeInt(m_nPublisherSiteId);
		dest.writeString(m_svName);
		dest.writeInt(m_bSingleIssue?1:0);
		dest.writeInt(m_nPageSize);
	}

	public static final Parcelable.Creator<Title> CREATOR
	= new Parcelable.Creator<Title>() {
		public Title createFromParcel(Parcel in) {
			return new Title(in);
		}

		public Title[] newArray(int size) {
			return new Title[size];
		}
	};

	/**
	 * Custom constructor from Parcel, reading the fields in the order
	 * written by writeToParcel().
	 * 
	 * @param in
	 */
	private Title(Parcel in){
		m_nSiteId = in.readInt();
		m_nPublisherSiteId = in.readInt();
		m_svName = in.readString();
		m_bSingleIssue = in.readInt()!=0;
		m_nPageSize = in.readInt();
    } 

	@Override
	public int describeContents() {
		return 0;
	}
}
