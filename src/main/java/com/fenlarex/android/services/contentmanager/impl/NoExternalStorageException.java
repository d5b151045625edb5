package com.fenlarex.android.services.contentmanager.impl;

/**
 * Raised when external storage is not able to be created or written.
 */
public class NoExternalStorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoExternalStorageException(String message) {
		super(message);
	}
	
	public NoExternalStorageException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
