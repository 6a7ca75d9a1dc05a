/*
 * Parses a push message payload into a title, a body, a type and an optional sender. Each key is
 * optional, so hasType and hasSender tell callers which parts arrived. Instances come only from
 * parse, because the constructor is private.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.Service.PushService;

public class PushNotification {

    private String title;
    private PushService.NotificationType type;
    private PushSender sender;
    private String body;

    private PushNotification(JsonNode node) {
        if (node.has("title")) {this.title = node.get("title").asText(); }
        if (node.has("body")) {this.body = node.get("body").asText();}
        // PushService.NotificationType.fromValue maps the type text; type stays null when the key
        // is absent.
        if (node.has("type")) {this.type = PushService.NotificationType.fromValue(node.get("type").asText());  }
        if (node.has("sender")) { this.sender = new PushSender(node.get("sender")); }

    }

    /**
     * As a non-static inner class, each sender keeps a reference to its PushNotification and is
     * created only inside it.
     */
    public class PushSender {
        private int userId;
        private String userName;
        private String threadId;
        private int gender;
        private String pathId;

        private PushSender(JsonNode node) {
            if (node.has("user_id")) {this.userId = node.get("user_id").asInt(); }
            if (node.has("username")) {this.userName = node.get("username").asText(); }
            if (node.has("thread_id")) {this.threadId = node.get("thread_id").asText(); }
            if (node.has("gender")) {this.gender = node.get("gender").asInt(); }
            // Skipping JSON null keeps pathId null instead of the text "null" that asText gives
            // for a null node.
            if (node.has("path_id") && !node.get("path_id").isNull()) {
                this.pathId = node.get("path_id").asText();
            }
        }

        /**
         * Returns the raw numeric code, not a Gender, and 0 when the payload omitted it.
         */
        public int getGender() {
            return gender;
        }

        public String getPathId() {
            return pathId;
        }

        public String getThreadId() {
            return threadId;
        }

        public int getUserId() {
            return userId;
        }


        public String getUserName() {
            return userName;
        }
    }

    public static PushNotification parse(JsonNode node) {
        return new PushNotification(node);
    }

    public PushSender getSender() {
        return sender;
    }

    public String getTitle() {
        return title;
    }

    public PushService.NotificationType getType() {
        return type;
    }

    public boolean hasSender() {
        return sender != null;
    }

    public boolean hasType() {
        return type != null;
    }

    public String getBody() {
        return body;
    }
}
