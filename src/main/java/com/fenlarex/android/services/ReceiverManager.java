package com.fenlarex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers and unregisters broadcast receivers on the context it was made with.
 */
public class ReceiverManager {
	private final Context mContext;

	private ReceiverManager(Context context) {
		mContext = context;
	}

	public static ReceiverManager init(Context context) {
		return new ReceiverManager(context);
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		mContext.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		mContext.unregisterReceiver(receiver);
	}
}
