/*
 * Reads app-level flags and text from string resources found by name at runtime. Each method
 * resolves the name through Utils.getResourceId and reads the string from the context's resources;
 * the four boolean methods then parse that text.
 */
package com.fenlarex.android;

import android.content.Context;

public class Config
{
    public static boolean isShowTitleList(Context context)
    {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so values such as
        // "yes" or "1" read as false. A name with no matching resource resolves to id 0, and
        // getString then throws Resources.NotFoundException.
        return Boolean.parseBoolean(context.getResources()
            .getString(Utils.getResourceId(Utils.RESOURCE_TYPE_STRING, "show_title_list", context)));
    }

    public static boolean isShowSignIn(Context context)
    {
        return Boolean.parseBoolean(context.getResources()
            .getString(Utils.getResourceId(Utils.RESOURCE_TYPE_STRING, "show_sign_in", context)));
    }

    public static boolean isShowSettings(Context context)
    {
        return Boolean.parseBoolean(context.getResources()
            .getString(Utils.getResourceId(Utils.RESOURCE_TYPE_STRING, "show_settings", context)));
    }

    public static boolean isSupportInAppPurchase(Context context)
    {
        return Boolean.parseBoolean(context.getResources()
            .getString(Utils.getResourceId(Utils.RESOURCE_TYPE_STRING, "support_in_app_purchase", context)));
    }

    public static String getAppName(Context context)
    {
        return context.getResources().getString(Utils.getResourceId(Utils.RESOURCE_TYPE_STRING, "app_name", context));
    }

    public static String getAppTitle(Context context) {
        return context.getResources()
                .getString(Utils.getResourceId(Utils.RESOURCE_TYPE_STRING, "app_title", context));
    }
}
