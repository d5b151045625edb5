/*
 * An Application subclass that adds no behaviour of its own.
 */
package com.fenlarex.android.db;

import android.app.Application;

public class ExampleApplication extends Application {
}
