package com.fenlarex.android.androidpaper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenlarex.android.gramophone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gramophone";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "3.7.1";
}
