/*
 * Fetches the ambient subscriptions for the device's network and receives them through the
 * ContentConsumer callbacks. requestNetworkSubscriptions asks the content manager for an
 * IPAccessDetailsKey; it answers with handleContent or contentUnavailableForKey. The first
 * subscription received is cached under KEY_NETWORK_SUBSCRIPTION, read back by
 * networkSubscriptions and passed to the activity; a background thread then works out the default
 * page and opens it. Before any answer arrives, networkSubscriptions returns null.
 */
package com.fenlarex.android.androidpaper.ambientsubscriptions;

import android.content.Intent;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.IPAccessDetailsKey;
import com.fenlarex.android.services.contentmanager.PageSpec;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AmbientSubscriptionsManager implements ContentConsumer {
    
    AndroidPaperActivity m_activity;
    ContentManager m_icm;
    
    Map<String, AmbientSubscriptions> m_mpAmbientSubsToRegion = new HashMap<String, AmbientSubscriptions>();

    static public final String KEY_NETWORK_SUBSCRIPTION = "keyNetworkSubscription";
    


    public AmbientSubscriptionsManager(AndroidPaperActivity activity, ContentManager cm) {
        m_activity = activity;
        m_icm = cm;
    }

    public void requestNetworkSubscriptions() {
        m_icm.requestContent(new IPAccessDetailsKey(), AmbientSubscriptionsManager.this, false, m_activity.getBaseContext());
    }
    
    public AmbientSubscriptions networkSubscriptions() {
        return m_mpAmbientSubsToRegion.get(KEY_NETWORK_SUBSCRIPTION);
    }
    
    

    
    public void handleContent(Object oContent, ContentKey ck) {
        if (ck instanceof IPAccessDetailsKey){
            @SuppressWarnings("unchecked")
            LinkedList<AmbientSubscriptions> lis = (LinkedList<AmbientSubscriptions>)oContent;
            // An empty list leaves the cache and the activity untouched and starts no thread.
            if(lis.isEmpty()) return;
            AmbientSubscriptions as = lis.get(0);
            
            m_mpAmbientSubsToRegion.put(KEY_NETWORK_SUBSCRIPTION, as);
            
            m_activity.notifyNewAmbientSubscriptions(as);
            
            AmbientSubscriptionsThread thread = new AmbientSubscriptionsThread();
            thread.start();
        }
    }
    
    public void contentUnavailableForKey(ContentKey key, boolean forbidden) {
        if (key instanceof IPAccessDetailsKey){

            // Storing null makes networkSubscriptions report no subscription, and the activity is
            // told so with null.
            m_mpAmbientSubsToRegion.put(KEY_NETWORK_SUBSCRIPTION, null);
            m_activity.notifyNewAmbientSubscriptions(null);
        }
    }
    
    

    
    public class AmbientSubscriptionsThread extends Thread
    {
        public void run()
        {
            ContentManager cm = ContentManagerFactory.getContentManager();
            PageSpec ps = cm.calculateDefaultPageSpec(m_activity.getApplicationContext());

            // Without a default page nothing is opened.
            if(ps == null)
                return;
            
            Intent aIntent = new Intent();
            aIntent.setClassName(m_activity.getPackageName(), "com.fenlarex.android.androidpaper.AndroidPaperActivity");
            
            aIntent.putExtra("AndroidPaperActivity.issue", ps.getIssue());
            aIntent.putExtra("AndroidPaperActivity.page", ps.getPage());
            
            // The page opens only if the activity is on top when the check runs; otherwise the
            // intent is dropped.
            if(m_activity.getActivityIsOnTop())
                m_activity.startActivity(aIntent);
        }   
    }
}
