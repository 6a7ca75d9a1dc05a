/*
 * Represents a user profile summary built from JSON, from a few explicit values, or as an empty
 * placeholder with id -1. It travels between Android components as a Parcelable and is compared in
 * two ways: equals and hashCode cover nearly every field, while isSimilarTo checks only id, online
 * state and rounded match percentage. updateMatch can later fill a missing match percentage from a
 * UserProfile's relation, and getWebPath picks one of three image paths by a size number.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.api.Gender;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.util.MathUtils;

import java.util.Objects;

public class User implements Parcelable {

	private final String tag = User.class.getSimpleName();
	/**
	 * -1 marks an instance made by the no-argument constructor or empty(); the other constructors
	 * overwrite it.
	 */
	private int id = -1;
	private String username;
	private int age;
	private String zip;
	private int gender;
	private String city;
	private int datingType;
	private int online;
	private boolean premium;
	private double matchPercentage = 0.0;
	private boolean blocked;
	private boolean favorite;
	private boolean hidden;
	private boolean flagged;
	private boolean isNew;
	private String webPath90;
	private String webPath205;
	private String webPath400;
	private String pathId;
	private double distance;
	private String profileBackgroundPath = null;
	private boolean isVerified;
	private boolean systemUser;

	public User() {
	}

	public static User empty() {
		return new User();
	}

	public boolean isSimilarTo(User user) {
		// Returns false for null; the match percentages are compared only after both pass through
		// MathUtils.roundDecimals with 1, and all other fields are ignored.
		return (user != null)
				&& id == user.getId()
				&& online == user.getOnline()
				&& MathUtils.roundDecimals(matchPercentage, 1) == MathUtils.roundDecimals(user.getMatchPercentage(), 1);
	}

	/**
	 * Every parsed field is compared, but systemUser is not. tag is the same constant for every
	 * instance.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		User user = (User) o;

		if (id != user.id) return false;
		if (age != user.age) return false;
		if (!Objects.equals(zip, user.zip)) return false;
		if (gender != user.gender) return false;
		if (datingType != user.datingType) return false;
		if (online != user.online) return false;
		if (premium != user.premium) return false;
		if (Double.compare(user.matchPercentage, matchPercentage) != 0) return false;
		if (blocked != user.blocked) return false;
		if (favorite != user.favorite) return false;
		if (hidden != user.hidden) return false;
		if (flagged != user.flagged) return false;
		if (isNew != user.isNew) return false;
		if (Double.compare(user.distance, distance) != 0) return false;
		if (isVerified != user.isVerified) return false;
		if (!Objects.equals(tag, user.tag)) return false;
		if (!Objects.equals(username, user.username)) return false;
		if (!Objects.equals(city, user.city)) return false;
		if (!Objects.equals(webPath90, user.webPath90)) return false;
		if (!Objects.equals(webPath205, user.webPath205)) return false;
		if (!Objects.equals(webPath400, user.webPath400)) return false;
		if (!Objects.equals(pathId, user.pathId)) return false;
		return Objects.equals(profileBackgroundPath, user.profileBackgroundPath);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, leaving out systemUser, so equal users hash
		// alike.
		return Objects.hash(id, age, zip, gender, datingType, online, premium, matchPercentage, blocked, favorite, hidden,
				flagged, isNew, distance, isVerified, tag, username, city, webPath90, webPath205, webPath400, pathId,
				profileBackgroundPath);
	}

	public User(JsonNode json) {
		// user_id, username, gender and city are required: get returns null for a missing key, so
		// asInt or asText would throw NullPointerException. Where several keys feed one field,
		// later keys override earlier ones.
		id = json.get("user_id").asInt();
		username = json.get("username").asText();
		if (json.has("age")) {
			age = json.get("age").asInt();
		}
		gender = json.get("gender").asInt();
		if (json.has("zip")) {
			zip = json.get("zip").asText();
		}
		city = json.get("city").asText();

		if (json.has("datingtype")) {
			datingType = json.get("datingtype").asInt();
		}

		if (json.has("is_online")) {
			online = json.get("is_online").asInt();
		}

		// Read after is_online, so online wins when both are present.
		if (json.has("online")) {
			online = json.get("online").asInt();
		}

		if (json.has("member_status")) {
			premium = json.get("member_status").asBoolean();
		}

		// Only the number 1 counts as new; any other value gives false.
		if (json.has("new")) {
			isNew = json.get("new").asInt() == 1;
		}

		// Read after member_status, so premium wins when both are present.
		if (json.has("premium")) {
			premium = json.get("premium").asBoolean();
		}

		// Three keys feed matchPercentage in the order mach_percentage, match_percentage, match,
		// so the last one present wins; a failure while reading any of them logs and resets the
		// value to 0.
		if (json.has("mach_percentage")) {
			try {
				this.matchPercentage = json.get("mach_percentage").asDouble();
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				this.matchPercentage = 0;
			}
		}

		if (json.has("match_percentage")) {
			try {
				this.matchPercentage = json.get("match_percentage").asDouble();
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				this.matchPercentage = 0;
			}
		}

		if (json.has("match")) {
			try {
				matchPercentage = json.get("match").asDouble();
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				this.matchPercentage = 0;
			}
		}

		if (json.has("web_path_90")) {
			webPath90 = json.get("web_path_90").asText();
		}

		if (json.has("web_path_205")) {
			webPath205 = json.get("web_path_205").asText();
		}

		if (json.has("web_path_400")) {
			webPath400 = json.get("web_path_400").asText();
		}

		// The isNull check keeps a JSON null from becoming the text "null" through asText.
		if (json.has("path_id") && !json.get("path_id").isNull()) {
			pathId = json.get("path_id").asText();
		}

		if (json.has("distance")) {
			distance = json.get("distance").asDouble();
		}

		// A boolean value means no background is set; any other value must have a path_1920 child,
		// or get returns null and asText throws NullPointerException.
		if (json.has("profileBackground") && !json.get("profileBackground").isBoolean()) {
			profileBackgroundPath = json.get("profileBackground").get("path_1920").asText();
		}

		// Verification is decided by MediaUrls.hasImagePath on the whole node, not by pathId.
		isVerified = MediaUrls.hasImagePath(json);
	}

	/**
	 * Copies the relation's match percentage only when the current value is exactly 0, which
	 * covers no match key, a failed read or a real 0; any nonzero value is kept.
	 */
	public void updateMatch(UserProfile userProfile) {
		UserProfile.Relation relation = userProfile.getRelation();

		userProfile.getUser();


		if (this.matchPercentage == 0) {
			this.matchPercentage = relation.getMatchPercentage();
		}
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public int getAge() {
		return age;
	}

	public Gender getGender() {
		// Maps the stored code: 1 is MALE, 2 is FEMALE, and anything else, including the 0 of an
		// empty user, is UNSPECIFIED.
		switch (gender) {
			case 1: {
				return Gender.MALE;
			}

			case 2: {
				return Gender.FEMALE;
			}
		}
		return Gender.UNSPECIFIED;
	}

	public double getMatchPercentage() {
		return matchPercentage;
	}

	public String getPathId() {
		return pathId;
	}

	public int getOnline() {
		return online;
	}

	public String getWebPath(int size) {
		return pickWebPath(size);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor field for field; booleans become bytes 1
		// or 0, and tag is not written since every instance initializes it the same way.
		dest.writeInt(this.id);
		dest.writeString(this.username);
		dest.writeInt(this.age);
		dest.writeInt(this.gender);
		dest.writeString(this.zip);
		dest.writeString(this.city);
		dest.writeInt(this.datingType);
		dest.writeInt(this.online);
		dest.writeByte(this.premium ? (byte) 1 : (byte) 0);
		dest.writeDouble(this.matchPercentage);
		dest.writeByte(this.blocked ? (byte) 1 : (byte) 0);
		dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hidden ? (byte) 1 : (byte) 0);
		dest.writeByte(this.flagged ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isNew ? (byte) 1 : (byte) 0);
		dest.writeString(this.webPath90);
		dest.writeString(this.webPath205);
		dest.writeString(this.webPath400);
		dest.writeString(this.pathId);
		dest.writeDouble(this.distance);
		dest.writeString(this.profileBackgroundPath);
		dest.writeByte(this.isVerified ? (byte) 1 : (byte) 0);
		dest.writeByte(this.systemUser ? (byte) 1 : (byte) 0);
	}

	protected User(Parcel in) {
		// Reads in exactly the order writeToParcel wrote, ending with isVerified and systemUser.
		this.id = in.readInt();
		this.username = in.readString();
		this.age = in.readInt();
		this.gender = in.readInt();
		this.zip = in.readString();
		this.city = in.readString();
		this.datingType = in.readInt();
		this.online = in.readInt();
		this.premium = in.readByte() != 0;
		this.matchPercentage = in.readDouble();
		this.blocked = in.readByte() != 0;
		this.favorite = in.readByte() != 0;
		this.hidden = in.readByte() != 0;
		this.flagged = in.readByte() != 0;
		this.isNew = in.readByte() != 0;
		this.webPath90 = in.readString();
		this.webPath205 = in.readString();
		this.webPath400 = in.readString();
		this.pathId = in.readString();
		this.distance = in.readDouble();
		this.profileBackgroundPath = in.readString();
		this.isVerified = in.readByte() != 0;
		this.systemUser = in.readByte() != 0;
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public boolean isVerified() {
		return isVerified;
	}

	public boolean isNew() {
		return isNew;
	}

	private String pickWebPath(int size) {
		// Size 1 gives webPath90, 2 gives webPath205 and 3 gives webPath400; any other number
		// returns null.
		switch (size) {
			case 1: {
				return webPath90;
			}

			case 2: {
				return webPath205;
			}

			case 3: {
				return webPath400;
			}
		}
		return null;
	}

	public void setMatchPercentage(double matchPercentage) {
		this.matchPercentage = matchPercentage;
	}

	public double getDistance() {
		return distance;
	}

	public boolean isPremium() {
		return premium;
	}

	public String getProfileBackgroundPath() {
		return profileBackgroundPath;
	}

	public boolean hasProfileBackground() {
		// True whenever a path was parsed, even an empty string.
		return (profileBackgroundPath != null);
	}

	public void setSystemUser(boolean systemUser) {
		// The only setter for systemUser; the flag survives parceling but is left out of equals
		// and hashCode.
		this.systemUser = systemUser;
	}

	public boolean isSystemUser() {
		return systemUser;
	}

	public String getCity() {
		return city;
	}

	public String getZip() {
		return zip;
	}

	public User(int id, String username, Gender gender, String path_id) {
		// Builds a user from known values without JSON; unlike the JSON constructor, a non-null
		// path_id alone marks the user verified, and all other fields keep their defaults, with
		// matchPercentage 0.
		this.id = id;
		this.username = username;
		this.gender = gender.getValue();
		pathId = path_id;
		if (path_id != null) {
			isVerified = true;
		}
	}

	public String getWebPath205() {
		return webPath205;
	}
}
