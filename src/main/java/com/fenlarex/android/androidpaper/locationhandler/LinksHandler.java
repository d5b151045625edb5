package com.fenlarex.android.androidpaper.locationhandler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.androidpaper.R;

public class LinksHandler extends Handler {
	private AndroidPaperActivity activity;
	
	public LinksHandler(AndroidPaperActivity activity){
		this.activity = activity;
	}
	@Override
    /**
     * Handles link requests: arg1 selects the link type (0 URL, 1 e-mail, 2 phone, 3 page) and obj holds the link text; 1000 hides the links button.
     */
    public void handleMessage(Message msg){
    	String url;
        switch(msg.arg1){
			case 0:
			    //Opens in native browser
			    url = (String) msg.obj;
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    activity.startActivity(intent);
				break;
			case 1:
				//Opens native email platform
			    // Create the intent with the "ACTION_SEND" action
			    url = (String) msg.obj;
			    intent = new Intent(Intent.ACTION_SEND);
			    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
			    intent.setType("message/rfc822"); //Sets intent type to email
			    activity.startActivity(Intent.createChooser(intent, "Send email")); // lets the user pick the email app
				break;
			case 2:
				//Calls the phone number or opens a dialog prompting a call if call api is not present
				PackageManager pm = activity.getApplicationContext().getPackageManager();
				String msgTitle = activity.getString(R.string.call);
				
				//Check if call api (and hence phone) is present on the device
				if(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
					final String svNumber = (String) msg.obj;
					
					//Prompts the dialog
					
					String msgText = activity.getString(R.string.call_confirm, svNumber);
					
					//Initialises and configures dialog
				    new AlertDialog.Builder(activity)
				        .setTitle(msgTitle)
				        .setMessage(msgText)
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setPositiveButton(android.R.string.yes, new
				            DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                   //Starts the call
				                	final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+svNumber));
				                	activity.startActivity(intent);
				                }
						})
				        .setNegativeButton(android.R.string.no, null)
				        .show();
				}
				else{
					//displays alert for tablets
					String msgText = activity.getString(R.string.call_error_tablet);
					
					new AlertDialog.Builder(activity)
				        .setTitle(msgTitle)
				        .setMessage(msgText)
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setNeutralButton("Ok", new
				            DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                   //Fails silently
				                }
						})
				        .show();
				}
				break;
			case 3:
		        int number = Integer.parseInt((String) msg.obj);
		        activity.navigateToPage(number, true);
				break;
			case 1000:
				// sent by GestureListener 7.5 s after it shows the links button
				activity.hideFAB();
				break;
			default:
				break;
		}
		super.handleMessage(msg);
    }

}
