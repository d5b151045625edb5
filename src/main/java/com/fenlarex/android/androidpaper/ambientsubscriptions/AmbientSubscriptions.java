/*
 * Value object for one institution's ambient subscriptions: institution name, custom message,
 * image URL and the list of titles. The constructor keeps the given list itself and getTitles
 * returns that same list, so changes a caller makes to it show in this object. equals compares all
 * four fields with Objects.equals, which accepts nulls, and hashCode hashes the same four fields,
 * so equal objects always share a hash code.
 */
package com.fenlarex.android.androidpaper.ambientsubscriptions;

import com.fenlarex.android.services.contentmanager.Title;

import java.util.LinkedList;
import java.util.Objects;

/**
 * A class to represent a set of ambient subscriptions.
 */
public class AmbientSubscriptions {
    
    /** the name of the institution these subscriptions belong to */
    String m_svInstitutionName;
    
    /** a custom message for display */
    String m_svCustomMessage;
    
    /** the custom image url */
    String m_svUrlImage;
    
    /** a List of the available titles */
    LinkedList<Title> m_ltTitles = new LinkedList<Title>();
    

    
    public AmbientSubscriptions(
            String svInstitutionName, 
            LinkedList<Title> ltTitles, 
            String svCustomMessage,
            String svUrlImage)
    {
        m_svInstitutionName = svInstitutionName;
        // The argument replaces the field's initial empty list, so passing null leaves m_ltTitles
        // null.
        m_ltTitles = ltTitles;
        m_svCustomMessage = svCustomMessage;
        m_svUrlImage = svUrlImage;
    }
        
    

    public String getInstitutionName()
    {
        return m_svInstitutionName;
    }
    public String getCustomMessage()
    {
        return m_svCustomMessage;
    }
    public String getCustomImageUrl()
    {
        return m_svUrlImage;
    }
    public LinkedList<Title> getTitles()
    {
        return m_ltTitles;
    }
    
    

    
    @Override
    public boolean equals(Object o) {
        if(o == this)
            return true;
        
        if(o instanceof AmbientSubscriptions){
            AmbientSubscriptions as = (AmbientSubscriptions)o;
            
            // Objects.equals on the two LinkedLists compares their titles element by element, in
            // order.
            if(Objects.equals(as.getInstitutionName(), this.m_svInstitutionName) 
                    && Objects.equals(as.getCustomMessage(), this.m_svCustomMessage)
                    && Objects.equals(as.getCustomImageUrl(), this.m_svUrlImage)
                    && Objects.equals(as.getTitles(), this.m_ltTitles)) {
                return true;
            }
            
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_svInstitutionName, m_svCustomMessage, m_svUrlImage, m_ltTitles);
    }
    
    @Override
    public String toString()
    {
        // Null fields print as "null" through string concatenation.
        return "AmbientSubscription for " + m_svInstitutionName + " " + m_svCustomMessage + " " + m_svUrlImage + " " + m_ltTitles;
    }
}
