// Stand-in for Google Analytics v3 (not served): sends nothing anywhere; it keeps the fields set and
// the hits sent in this process (each hit with the fields set at the time, as the real tracker sends
// them), so a test can read what the app reported.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final Map<String, String> fields = new HashMap<String, String>();

	/** The hits sent so far, oldest first. */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(fields);
		sent.putAll(hit);
		hits.add(sent);
	}
}
