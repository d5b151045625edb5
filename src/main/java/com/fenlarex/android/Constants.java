/*
 * Fixed values shared across the app: zoom scale limits, the double-tap zoom threshold and two web
 * addresses.
 */
package com.fenlarex.android;

/**
 * Constants
 */
public class Constants
{
    public static final float DOUBLETAP_IN_THRESHOLD = 2.5f;
    public static final int MIN_ZOOM_SCALE = 1;
    public static final int MAX_ZOOM_SCALE = 3;
    public final static String EE_URL = "http://www.magazines.example/android";
    public final static String EE_REMINDER = "http://www.magazines.example/account/reminder.do";
}
