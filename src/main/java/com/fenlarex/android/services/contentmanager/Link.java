package com.fenlarex.android.services.contentmanager;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Used to encapsulate a link contained within a page of an issue.
 * 
 * Contains link support for web, email, phone and page links
 * 
 */
public class Link {
	public static final int LINK_ACTIVITY_WEB = 0;
	public static final int LINK_ACTIVITY_EMAIL = 1;
	public static final int LINK_ACTIVITY_PHONE = 2;
	public static final int LINK_ACTIVITY_PAGE = 3;

	private final String m_svPayload;
	private final Rect m_rect;

	/**
	 * Returns a new link
	 * 
	 * Parameters for constructor are normally derived from StringDecoder
	 * 
	 * Please use pages in the Issue to obtain links within an Issue
	 * 
	 * @param payload
	 *            A serialised link
	 * @param rect
	 *            Normalized rect
	 */
	public Link(String payload, Rect rect) {
		m_svPayload = payload;
		m_rect = rect;
	}

	/**
	 * 
	 * @return Normalized rect
	 */
	public Rect getNormalizedRect() {
		return new Rect(m_rect);
	}

	/**
	 * 
	 * @return Destination part of the payload
	 */
	public String getDestination() {
		return m_svPayload.substring(2);
	}

	/**
	 * Dispatches the link to the handler according to its type character:
	 * W : web (http:), S : secure web (https:), L and I : web, as given,
	 * M : email, T : phone, P : page
	 */
	public void follow(Handler h) {
		String svActionType = m_svPayload.substring(0, 1);
		String svActionPayload = m_svPayload.substring(2);

		if (svActionType.equals("W")) {
			sendMessage(h, LINK_ACTIVITY_WEB, "http:" + svActionPayload);
		}
		else if (svActionType.equals("S")) {
			sendMessage(h, LINK_ACTIVITY_WEB, "https:" + svActionPayload);
		}
		else if (svActionType.equals("L")) {
			sendMessage(h, LINK_ACTIVITY_WEB, svActionPayload);
		} 
		else if (svActionType.equals("I")) {
			sendMessage(h, LINK_ACTIVITY_WEB, svActionPayload);
		} 
		else if (svActionType.equals("M")) {
			sendMessage(h, LINK_ACTIVITY_EMAIL, svActionPayload);
		} 
		else if (svActionType.equals("T")) {
			sendMessage(h, LINK_ACTIVITY_PHONE, svActionPayload);
		} 
		else if (svActionType.equals("P")) {
			sendMessage(h, LINK_ACTIVITY_PAGE, svActionPayload);
		} 
		else {
			Log.w("ee", "Unrecognised link type: " + svActionType);
		}
	}

	private void sendMessage(Handler h, int nLinkActivityType, Object payload) {
		Message m = new Message();
		m.arg1 = nLinkActivityType;
		m.obj = payload;
		h.sendMessage(m);
	}

	/**
	 * Phone link - is telephony required?
	 * 
	 * @return true if link type is a telephony link. See above for details, else false.
	 */
	public boolean requiresTelephony() {
		return m_svPayload.startsWith("T");
	}

	/**
	 * Is the link of the on-page "B" type?
	 */
	public boolean isOnPageBM( ) {
		return m_svPayload.startsWith("B");	
	}
}
