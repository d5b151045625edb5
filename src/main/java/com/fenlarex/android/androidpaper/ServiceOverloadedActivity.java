/*
 * Shows a non-cancellable alert with the service-overloaded message, and finishes with
 * RESULT_CANCELED when OK is tapped. The message is looked up by resource name through
 * Utils.getResourceId.
 */
package com.fenlarex.android.androidpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenlarex.android.Utils;

public class ServiceOverloadedActivity extends Activity {

	/**
	 * Kept so that onDestroy can dismiss the alert if the activity is destroyed while it is still
	 * showing.
	 */
	private AlertDialog alert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(Utils.getResourceId("string", "error_system_overloaded", this)))
		       .setCancelable(false)
		       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // RESULT_CANCELED tells a caller that started this activity for a result
		        	   // that the user only acknowledged the message.
		        	   ServiceOverloadedActivity.this.setResult(RESULT_CANCELED);
		        	   ServiceOverloadedActivity.this.finish();
		               dialog.cancel();
		           }
		       });
		alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(alert != null) {
			alert.dismiss();
		}
	}
}
