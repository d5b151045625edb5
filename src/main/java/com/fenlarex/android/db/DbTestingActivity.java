/*
 * An Activity that adds no behaviour beyond the default onCreate.
 */
package com.fenlarex.android.db;

import android.app.Activity;
import android.os.Bundle;

public class DbTestingActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
