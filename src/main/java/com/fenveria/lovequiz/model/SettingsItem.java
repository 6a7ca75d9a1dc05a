/*
 * A settings list entry: a title, a description and the section it belongs to. It has no setters
 * and is parceled as two strings followed by the section ordinal, with -1 standing for a null
 * section.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsItem implements Parcelable {
    /**
     * The ordinal is what travels in a parcel, so the order of the constants matters when
     * decoding.
     */
    public enum SettingsSection { MEMBERSHIP, ACCOUNT, NOTIFICATIONS, MATCH_SETTINGS, IGNORED_USERS, FAVORITE_USERS, MESSAGES, ADVANCED, SUPPORT, ABOUT, NONE }

    private String title;
    private String description;
    private SettingsSection section;

    public SettingsItem(String title, String description, SettingsSection section) {
        this.title = title;
        this.description = description;
        this.section = section;
    }

    public SettingsSection getSection() {
        return section;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeInt(this.section == null ? -1 : this.section.ordinal());
    }

    private SettingsItem(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        int tmpSection = in.readInt();
        // Maps -1 back to null; any other number is used as an index into values().
        this.section = tmpSection == -1 ? null : SettingsSection.values()[tmpSection];
    }

    public static final Creator<SettingsItem> CREATOR = new Creator<SettingsItem>() {
        @Override
        public SettingsItem createFromParcel(Parcel source) {
            return new SettingsItem(source);
        }

        @Override
        public SettingsItem[] newArray(int size) {
            return new SettingsItem[size];
        }
    };
}
