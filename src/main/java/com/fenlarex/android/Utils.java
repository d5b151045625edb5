package com.fenlarex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

public class Utils
{
    public static final String RESOURCE_TYPE_DRAWABLE = "drawable";
    public static final String RESOURCE_TYPE_ID = "id";
    public static final String RESOURCE_TYPE_LAYOUT = "layout";
    public static final String RESOURCE_TYPE_STRING = "string";
    public static final String RESOURCE_TYPE_STYLE = "style";

    public static boolean isOnline(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connMgr != null &&
           connMgr.getActiveNetworkInfo() != null &&
           connMgr.getActiveNetworkInfo().isConnectedOrConnecting())
        {
            connected = true;
        }
        return connected;
    }

    public static void displayDialog(final String message, final AlertDialog.Builder builder)
    {
        builder.setMessage(message)
                .setCancelable(true)
                .setNeutralButton("OK",
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int id) {
                                          dialog.cancel();
                                      }
                                  });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Helper methods to get resource IDs
     * @param resourceType Type of resource, e.g. string
     * @param resourceName Name of resource string field, e.g. app_name
     * @param context Context from which to get resources
     * @return The resource id
     */
    public static int getResourceId(String resourceType, String resourceName, Context context)
    {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

	/**
	 * If the username starts with "amazon.", returns only the part after
	 * the last dot; otherwise returns the username unchanged.
	 */
	public static String trimmedUsername(String username) {
		if (username.startsWith("amazon.")) {
			String[] splits = username.split("\\.");
			username = splits[splits.length-1];
		}
		return username;
	}
}
