package com.fenlarex.android.services.contentmanager;

/**
 * A product the app sells, as listInventory names it: its store id and its duration.
 */
public class Product {
	private String m_id;
	private Integer m_duration;

	public Product(String id, Integer duration) {
		m_id = id;
		m_duration = duration;
	}

	public String getId() {
		return m_id;
	}
}
