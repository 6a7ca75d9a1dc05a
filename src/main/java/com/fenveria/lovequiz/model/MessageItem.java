/*
 * Models one conversation entry together with its counterpart user. An entry is built from a JSON
 * list item, from known user values, or as a bare placeholder that holds only a thread id.
 * Placeholders, and entries built without a thread id, are flagged uninitialized until
 * updateFromThread copies the first non-self member of a loaded MessageThread into the user and
 * clears the flag. Both this class and its nested MessageUser are Parcelable. Each writeToParcel
 * must emit fields in exactly the order its Parcel constructor reads them back, or every later
 * field is shifted.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.api.Gender;
import com.fenveria.lovequiz.api.MediaUrls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MessageItem implements Parcelable {

    private String subject;
    private boolean unread;
    private int unreadCount;
    private boolean system;
    private String body;
    private Date date;
    /**
     * Selection state changes only through setChecked and is never read from JSON.
     */
    private boolean checked;
    /**
     * True while the entry has no loaded thread details. fromThreadId and the five-argument
     * constructor (given a null threadId) set it; updateFromThread and the six-argument
     * constructor clear it.
     */
    private boolean uninitialized;
    private String threadId;
    private MessageUser user;

    /**
     * Every key is optional. A missing key leaves its field at the Java default (null, false or
     * 0), so getDate, getBody, getSubject and getUser may return null.
     */
    public MessageItem(JsonNode item) {
        if (item.has("thread_id")) {
            threadId = item.get("thread_id").asText();
        }
        if (item.has("subject")) {
            subject = item.get("subject").asText();
        }

        if (item.has("unread")) {
            // unread keeps only whether the count is positive, while unreadCount keeps the number
            // itself: 3 gives true and 3, and 0 gives false and 0.
            unread = item.get("unread").asInt() > 0;
            unreadCount = item.get("unread").asInt();
        }
        if (item.has("system")) {
            system = item.get("system").asInt() > 0;
        }
        if (item.has("body")) {
            body = item.get("body").asText();
        }
        if (item.has("user")) {
            user = new MessageUser(item.get("user"));
        }
        if (item.has("date")) {
            // An unparseable date string yields null rather than an exception; see parseDate.
            date = parseDate(item.get("date").asText());
        }
    }

    /**
     * Creates a placeholder with only the thread id, marked uninitialized, so user, subject, body
     * and date are all null.
     */
    public static MessageItem fromThreadId(String threadId) {
        return new MessageItem(threadId);
    }

    /**
     * Only the flag flips; unreadCount keeps whatever value it last had.
     */
    public void setRead(boolean read) {
        this.unread = !read;
    }

    public MessageUser getUser() {
        return user;
    }

    public String getSubject() {
        return subject;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isUninitialized() {
        return uninitialized;
    }

    public boolean isSystemMessage() {
        return system;
    }

    public boolean isUnread() {
        return unread;
    }

    @Override
    public String toString() {
        return "MessageItem{" +
                "mSubject='" + subject + '\'' +
                ", mIsUnread=" + unread +
                ", mUnreadCount=" + unreadCount +
                ", mIsSystemMessage=" + system +
                ", mBody='" + body + '\'' +
                ", mDate=" + date +
                ", mThreadId='" + threadId + '\'' +
                ", mIsChecked=" + checked +
                ", mIsUnitialized=" + uninitialized +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(subject);
        parcel.writeByte(unread ? (byte) 1 : 0);
        parcel.writeInt(unreadCount);
        parcel.writeByte(system ? (byte) 1 : 0);
        parcel.writeString(body);
        // A null date is written as -1, which the Parcel constructor turns back into null.
        parcel.writeLong(date != null ? date.getTime() : -1);
        parcel.writeString(threadId);
        // The nested user is written through its own Parcelable code, and a null user is written
        // and read back as null.
        parcel.writeParcelable(user, i);
        parcel.writeByte(checked ? (byte) 1 : 0);
        parcel.writeByte(uninitialized ? (byte) 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBody() {
        return body;
    }

    public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>() {
        @Override
        public MessageItem createFromParcel(Parcel in) {
            return new MessageItem(in);
        }

        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }
    };

    public Date getDate() {
        return date;
    }

    /**
     * Parses with the pattern year-month-day followed by 24-hour time, in the device's default
     * locale. On ParseException it logs the error and returns null, so callers see null for both
     * absent and malformed dates. A new formatter is created on each call, so no SimpleDateFormat
     * instance is shared between calls.
     */
    private Date parseDate(String stringDate) {
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        try {
            date = sdf.parse(stringDate);
        } catch (ParseException e) {
            Log.e("MessageItem", e.getMessage(), e);
        }

        return date;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Replaces the user with the first thread member whose id differs from the logged-in profile's
     * id, converting that member's Gender back into its value. If no such member exists, the
     * current user is kept. The entry is marked initialized in either case.
     */
    public void updateFromThread(MessageThread thread) {
        MessageThread.ThreadMember otherUser = findOtherMember(thread.getThreadMembers());
        if (otherUser != null) {

            // The four-argument MessageUser constructor sets only id, name, path id and gender, so
            // thumbnailImage and hasImage of the new user stay at null and false.
            this.user = new MessageUser(otherUser.getUserId(),
                    otherUser.getUserName(), otherUser.getPathId(),
                    otherUser.getGender().getValue());
        }
        this.uninitialized = false;
    }

    // Returns the first thread member that is not the logged-in user.
    private MessageThread.ThreadMember findOtherMember(
            ArrayList<MessageThread.ThreadMember> threadMembers) {
        // Returns null for an empty list, or when every member carries the logged-in id. The
        // profile is looked up again on each iteration.
        for (int i = 0; i < threadMembers.size(); i++) {
            MessageThread.ThreadMember member = threadMembers.get(i);
            if (member.getUserId() != LoveQuiz.getUserProfile().getUserId()) {
                return member;
            }
        }

        return null;
    }

    /**
     * A null threadId marks the entry uninitialized; any other value leaves the flag false.
     * Subject, body, date and the unread state stay unset.
     */
    public MessageItem(int userId, String userName, String threadId,
                       String pathId, int gender) {
        this.user = new MessageUser(userId, userName, pathId, gender);
        this.threadId = threadId;
        if (threadId == null) {
            this.uninitialized = true;
        }
    }

    /**
     * Builds an initialized, non-system entry whose body is the given last message. Unlike the
     * five-argument form, it never marks the entry uninitialized, even for a null threadId.
     */
    public MessageItem(int userId, String userName, String threadId,
                       String lastMessage, String pathId, int gender) {
        this.user = new MessageUser(userId, userName, pathId, gender);
        this.threadId = threadId;
        this.system = false;
        this.body = lastMessage;
        this.uninitialized = false;
    }

    private MessageItem(String threadId) {
        this.threadId = threadId;
        this.uninitialized = true;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. The MessageUser class loader is
     * passed so the nested parcelable can be instantiated.
     */
    protected MessageItem(Parcel in) {
        subject = in.readString();
        unread = in.readByte() != 0;
        unreadCount = in.readInt();
        system = in.readByte() != 0;
        body = in.readString();
        long tmpDate = in.readLong();
        date = tmpDate == -1 ? null : new Date(tmpDate);
        threadId = in.readString();
        user = in.readParcelable(MessageUser.class.getClassLoader());
        checked = in.readByte() != 0;
        uninitialized = in.readByte() != 0;
    }

    /**
     * Snapshot of the other participant in a conversation. It is filled either completely from
     * JSON or only partly, from id, name, path id and gender.
     */
    public static class MessageUser implements Parcelable {
        private String thumbnailImage;
        private int userId;
        private boolean hasImage;
        private int gender;
        private boolean locked;
        private boolean deleted;
        private String userName;
        private int onlineStatus;
        private boolean premium;
        private String pathId;

        /**
         * Unlike the outer item, these keys are read without a presence check, so the JSON user
         * must carry each of them; only path_id may be absent.
         */
        public MessageUser(JsonNode user) {

            userId = user.get("user_id").asInt();
            gender = user.get("gender").asInt();

            locked = user.get("locked").asBoolean();
            deleted = user.get("deleted").asBoolean();
            userName = user.get("username").asText();
            onlineStatus = user.get("is_online").asInt();
            premium = user.get("member_status").asBoolean();
            // The JSON-null check keeps pathId null instead of storing the text "null", which
            // Jackson's asText returns for a null node.
            if (user.has("path_id") && !user.get("path_id").isNull()) {
                pathId = user.get("path_id").asText();
            }
            thumbnailImage = user.get("web_path_140").asText();
            // MediaUrls decides whether an image exists by looking at the whole user node, not at
            // the thumbnail field read just above.
            hasImage = MediaUrls.hasImagePath(user);
        }

        /**
         * Maps the stored code: 1 gives MALE, 2 gives FEMALE, and any other value, including the
         * default 0, gives UNSPECIFIED.
         */
        public Gender getGender() {
            Gender result;
            switch (gender) {

                case 1:
                    result = Gender.MALE;
                    break;
                case 2:
                    result = Gender.FEMALE;
                    break;
                default:
                    result = Gender.UNSPECIFIED;
            }

            return result;
        }

        public String getPathId() {

            return pathId;
        }

        public int getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getThumbnailImage() {
            return thumbnailImage;
        }

        public boolean hasImage() {
            return hasImage;
        }

        @Override
        public String toString() {
            return "User{" +
                    "mUserId=" + userId +
                    ", mGender=" + gender +
                    ", mIsLocked=" + locked +
                    ", mIsDeleted=" + deleted +
                    ", mUserName='" + userName + '\'' +
                    ", mOnlineStatus=" + onlineStatus +
                    ", mIsPremium=" + premium +
                    ", mPathId='" + pathId + '\'' +
                    ", mThumbnailImage='" + thumbnailImage + '\'' +
                    ", mHasImage=" + hasImage +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor below, one read per write.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.userId);
            dest.writeInt(this.gender);
            dest.writeByte(this.locked ? (byte) 1 : 0);
            dest.writeByte(this.deleted ? (byte) 1 : 0);
            dest.writeString(this.userName);
            dest.writeInt(this.onlineStatus);
            dest.writeByte(this.premium ? (byte) 1 : 0);
            dest.writeString(this.pathId);
            dest.writeString(this.thumbnailImage);
            dest.writeByte(this.hasImage ? (byte) 1 : 0);
        }

        public MessageUser(int userId, String userName, String pathId, int gender) {
            this.userId = userId;
            this.userName = userName;
            this.pathId = pathId;
            this.gender = gender;
        }

        protected MessageUser(Parcel in) {
            this.userId = in.readInt();
            this.gender = in.readInt();
            this.locked = in.readByte() != 0;
            this.deleted = in.readByte() != 0;
            this.userName = in.readString();
            this.onlineStatus = in.readInt();
            this.premium = in.readByte() != 0;
            this.pathId = in.readString();
            this.thumbnailImage = in.readString();
            this.hasImage = in.readByte() != 0;
        }

        public static final Creator<MessageUser> CREATOR = new Creator<MessageUser>() {
            @Override
            public MessageUser createFromParcel(Parcel source) {
                return new MessageUser(source);
            }

            @Override
            public MessageUser[] newArray(int size) {
                return new MessageUser[size];
            }
        };
    }

}
