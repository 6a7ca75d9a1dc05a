/*
 * Carries one crop operation's type, source and file Uri across Android components as a
 * Parcelable. The type is fixed at construction, while source and Uri are filled in later through
 * setters, and getFile needs the Uri to be set first. Parceling writes only enum ordinals plus the
 * Uri, so the write and read sides must keep the same field order and the same enum constant
 * order.
 */
package com.fenveria.lovequiz.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class CropRequest implements Parcelable {

	public static final Parcelable.Creator<CropRequest> CREATOR = new Parcelable.Creator<CropRequest>() {
		@Override
		public CropRequest createFromParcel(Parcel source) {
			return new CropRequest(source);
		}

		@Override
		public CropRequest[] newArray(int size) {
			return new CropRequest[size];
		}
	};

	private CropType type;

	// internals
	private CropSource source;
	private Uri uri;

	public CropRequest(CropType type) {
		this.type = type;
	}

	public void setSource(CropSource source) {
		this.source = source;
	}

	public CropSource getSource() {
		return source;
	}

	public CropType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "CropRequest{" +
				"mSource=" + source +
				", mType=" + type +
				", mUri=" + uri +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null enum is written as -1; for CropSource this differs from UNKNOWN, whose ordinal is
		// 0 even though its value is -1.
		dest.writeInt(this.type == null ? -1 : this.type.ordinal());
		dest.writeInt(this.source == null ? -1 : this.source.ordinal());
		dest.writeParcelable(this.uri, flags);
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	/**
	 * Reads back in the write order: type, source, Uri.
	 */
	protected CropRequest(Parcel in) {
		int tmpMType = in.readInt();
		this.type = tmpMType == -1 ? null : CropType.values()[tmpMType];
		int tmpMSource = in.readInt();
		this.source = tmpMSource == -1 ? null : CropSource.values()[tmpMSource];
		this.uri = in.readParcelable(Uri.class.getClassLoader());
	}

	public File getFile() {
		return new File(uri.getPath());
	}

	public enum CropType {
		PICTURE,
		PROFILE_PICTURE,
		PROFILE_BACKGROUND
	}

	public enum CropSource {
		UNKNOWN(-1),
		CAMERA(0),
		GALLERY(1);

		private final int value;

		CropSource(int v) {
			value = v;
		}

		/** The position of the source in the crop screen's chooser. */
		public int getValue() {
			return value;
		}
	}

}
