/*
 * A story with an id, headline and content, built from JSON and passed between Android components
 * as a Parcelable.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

public class Story implements Parcelable {

	public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator<Story>() {
		@Override
		public Story createFromParcel(Parcel source) {
			return new Story(source);
		}

		@Override
		public Story[] newArray(int size) {
			return new Story[size];
		}
	};
	private int id;
	private String headline;
	private String content;

	/**
	 * Missing keys leave id at 0 and both texts null.
	 */
	public Story(JsonNode json) {
		if (json.has("id")) {
			id = json.get("id").asInt();
		}

		if (json.has("headline")) {
			headline = json.get("headline").asText();
		}

		if (json.has("content")) {
			content = json.get("content").asText();
		}
	}

	public String getContent() {
		return content;
	}

	public String getHeadline() {
		return headline;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as id, headline, content; the private Parcel constructor must read in this same
		// order, and writeString accepts null texts.
		dest.writeInt(this.id);
		dest.writeString(this.headline);
		dest.writeString(this.content);
	}

	private Story(Parcel in) {
		this.id = in.readInt();
		this.headline = in.readString();
		this.content = in.readString();
	}
}
