/*
 * Holds one interest entry read from JSON: an id, type, title and three image URLs in small,
 * medium and large sizes, each left null when its key is missing. The checked flag is not read
 * from JSON; it is set only through setChecked. getLargeImageName derives a bare file name from
 * the large URL and turns any failure into a logged error and a null result.
 */
package com.fenveria.lovequiz.model;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.MalformedURLException;
import java.net.URL;

public class InterestsItem {

	private String largeImageUrl;
	private String mediaId;
	private String mediumImageUrl;
	private String smallImageUrl;
	private String title;
	private String type;
	private boolean checked;

	public InterestsItem(JsonNode json) {
		if (json.has("media_id")) {
			mediaId = json.get("media_id").asText();
		}

		if (json.has("type")) {
			type = json.get("type").asText();
		}

		if (json.has("title")) {
			title = json.get("title").asText();
		}

		if (json.has("image_url_small")) {
			smallImageUrl = json.get("image_url_small").asText();
		}

		if (json.has("image_url_medium")) {
			mediumImageUrl = json.get("image_url_medium").asText();
		}

		if (json.has("image_url_large")) {
			largeImageUrl = json.get("image_url_large").asText();
		}
	}

	public String getLargeImageName() {
		try {
			return extractFileName(largeImageUrl);
		} catch (Exception e) {
			Log.e("InterestsItem", e.getMessage(), e);
		}

		return null;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public String getMediaId() {
		return mediaId;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "InterestsItem{" +
				"mIsChecked=" + checked +
				", mLargeImageUrl='" + largeImageUrl + '\n' +
				", mMediaId='" + mediaId + '\n' +
				", mMediumImageUrl='" + mediumImageUrl + '\n' +
				", mSmallImageUrl='" + smallImageUrl + '\n' +
				", mTitle='" + title + '\n' +
				", mType='" + type + '\n' +
				'}';
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Takes the last path segment and cuts it at its last dot: a URL whose path is "/img/rose.jpg"
	 * gives "rose.jpg", then "rose". A name with no dot makes substring(0, -1) throw, and a null
	 * URL makes the URL constructor throw.
	 */
	private String extractFileName(String url) throws MalformedURLException {
		String path = new URL(url).getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.substring(0, name.lastIndexOf('.'));
	}
}
