/*
 * Holds eight new-item counters read from the inner "user" object of the notification-count
 * response shown below, not from the whole response, because the constructor looks up the num_*
 * keys directly on the node it is given. Each counter stays 0 when its key is absent, and empty()
 * gives an all-zero instance through the private constructor. equals and hashCode cover the same
 * eight fields, so two instances built from nodes with equal counts compare equal and hash alike.
 * The user_id and num_menu_json keys are not kept.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;

//--------------------------------------------------------------------------------------------------
/**
 * Wrapper for notification count bubbles.
 * <p>
 * JSON sample:
 * {
 * "result": "success",
 * "user": {
 * "user_id": 351415,
 * "num_smileys_answered": 0,
 * "num_smileys_received": 0,
 * "num_smileys_new": 0,
 * "num_qagame_topmatch": 1,
 * "num_messages_new": 0,
 * "num_menu_json": 0,
 * "num_visits_new": 0,
 * "num_me_voted_fotoflirts": 0,
 * "num_mutual_fotoflirts": 0
 * },
 * "time": "2016-02-13T13:45:19Z"
 * }
 */
//--------------------------------------------------------------------------------------------------
public class NotificationCounts {

    /**
     * Counters are plain ints that default to 0; the JSON constructor overwrites only those whose
     * keys are present, and no setters exist to change them afterwards.
     */
    private int smileysAnswered;
    private int messagesNew;
    private int meVotedFotoflirts;
    private int mutualFotoflirts;
    private int smileysReceived;
    private int smileysNew;
    private int qagameTopmatch;
    private int visitsNew;

    //----------------------------------------------------------------------------------------------
    public static NotificationCounts empty() {
        // All eight counters are 0 here, so this equals any instance parsed from a node that has
        // none of the num_* keys, or has them all set to 0.
        return new NotificationCounts();
    }

    //----------------------------------------------------------------------------------------------
    public int getSmileysAnswered() {
        return smileysAnswered;
    }

    //----------------------------------------------------------------------------------------------
    public int getMessagesNew() {
        return messagesNew;
    }

    //----------------------------------------------------------------------------------------------
    public int getMeVotedFotoflirts() {
        return meVotedFotoflirts;
    }

    //----------------------------------------------------------------------------------------------
    public int getMutualFotoflirts() {
        return mutualFotoflirts;
    }

    //----------------------------------------------------------------------------------------------
    public int getSmileysReceived() {
        return smileysReceived;
    }

    //----------------------------------------------------------------------------------------------
    public int getSmileysNew() {
        return smileysNew;
    }

    //----------------------------------------------------------------------------------------------
    public int getQagameTopmatch() {
        return qagameTopmatch;
    }

    //----------------------------------------------------------------------------------------------
    public int getVisitsNew() {
        return visitsNew;
    }

    //----------------------------------------------------------------------------------------------
    public NotificationCounts(final JsonNode json) {

        // Keys are checked one by one, so a partial node fills only the counters it names.
        // Jackson's asInt turns numeric text such as "3" into 3 and gives 0 for a value it cannot
        // read as a number.
        if (json.has("num_messages_new")) this.messagesNew = json.get("num_messages_new").asInt();
        if (json.has("num_me_voted_fotoflirts")) {
            meVotedFotoflirts = json.get("num_me_voted_fotoflirts").asInt();
        }
        if (json.has("num_mutual_fotoflirts")) {
            this.mutualFotoflirts = json.get("num_mutual_fotoflirts").asInt();
        }
        if (json.has("num_qagame_topmatch")) {
            this.qagameTopmatch = json.get("num_qagame_topmatch").asInt();
        }
        if (json.has("num_smileys_answered")) {
            this.smileysAnswered = json.get("num_smileys_answered").asInt();
        }
        if (json.has("num_smileys_new")) {
            this.smileysNew = json.get("num_smileys_new").asInt();
        }
        if (json.has("num_smileys_received")) {
            this.smileysReceived = json.get("num_smileys_received").asInt();
        }
        if (json.has("num_visits_new")) {
            this.visitsNew = json.get("num_visits_new").asInt();
        }

    }

    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object obj) {
        // Compares the exact class rather than using instanceof, so a subclass instance never
        // equals a NotificationCounts. The field checks then return false at the first counter
        // that differs.
        if (this == obj) return true;
        if (obj == null || NotificationCounts.class != obj.getClass()) return false;
        NotificationCounts that = (NotificationCounts) obj;
        if (this.messagesNew != that.messagesNew) return false;
        if (this.meVotedFotoflirts != that.meVotedFotoflirts) return false;
        if (this.mutualFotoflirts != that.mutualFotoflirts) return false;
        if (this.qagameTopmatch != that.qagameTopmatch) return false;
        if (this.smileysNew != that.smileysNew) return false;
        if (this.smileysAnswered != that.smileysAnswered) return false;
        if (this.smileysReceived != that.smileysReceived) return false;
        return this.visitsNew == that.visitsNew;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // Folds the counters in the same order as equals, using the usual multiply-by-31 step. For
        // the sample node, where only num_qagame_topmatch is 1, the running value goes 0, 0, 0, 1,
        // 31, 961, 29791 and ends at 923521. Overflow simply wraps, so the hash stays
        // deterministic.
        int result = messagesNew;
        result = 31 * result + meVotedFotoflirts;
        result = 31 * result + mutualFotoflirts;
        result = 31 * result + qagameTopmatch;
        result = 31 * result + smileysNew;
        result = 31 * result + smileysAnswered;
        result = 31 * result + smileysReceived;
        result = 31 * result + visitsNew;
        return result;
    }

    //----------------------------------------------------------------------------------------------
    private NotificationCounts() {
    }

}
