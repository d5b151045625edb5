/*
 * Shows the splash layout, immediately starts the titles list and finishes, so Back never returns
 * to the splash.
 */
package com.fenlarex.android.androidpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreenActivity extends Activity {

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splash);
		startActivity( new Intent(this, TitlesListActivity.class) );
		finish();
    }

}
