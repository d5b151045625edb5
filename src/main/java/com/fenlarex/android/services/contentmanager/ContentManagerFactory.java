package com.fenlarex.android.services.contentmanager;

/**
 * Allows the un-initialised and un-configured ContentManager instance to be discovered.
 * <p/>
 * The same instance is returned on every call.
 */
public class ContentManagerFactory {

    private static volatile ContentManager s_icm = null;

    public static ContentManager getContentManager() {
        if (s_icm == null) {
            synchronized (ContentManagerFactory.class) {
                if (s_icm == null) {
                    s_icm = new com.fenlarex.android.services.contentmanager.impl.ContentManager();
                }
            }
        }

        return s_icm;

    }
}
