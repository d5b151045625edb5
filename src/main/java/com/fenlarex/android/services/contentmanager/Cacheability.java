package com.fenlarex.android.services.contentmanager;

/**
 * Different caching strategies that web server communications can be subject to.
 * 
 */
public enum Cacheability {
	/** This operation's result shouldn't be cached. */
	CACHE_NONE,
	
	/** The data being accessed should be cached to memory for faster repeat access, but not saved to local storage.
	 * Using this value requires the API to connect to the web server every time a piece of data is desired,
	 * but if the data is already held in memory there is no need for it to reconnect. */
	CACHE_MEMORY_ONLY,
	
	/** Data is subject to caching being attempted, both to memory and local storage, as memory/local storage availability permits. */
	CACHE_ANYWHERE
}
