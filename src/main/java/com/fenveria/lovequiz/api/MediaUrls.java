/*
 * Builds image URLs from media path ids and picks an image path out of a JSON object. Both
 * builders return null for a path id shorter than five characters, and the host is swapped for the
 * configured backend when that system property is set.
 */
package com.fenveria.lovequiz.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Locale;

public class MediaUrls {
	/**
	 * Used only to test presence; unlike webPathKeys it includes path_id, so hasImagePath can be
	 * true while findImagePath returns null.
	 */
	private static final String[] pathKeys = new String[]{
			"path_id", "web_path_205", "web_path_140", "web_path_400"
	};

	/**
	 * Order is priority: findImagePath returns the first non-empty value, so web_path_205 wins
	 * over web_path_400 when both are set.
	 */
	private static final String[] webPathKeys = new String[]{
			"web_path_205", "web_path_400", "web_path_140", "mWebPathMaster"
	};

	/**
	 * Size codes 1 to 8 map to suffixes; e.g. buildSizedUrl(id, 3) ends in /205.jpg, while an
	 * unmapped code puts the text null there.
	 */
	private static HashMap<Integer, String> sizeSuffixes = new HashMap<>();

	static {
		sizeSuffixes.put(1, "90");
		sizeSuffixes.put(2, "140");
		sizeSuffixes.put(3, "205");
		sizeSuffixes.put(4, "330");
		sizeSuffixes.put(5, "400");
		sizeSuffixes.put(6, "500");
		sizeSuffixes.put(7, "660");
		sizeSuffixes.put(8, "1000");
	}

	public static String buildSizedUrl(String pathId, int size) {
		if(pathId == null || pathId.length() < 5) return null;
		return String.format(Locale.getDefault(), "%s/user-media/example-s/%s/%s.jpg",
				host("https://cdn.example-hosting.example"), pathId, getSizeSuffix(size));
	}

	public static boolean hasImagePath(JsonNode obj) {
		for(String key : pathKeys) {
			if(obj.has(key) && !obj.get(key).isNull() && obj.get(key).asText().length() > 0) {
				return true;
			}
		}

		return false;
	}

	public static String buildMessageMediaUrl(String pathId, ImageSize size) {
		if(pathId == null || pathId.length() < 5) return null;
		return String.format(Locale.getDefault(), "%s/nachrichten/media/%s/%s.jpg",
				host("https://www.example-app.example"), pathId, size.getPathSegment());
	}

	public static String findImagePath(JsonNode obj) {
		for(String key : webPathKeys) {
			if(obj.has(key) && !obj.get(key).isNull() && !"".equals(obj.get(key).asText())) {
				return obj.get(key).asText();
			}
		}

		return null;
	}

	/**
	 * The fixed media host, or the server set by ApiConfig's setting when one is given.
	 */
	private static String host(String fixedHost) {
		return System.getProperty(ApiConfig.BACKEND_PROPERTY) != null ? ApiConfig.getBackend() : fixedHost;
	}

	private static String getSizeSuffix(int size) {
		return sizeSuffixes.get(size);
	}

	public enum ImageSize {
		BLURRED("medium-blur"),
		MEDIUM("medium"),
		LARGE("large");

		private String pathSegment;

		ImageSize(String pathSegment) {
			this.pathSegment = pathSegment;
		}

		public String getPathSegment() {
			return pathSegment;
		}
	}
}
