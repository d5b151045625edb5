/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenlarex.android.services.contentmanager;

public class Asset {
}
