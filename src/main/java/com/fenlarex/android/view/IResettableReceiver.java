/*
 * Lets a view helper drop a broadcast receiver it registered earlier.
 */
package com.fenlarex.android.view;

public interface IResettableReceiver
{
	void resetReceiver();
}
