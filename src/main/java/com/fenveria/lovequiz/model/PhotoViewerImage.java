/*
 * Carries one profile image between Android components as a Parcelable. It is built either from a
 * UserProfile image record through fromPhotoRecord or from a Parcel through CREATOR. writeToParcel
 * and the Parcel constructor must handle the fields in the same order and with the same types.
 * Only the ids, position, path id, master path and cover flag come from a record; the three sized
 * paths and the fallback image stay null on that route but still travel through the parcel.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoViewerImage implements Parcelable {
    private int mediaId;
    private int userId;
    private int position;

    private String pathId;
    private String webPathMaster;
    private String webPath400;
    private String webPath205;
    private String webPath140;
    private String fallbackImage;

    private boolean coverImage;

    public static PhotoViewerImage fromPhotoRecord(UserProfile.ImagesSection.Image record) {
        return new PhotoViewerImage(record);
    }

    public String getPathId() {
        return pathId;
    }

    @Override
    public String toString() {
        return "PhotoViewerImage{" +
                "mFallbackImage='" + fallbackImage + '\n' +
                ", mIsCoverImage=" + coverImage +
                ", mMediaID=" + mediaId +
                ", mPathID='" + pathId + '\n' +
                ", mPosition=" + position +
                ", mUserID=" + userId +
                ", mWebPath140='" + webPath140 + '\n' +
                ", mWebPath205='" + webPath205 + '\n' +
                ", mWebPath400='" + webPath400 + '\n' +
                ", mWebPathMaster='" + webPathMaster + '\n' +
                '}';
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor. Adding, removing or
     * reordering a field on one side only makes every later read return the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mediaId);
        dest.writeInt(this.userId);
        dest.writeInt(this.position);
        dest.writeString(this.pathId);
        dest.writeString(this.webPathMaster);
        dest.writeString(this.webPath400);
        dest.writeString(this.webPath205);
        dest.writeString(this.webPath140);
        dest.writeString(this.fallbackImage);
        // The flag is sent as a single byte, 1 for true and 0 for false, and read back as true
        // when the byte is non-zero.
        dest.writeByte(this.coverImage ? (byte) 1 : (byte) 0);
    }

    private PhotoViewerImage(UserProfile.ImagesSection.Image record) {
        this.mediaId = record.getMediaID();
        this.userId = record.getUserID();
        this.position = record.getPosition();

        this.pathId = record.getPathID();
        this.webPathMaster = record.getWebPathMaster();

        this.coverImage = record.isCoverImage();
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a parcel;
     * newArray lets it create typed arrays.
     */
    public static final Creator<PhotoViewerImage> CREATOR = new Creator<PhotoViewerImage>() {
        @Override
        public PhotoViewerImage createFromParcel(Parcel source) {
            return new PhotoViewerImage(source);
        }

        @Override
        public PhotoViewerImage[] newArray(int size) {
            return new PhotoViewerImage[size];
        }
    };

    public int getMediaId() {
        return mediaId;
    }

    private PhotoViewerImage(Parcel in) {
        this.mediaId = in.readInt();
        this.userId = in.readInt();
        this.position = in.readInt();
        this.pathId = in.readString();
        this.webPathMaster = in.readString();
        this.webPath400 = in.readString();
        this.webPath205 = in.readString();
        this.webPath140 = in.readString();
        this.fallbackImage = in.readString();
        this.coverImage = in.readByte() != 0;
    }
}
