/*
 * Stand-in for Google Analytics' hit builders (Google's servers, not reachable here).
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
	public static class EventBuilder {
		/**
		 * Keys "category"/"action" here; Google Analytics uses "&ec"/"&ea".
		 */
		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(hit);
		}
	}
}
