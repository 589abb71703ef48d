package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Google Analytics v3's Tracker: sends nothing; each hit is kept in the list sent. */
public class Tracker {
	private final Map<String, String> fields = new HashMap<String, String>();
	public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		sent.add(hit);
	}
}
