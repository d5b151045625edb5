package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TitleListKey extends ContentKeyBase
{
	public static final String KEY_INITIAL = "initial";
	public static final String KEY_TITLES = "titles";
	
	public String getURLForSite(Credentials creds, IConnectionManager icm)
	{
		return icm.urlForAction("listTitles.", creds);
	}

	public Object interpretData(byte[] data)
	{
		final String svResponse = StringDecoder.stringFromUTF8Data(data);
		List<Map<String, Object>> listTitlesWithInitials = new LinkedList<Map<String, Object>>();
		
		StringTokenizer st = StringDecoder.tokenizerForResponse(svResponse);

		/* Create a new list. */
		List<Title> listTitles = new LinkedList<Title>();
		
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			
			/* A tab at the start of the line implies a group header.
			 * We use the initial contained within to indicate the 
			 * letter to display when fast scrolling, then start a new 
			 * list of titles. */
			if (line.startsWith("\t")) {
				listTitles = new LinkedList<Title>();
				
				final Map<String, Object> map = 
					new HashMap<String, Object>();
				
				map.put(KEY_INITIAL, line.substring(1, 2));
				map.put(KEY_TITLES, listTitles);
				
				listTitlesWithInitials.add(map);
			} else {
			/* We have a Title on this line. */
				StringTokenizer stLine = StringDecoder.tokenizerForLine(line);
				final Title title = StringDecoder.titleFromStringTokenizer(stLine);
				listTitles.add(title);
			}
		}
		
		return listTitlesWithInitials;
	}

	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		if (other instanceof TitleListKey)
			return true;

		return false;
	}

	@Override
	public int hashCode()
	{
		return 1;
	}

	public String toString()
	{
		return "TitleListKey";
	}
}
