/*
 * Parses one websocket JSON frame into a message type, status, thread id, an optional sender and
 * an optional chat message with attachments. Callers go through fromJson. The constructor catches
 * any exception and logs it, so a failure returns a partly filled object: fields parsed before the
 * failure keep their values and later ones stay null. Message and SocketUser catch exceptions in
 * the same way, so a bad nested object does not stop the outer parse.
 */
package com.fenveria.lovequiz.model;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public class WebSocketMessage {

    public enum MessageType {

        SUBSCRIBE("subscribe"),
        UN_SUBSCRIBE("unsubscribe"),
        READ_ACKNOWLEDGEMENT("readAcknowledgement"),
        TYPING("typing"),
        SEND_MESSAGE("sendMessage"),
        RECEIVE_MESSAGE("receive"),
        LOGIN("loggedin"),
        RE_LOGIN("relogin"),
        NEW_VISITOR("new-visitor"),
        NEW_MESSAGE("new-message"),
        /**
         * Its null value never equals any input in fromValue, so no frame is ever mapped to it.
         */
        UNKNOWN(null);

        private String value;

        MessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Calls value.equals, so a null argument throws NullPointerException. For example,
         * "typing" gives TYPING, while "foo" gives null rather than UNKNOWN.
         */
        public static MessageType fromValue(String value) {
            for (MessageType type : MessageType.values())
                if (value.equals(type.getValue()))
                    return type;
            return null;
        }
    }

    private String status;
    private String threadId;
    private MessageType type;

    private Message message;
    private SocketUser user;

    private JsonNode rawData;

    private WebSocketMessage(JsonNode json) {
        try {
            // Stored first, so the raw frame is kept even when the parsing below fails.
            rawData = json;
            // "type" is required: without it get returns null, the exception is caught, and every
            // field except rawData stays null.
            type = MessageType.fromValue(json.get("type").asText());

            if (json.has("status"))
                status = json.get("status").asText();

            if (json.has("thread_id"))
                threadId = json.get("thread_id").asText();

            if (json.has("user"))
                user = new SocketUser(json.get("user"));

            if (json.has("message"))
                message = new Message(json.get("message"));
        } catch (Exception e) {
            Log.e("WebSocketMessage", e.getMessage(), e);
        }
    }

    public static WebSocketMessage fromJson(JsonNode json) {
        return new WebSocketMessage(json);
    }

    public String getStatus() {
        return status;
    }

    public String getThreadId() {
        return threadId;
    }

    public MessageType getType() {
        return type;
    }

    public SocketUser getUser() {
        return user;
    }

    /**
     * False when the frame had no "message" key or when parsing stopped before reaching it.
     */
    public boolean hasMessage() {
        return message != null;
    }

    @Override
    public String toString() {
        return "WebSocketMessage{" +
                "mMessage=" + message +
                ", mRawData=" + rawData +
                ", mStatus='" + status + '\n' +
                ", mThreadId='" + threadId + '\n' +
                ", mType=" + type +
                ", mUser=" + user +
                '}';
    }

    /**
     * Message class
     */

    public Message getMessage() {
        return message;
    }

    /**
     * Every key is optional, and a failure inside is logged, leaving the fields not yet parsed at
     * their defaults.
     */
    public class Message {
        private String msgId;
        private String bodyEmoji;
        private ArrayList<Attachment> attachments = new ArrayList<>();
        private boolean bigEmoji;
        private long timestamp;

        public Message(JsonNode json) {
            try {
                if (json.has("bodyEmoji"))
                    bodyEmoji = json.get("bodyEmoji").asText();

                if (json.has("timestamp"))
                    timestamp = json.get("timestamp").asLong();

                if (json.has("msg_id"))
                    msgId = json.get("msg_id").asText();

                if (json.has("bigemoji"))
                    bigEmoji = json.get("bigemoji").asBoolean();

                // A non-array "attachments" is ignored, and the list stays empty.
                if (json.has("attachments") && json.get("attachments").isArray()) {
                    JsonNode attachmentsJson = json.get("attachments");

                    // With 3 attachments where the second lacks "should_blur", the exception stops
                    // the loop, so the list holds only the first.
                    for (int i = 0; i < attachmentsJson.size(); i++)
                        attachments.add(new Attachment(attachmentsJson.get(i)));
                }
            } catch (Exception e) {
                Log.e("WebSocketMessage", e.getMessage(), e);
            }
        }

        public ArrayList<Attachment> getAttachments() {
            return attachments;
        }

        public String getBodyEmoji() {
            return bodyEmoji;
        }

        public String getMsgId() {
            return msgId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isBigEmoji() {
            return bigEmoji;
        }

        /**
         * Attachment class
         */

        public class Attachment {

            private int type;
            private String pathId;
            private double aspectRatio;
            private boolean shouldBlur;

            /**
             * All four keys are required; a missing one throws to Message's catch.
             */
            private Attachment(JsonNode json) {
                type = json.get("type").asInt();
                pathId = json.get("path_id").asText();
                aspectRatio = json.get("aspect_ratio").asDouble();
                shouldBlur = json.get("should_blur").asBoolean();
            }

            public double getAspectRatio() {
                return aspectRatio;
            }

            public int getType() {
                return type;
            }

            public String getPathId() {
                return pathId;
            }

            public boolean shouldBlur() {
                return shouldBlur;
            }

        }
    }

    /**
     * SocketUser class.
     */

    public class SocketUser {

        private int userId;
        private int gender;

        private String username;
        private String pathId;

        public SocketUser(JsonNode userJson) {
            try {
                if (userJson.has("user_id"))
                    userId = userJson.get("user_id").asInt();

                if (userJson.has("username"))
                    username = userJson.get("username").asText();

                if (userJson.has("gender"))
                    gender = userJson.get("gender").asInt();

                // JSON null is skipped so pathId stays null instead of becoming the text "null".
                if (userJson.has("path_id") && !userJson.get("path_id").isNull())
                    pathId = userJson.get("path_id").asText();

            } catch (Exception e) {
                Log.e("WebSocketMessage", e.getMessage(), e);
            }
        }

        public int getGender() {
            return gender;
        }

        public String getPathId() {
            return pathId;
        }

        public int getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            return "User{" +
                    "mGender=" + gender +
                    ", mPathId='" + pathId + '\n' +
                    ", mUserId=" + userId +
                    ", mUsername='" + username + '\n' +
                    '}';
        }
    }

}
