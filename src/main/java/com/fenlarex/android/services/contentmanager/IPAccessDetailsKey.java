/*
 * Requests getIPAccessDetails and parses the text reply into at most one AmbientSubscriptions,
 * wrapped in a list that is empty when no I: line appears. Each line is classified by its prefix.
 * I: and U: keep the last value seen, T: lines add parsed titles, and M: starts a message that
 * absorbs the unprefixed lines after it.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.androidpaper.ambientsubscriptions.AmbientSubscriptions;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * ContentKey subclass representing the command to hit the webserver's <code>getIPAccessDetails</code> method.
 *
 */
public class IPAccessDetailsKey extends ContentKeyBase
{
   @Override
   public String getURLForSite(Credentials credentials, IConnectionManager icm)
   {
      return icm.urlForAction("getIPAccessDetails.", credentials);
   }


   @Override
   public Object interpretData(byte[] data)
   {
      AmbientSubscriptions as = ambientSubscriptionsFromUTF8Data(data);
      List<AmbientSubscriptions> lls = new LinkedList<AmbientSubscriptions>();

      if (as != null)
         lls.add(as);

      return lls;
   }


   public AmbientSubscriptions ambientSubscriptionsFromUTF8Data(byte[] data)
   {
      String s = StringDecoder.stringFromUTF8Data(data);
      StringTokenizer st = StringDecoder.tokenizerForResponse(s);
      LinkedList<Title> llt = new LinkedList<Title>();

      String sID = null;
      String sURL = null;
      StringBuilder sbMessage = new StringBuilder();
      // True only inside a message, so a line with no known prefix is dropped unless it follows an
      // M: line or another continuation line.
      boolean bReadingMsg = false;

      while (st.hasMoreTokens())
      {
         s = st.nextToken();
         if (s.startsWith("I:"))
         {
            bReadingMsg = false;
            sID = s.substring(2);
         }
         else if (s.startsWith("U:"))
         {
            bReadingMsg = false;
            sURL = s.substring(2);
         }
         else if (s.startsWith("T:"))
         {
            bReadingMsg = false;

            Title t = StringDecoder.titleFromStringTokenizer(StringDecoder.tokenizerForLine(s.substring(2)));
            // Lines whose title parses to null are skipped.
            if (t != null)
      			llt.add(t);
         }
         else if (s.startsWith("M:"))
         {
            bReadingMsg = true;
            // A second M: line appends straight onto the earlier text, with no newline between
            // them.
            sbMessage.append(s.substring(2));
         }
         else if (bReadingMsg)
         {
            sbMessage.append("\n");
            sbMessage.append(s);
         }
      }

      AmbientSubscriptions as = null;
      String sText = sbMessage.toString();
      // Without an ID, the URL, titles and message are discarded and null is returned; for
      // example, a reply of only M:Hello makes interpretData return an empty list.
      if (sID != null)
         as = new AmbientSubscriptions(sID, llt, sText, sURL);

      return as;
   }


   @Override
   public boolean equals(Object o)
   {
      return (o == this);
   }


   @Override
   public String toString()
   {
      return "IPAccessDetailsKey";
   }
}
