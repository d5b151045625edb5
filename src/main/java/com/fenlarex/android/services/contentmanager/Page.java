package com.fenlarex.android.services.contentmanager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents an individual issue page, including renderable
 * link & assets information
 * 
 * 
 */
public class Page {

	private final List<Asset> mAssets;
	private final List<Link> mLinks;
	private final List<Highlight> mHighlights;
	private final String mLabel;

	/**
	 * Constructs new Page from label, List of Link, List of Highlight and List of Asset
	 * 
	 * @param svLabel
	 * @param links
	 * @param highlights
	 * @param assets
	 */
	public Page(String svLabel, List<Link> links, List<Highlight> highlights,
			List<Asset> assets) {
		
		mLabel = svLabel;
		mLinks = new LinkedList<Link>(links);
		mHighlights = new LinkedList<Highlight>(highlights);
		mAssets = new LinkedList<Asset>(assets);
	}

	/**
	 * 
	 * @return Label associated with the original ordinal page number. This can
	 *         be used for display on search results or thumbnail views
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * 
	 * @return List of Link
	 */
	public List<Link> getLinks() {
		return Collections.unmodifiableList(mLinks);
	}

	/**
	 * 
	 * @return List of Highlight
	 */
	public List<Highlight> getHighlights() {
		return Collections.unmodifiableList(mHighlights);
	}

	/**
	 * 
	 * @return List of Asset
	 */
	public List<Asset> getAssets() {
		return Collections.unmodifiableList(mAssets);
	}
	
	/**
	 * Returns readable string
	 */
	@Override
	public String toString() {
		return "Page " + getLabel() + ", links " + getLinks() + 
			", highlights " + getHighlights() + ", assets " + getAssets();
	}
}
