/*
 * Holds one loaded conversation: its messages, its members, posting permissions and an image-blur
 * flag. It is parsed from a JSON thread object and passed between Android components as a
 * Parcelable. The constructor fills both lists from JSON arrays, and each nested type parses its
 * own node. MessageItem.updateFromThread reads the member list to find the other participant.
 * ThreadMessage can also be built from a WebSocketMessage or from bare text, and it nests
 * MessageAttachment and MessageSender. Each Parcelable here writes and reads its fields in
 * matching order, and lists go through typed-list calls so each element uses its own CREATOR.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.api.Gender;

import java.util.ArrayList;
import java.util.Date;

public class MessageThread implements Parcelable {

    private ArrayList<ThreadMessage> messages;
    private String threadId;
    private ArrayList<ThreadMember> threadMembers;
    private int resultCount;
    private boolean sendOnReturn;
    private boolean system;
    private String subject;

    public boolean shouldBlurImages() {
        return shouldBlurImages;
    }

    /**
     * Defaults to true, so a thread whose JSON lacks should_blur_images blurs its images.
     */
    private boolean shouldBlurImages = true;

    /**
     * Null when the JSON has no canpost object; the parcel code writes that null and restores it.
     */
    private ThreadPermissions canPost;

    /**
     * thread_id, num_results, send_on_return, system, canpost and should_blur_images are optional.
     * subject, messages and thread_members are read without presence checks and must be present.
     */
    public MessageThread(JsonNode thread) {
        messages = new ArrayList<>();
        threadMembers = new ArrayList<>();

        if (thread.has("thread_id")) {
            threadId = thread.get("thread_id").asText();
        }
        if (thread.has("num_results")) {
            resultCount = thread.get("num_results").asInt();
        }
        if (thread.has("send_on_return")) {
            sendOnReturn = thread.get("send_on_return").asBoolean();
        }
        if (thread.has("system")) {
            // Only exactly 1 counts as a system thread, so 2 gives false here. MessageItem, by
            // contrast, treats any positive value as true.
            system = thread.get("system").asInt() == 1;
        }

        subject = thread.get("subject").asText();

        int i;
        JsonNode threadMessages = thread.get("messages");
        // Messages keep the order of the JSON array; the counter i is reset and reused for the
        // member loop below.
        for (i = 0; i < threadMessages.size(); i++) {
            messages.add(new ThreadMessage(threadMessages.get(i)));
        }

        JsonNode members = thread.get("thread_members");
        for (i = 0; i < members.size(); i++) {
            threadMembers.add(new ThreadMember(members.get(i)));
        }

        if (thread.has("canpost")) {
            canPost = new ThreadPermissions(thread.get("canpost"));
        }

        if (thread.has("should_blur_images")) {
            shouldBlurImages = thread.get("should_blur_images").asBoolean();
        }
    }

    /**
     * Returns the field itself rather than a copy, so a caller that changes the list changes this
     * thread.
     */
    public ArrayList<ThreadMessage> getMessages() {
        return messages;
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * Also returned directly; MessageItem.findOtherMember iterates this same list.
     */
    public ArrayList<ThreadMember> getThreadMembers() {
        return threadMembers;
    }

    @Override
    public String toString() {
        return "MessageThread{" +
                ", mResultCount=" + resultCount +
                ", mSendOnReturn=" + sendOnReturn +
                ", mSubject='" + subject + '\n' +
                ", mSystemMessage=" + system +
                ", mThreadId='" + threadId + '\n' +
                ", mThreadMembers=" + threadMembers +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.threadId);
        dest.writeInt(this.resultCount);
        dest.writeByte(this.sendOnReturn ? (byte) 1 : 0);
        dest.writeByte(this.system ? (byte) 1 : 0);
        dest.writeString(this.subject);
        dest.writeTypedList(this.messages);
        dest.writeTypedList(this.threadMembers);
        dest.writeParcelable(this.canPost, flags);
        dest.writeByte(this.shouldBlurImages ? (byte) 1 : 0);
    }

    /**
     * Mirrors writeToParcel field by field, rebuilding messages and members through their
     * CREATORs.
     */
    protected MessageThread(Parcel in) {
        this.threadId = in.readString();
        this.resultCount = in.readInt();
        this.sendOnReturn = in.readByte() != 0;
        this.system = in.readByte() != 0;
        this.subject = in.readString();
        this.messages = in.createTypedArrayList(ThreadMessage.CREATOR);
        this.threadMembers = in.createTypedArrayList(ThreadMember.CREATOR);
        this.canPost = in.readParcelable(ThreadPermissions.class.getClassLoader());
        this.shouldBlurImages = in.readByte() != 0;
    }

    public static final Creator<MessageThread> CREATOR = new Creator<MessageThread>() {
        @Override
        public MessageThread createFromParcel(Parcel source) {
            return new MessageThread(source);
        }

        @Override
        public MessageThread[] newArray(int size) {
            return new MessageThread[size];
        }
    };

    /**
     * One message in a thread: id, text, time, type, sender and attachments. Every constructor
     * creates the attachment list, so it is never null after construction from JSON, text or a
     * socket message.
     */
    public static class ThreadMessage implements Parcelable {


        private String msgId;
        private String body;

        private boolean bigEmoji;

        private ArrayList<MessageAttachment> attachments;
        private Date date;
        private int msgType;
        private MessageSender sender;
        /**
         * Leaves every field except the empty attachment list at its default: null id, body, date
         * and sender, and 0 for the type.
         */
        public ThreadMessage() {
            attachments = new ArrayList<>();
        }

        /**
         * msg_id, cdate, msg_type and user are read without presence checks. body, bigemoji and
         * attachments may be missing, leaving null, false and an empty list.
         */
        public ThreadMessage(JsonNode message) {
            attachments = new ArrayList<>();
            msgId = message.get("msg_id").asText();
            // "cdate" is given in seconds
            date = new Date(message.get("cdate").asLong() * 1000L);
            msgType = message.get("msg_type").asInt();
            sender = new MessageSender(message.get("user"));
            if (message.has("body")) {
                body = message.get("body").asText();
            }
            if (message.has("bigemoji")) {
                bigEmoji = message.get("bigemoji").asBoolean();
            }
            if (message.has("attachments")) {
                JsonNode messageAttachments = message.get("attachments");
                for (int i = 0; i < messageAttachments.size(); i++) {
                    attachments.add(new MessageAttachment(messageAttachments.get(i)));
                }
            }
        }

        /**
         * A file attached to a message, identified by a type code and a path id, with an aspect
         * ratio and a blur flag.
         */
        public static class MessageAttachment implements Parcelable {

            private int type;
            private String pathId;
            private double aspectRatio;
            private boolean shouldBlur;

            /**
             * All four keys must be present, since none is checked before it is read.
             */
            public MessageAttachment(JsonNode node ) {
                type = node.get("type").asInt();
                pathId = node.get("path_id").asText();
                aspectRatio = node.get("aspect_ratio").asDouble();
                shouldBlur = node.get("should_blur").asBoolean();
            }

            public double getAspectRatio() {
                return aspectRatio;
            }

            public String getPathId() {
                return pathId;
            }

            public boolean shouldBlur() {
                return shouldBlur;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.type);
                dest.writeString(this.pathId);
                dest.writeDouble(this.aspectRatio);
                dest.writeByte(this.shouldBlur ? (byte) 1 : 0);
            }

            protected MessageAttachment(Parcel in) {
                this.type = in.readInt();
                this.pathId = in.readString();
                this.aspectRatio = in.readDouble();
                this.shouldBlur = in.readByte() != 0;
            }

            public static final Creator<MessageAttachment> CREATOR = new Creator<MessageAttachment>() {
                @Override
                public MessageAttachment createFromParcel(Parcel source) {
                    return new MessageAttachment(source);
                }

                @Override
                public MessageAttachment[] newArray(int size) {
                    return new MessageAttachment[size];
                }
            };

            /**
             * The blur flag is the only field that can change after construction.
             */
            public void setShouldBlur(boolean shouldBlur) {
                this.shouldBlur = shouldBlur;
            }

            public MessageAttachment(int type, String pathId, double aspectRatio, boolean shouldBlur) {
                this.type = type;
                this.pathId = pathId;
                this.aspectRatio = aspectRatio;
                this.shouldBlur = shouldBlur;
            }
        }

        /**
         * Converts a message received over the web socket. Its timestamp is in seconds like cdate,
         * so it is multiplied by 1000 to give milliseconds. msgType is not set and stays 0. Each
         * socket attachment is copied into a new MessageAttachment, keeping the socket's order.
         */
        private ThreadMessage(WebSocketMessage response) {
            attachments = new ArrayList<>();
            WebSocketMessage.Message message = response.getMessage();
            WebSocketMessage.SocketUser user = response.getUser();

            msgId = message.getMsgId();
            body = message.getBodyEmoji();
            date = new Date(message.getTimestamp() * 1000L);
            bigEmoji = message.isBigEmoji();
            sender = new MessageSender(user);
            ArrayList<WebSocketMessage.Message.Attachment> msgAttachments = message.getAttachments();
            for (int i = 0; i < msgAttachments.size(); i++) {
                WebSocketMessage.Message.Attachment attachment = msgAttachments.get(i);
                attachments.add(new MessageAttachment(attachment.getType(), attachment.getPathId(), attachment.getAspectRatio(), attachment.shouldBlur()));
            }
        }

        /**
         * Builds a message known only by its text, with no id, a null sender and a date taken from
         * the device clock at creation. Code that reads getSender must therefore allow null.
         */
        public static ThreadMessage fromBody(String body) {
            return new ThreadMessage(body);
        }

        public static ThreadMessage fromResponse(WebSocketMessage response) {
            return new ThreadMessage(response);
        }

        private ThreadMessage(String body) {
            attachments = new ArrayList<>();
            this.msgId = null;
            this.body = body;
            this.date = new Date();
            this.bigEmoji = false;
            this.sender = null;
        }

        public Date getDate() {
            return date;
        }

        public String getBody() {
            return body;
        }

        public MessageSender getSender() {
            return sender;
        }

        /**
         * True for one or more attachments, read from the list that every constructor creates.
         */
        public boolean hasAttachments() {
            return attachments.size() > 0;
        }


        public ArrayList<MessageAttachment> getAttachments() {
            return attachments;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.msgId);
            dest.writeString(this.body);
            dest.writeByte(this.bigEmoji ? (byte) 1 : 0);
            // A null date is written as -1 and read back as null by the Parcel constructor.
            dest.writeLong(this.date != null ? this.date.getTime() : -1);
            dest.writeInt(this.msgType);
            // The sender is null for messages from fromBody; writeParcelable stores that null and
            // readParcelable returns it.
            dest.writeParcelable(this.sender, flags);
            dest.writeTypedList(this.attachments);
        }

        protected ThreadMessage(Parcel in) {
            this.msgId = in.readString();
            this.body = in.readString();
            this.bigEmoji = in.readByte() != 0;
            long tmpDate = in.readLong();
            this.date = tmpDate == -1 ? null : new Date(tmpDate);
            this.msgType = in.readInt();
            this.sender = in.readParcelable(MessageSender.class.getClassLoader());
            this.attachments = in.createTypedArrayList(MessageAttachment.CREATOR);
        }

        public static final Creator<ThreadMessage> CREATOR = new Creator<ThreadMessage>() {
            @Override
            public ThreadMessage createFromParcel(Parcel source) {
                return new ThreadMessage(source);
            }

            @Override
            public ThreadMessage[] newArray(int size) {
                return new ThreadMessage[size];
            }
        };

        /**
         * Author of a message, filled from a JSON user node or from a web-socket user. Any field
         * not supplied keeps its default.
         */
        public static class MessageSender implements Parcelable {

            private int userId;
            private int gender;
            private int onlineStatus;
            private String userName;
            private String pathId = null;

            /**
             * Every key is optional, so a missing one leaves 0 or null.
             */
            public MessageSender(JsonNode sender) {

                if (sender.has("user_id")) {
                    userId = sender.get("user_id").asInt();
                }
                if (sender.has("gender")) {
                    gender = sender.get("gender").asInt();
                }
                if (sender.has("is_online")) {
                    onlineStatus = sender.get("is_online").asInt();
                }
                if (sender.has("username")) {
                    userName = sender.get("username").asText();
                }
                if (sender.has("path_id")) {
                    pathId = sender.get("path_id").asText();
                }
            }

            /**
             * The socket user supplies no online status, so onlineStatus stays 0.
             */
            public MessageSender(WebSocketMessage.SocketUser socketUser) {
                userId = socketUser.getUserId();
                gender = socketUser.getGender();
                userName = socketUser.getUsername();
                pathId = socketUser.getPathId();
            }

            /**
             * Same mapping as elsewhere in this package: 1 gives MALE, 2 gives FEMALE, and
             * anything else gives UNSPECIFIED.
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

            /**
             * True only when a path id was set. The JSON constructor sets it whenever the key
             * exists; the socket constructor sets whatever the socket user returns.
             */
            public boolean hasPathId() {
                return this.pathId != null;
            }

            public int getUserId() {
                return userId;
            }

            public String getUserName() {
                return userName;
            }

            @Override
            public String toString() {
                return "User{" +
                        "mGender=" + gender +
                        ", mOnlineStatus=" + onlineStatus +
                        ", mPathId='" + pathId + '\n' +
                        ", mUserId=" + userId +
                        ", mUsername='" + userName + '\n' +
                        '}';
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.userId);
                dest.writeInt(this.gender);
                dest.writeInt(this.onlineStatus);
                dest.writeString(this.userName);
                dest.writeString(this.pathId);
            }

            protected MessageSender(Parcel in) {
                this.userId = in.readInt();
                this.gender = in.readInt();
                this.onlineStatus = in.readInt();
                this.userName = in.readString();
                this.pathId = in.readString();
            }

            public static final Parcelable.Creator<MessageSender> CREATOR = new Parcelable.Creator<MessageSender>() {
                @Override
                public MessageSender createFromParcel(Parcel source) {
                    return new MessageSender(source);
                }

                @Override
                public MessageSender[] newArray(int size) {
                    return new MessageSender[size];
                }
            };
        }
    }

    /**
     * Posting rights for the thread, read from the canpost object. Every key is optional, and
     * absent ones stay false or null.
     */
    public static class ThreadPermissions implements Parcelable {
        private String threadId;
        private boolean canPost;
        private int credits;
        private boolean creditsExpiration;
        private boolean selfPremium;
        private boolean recipientPremium;
        private boolean sameSexConversation;

        public ThreadPermissions(JsonNode node) {
            if (node.has("thread_id")) {
                threadId = node.get("thread_id").asText();
            }
            if (node.has("canpost")) {
                canPost = node.get("canpost").asBoolean();
            }
            if (node.has("creditsexpiration")) {
                creditsExpiration = node.get("creditsexpiration").asBoolean();
            }
            if (node.has("selfpremium")) {
                selfPremium = node.get("selfpremium").asBoolean();
            }
            if (node.has("recipientpremium")) {
                recipientPremium = node.get("recipientpremium").asBoolean();
            }
            if (node.has("samesexconversation")) {
                sameSexConversation = node.get("samesexconversation").asBoolean();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.threadId);
            dest.writeByte(this.canPost ? (byte) 1 : 0);
            dest.writeInt(this.credits);
            dest.writeByte(this.creditsExpiration ? (byte) 1 : 0);
            dest.writeByte(this.selfPremium ? (byte) 1 : 0);
            dest.writeByte(this.recipientPremium ? (byte) 1 : 0);
            dest.writeByte(this.sameSexConversation ? (byte) 1 : 0);
        }

        protected ThreadPermissions(Parcel in) {
            this.threadId = in.readString();
            this.canPost = in.readByte() != 0;
            this.credits = in.readInt();
            this.creditsExpiration = in.readByte() != 0;
            this.selfPremium = in.readByte() != 0;
            this.recipientPremium = in.readByte() != 0;
            this.sameSexConversation = in.readByte() != 0;
        }

        public static final Creator<ThreadPermissions> CREATOR = new Creator<ThreadPermissions>() {
            @Override
            public ThreadPermissions createFromParcel(Parcel source) {
                return new ThreadPermissions(source);
            }

            @Override
            public ThreadPermissions[] newArray(int size) {
                return new ThreadPermissions[size];
            }
        };
    }

    /**
     * A participant as listed in thread_members; MessageItem.updateFromThread picks the first one
     * whose id differs from the logged-in user.
     */
    public static class ThreadMember implements Parcelable {

        private int userId;
        private int gender;
        private int onlineStatus;
        private String pathId;
        private String profilePic90;
        private String userName;
        /**
         * Every key is optional; a missing one leaves 0 or null.
         */
        public ThreadMember(JsonNode user) {

            if (user.has("user_id")) {
                userId = user.get("user_id").asInt();
            }
            if (user.has("gender")) {
                gender = user.get("gender").asInt();
            }
            if (user.has("is_online")) {
                onlineStatus = user.get("is_online").asInt();
            }
            if (user.has("path_id")) {
                pathId = user.get("path_id").asText();
            }
            if (user.has("profilepic_90")) {
                profilePic90 = user.get("profilepic_90").asText();
            }
            if (user.has("username")) {
                userName = user.get("username").asText();
            }
        }


        /**
         * 1 gives MALE, 2 gives FEMALE, and any other code, including a missing gender read as 0,
         * gives UNSPECIFIED.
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



        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.userId);
            dest.writeInt(this.gender);
            dest.writeInt(this.onlineStatus);
            dest.writeString(this.pathId);
            dest.writeString(this.profilePic90);
            dest.writeString(this.userName);
        }

        protected ThreadMember(Parcel in) {
            this.userId = in.readInt();
            this.gender = in.readInt();
            this.onlineStatus = in.readInt();
            this.pathId = in.readString();
            this.profilePic90 = in.readString();
            this.userName = in.readString();
        }

        public static final Creator<ThreadMember> CREATOR = new Creator<ThreadMember>() {
            @Override
            public ThreadMember createFromParcel(Parcel source) {
                return new ThreadMember(source);
            }

            @Override
            public ThreadMember[] newArray(int size) {
                return new ThreadMember[size];
            }
        };
    }
}
