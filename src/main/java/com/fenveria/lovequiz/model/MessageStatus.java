/*
 * Parses a messaging permission status from a JSON node into four stored values: whether posting
 * is allowed, a reason code, a thread id and the remaining message credits. Other keys, including
 * the nested recipient and the credit expiry date, are read while the node is processed, but only
 * those four are kept in fields. Absent keys leave the defaults false, null, null and 0.
 */
package com.fenveria.lovequiz.model;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.api.Gender;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageStatus {

	private final String tag = MessageStatus.class.getSimpleName();
	private boolean canPost;
	private MessageReason reason;
	private String threadId;
	private int messageCreditsRemaining;

	public MessageStatus(JsonNode json) {
		if (json.has("canpost")) {
			canPost = json.get("canpost").asBoolean();
		}

		if (json.has("reason")) {
			reason = MessageReason.fromCode(json.get("reason").asInt());
		}

		// The isNull check keeps a JSON null from becoming the text "null" through asText.
		if (json.has("thread_id") && !json.get("thread_id").isNull()) {
			threadId = json.get("thread_id").asText();
		}

		if (json.has("recipient")) {
			new MessageRecipient(json.get("recipient"));
		}

		if (json.has("messagecreditsremaining")) {
			messageCreditsRemaining = json.get("messagecreditsremaining").asInt();
		}

		if (json.has("creditsexpiration")) {
			json.get("creditsexpiration").asBoolean();
		}

		if (json.has("creditsexpirationdate") && !json.get("creditsexpirationdate").isNull()) {
			parseDate(json.get("creditsexpirationdate").asText());
		}

	}


	public boolean isCanPost() {
		return canPost;
	}

	public MessageReason getReason() {
		return reason;
	}

	public int getMessageCreditsRemaining() {
		return messageCreditsRemaining;
	}

	public String getThreadId() {
		return threadId;
	}

	public static class MessageRecipient {

		public MessageRecipient(JsonNode json) {
			if (json.has("user_id")) {
				json.get("user_id").asInt();
			}

			if (json.has("username")) {
				json.get("username").asText();
			}

			if (json.has("path_id")) {
				json.get("path_id").asText();
			}

			if (json.has("gender")) {
				Gender.findByValue(json.get("gender").asInt());
			}

			if (json.has("is_premium")) {
				json.get("is_premium").asBoolean();
			}

		}
	}

	public enum MessageReason {
		UNKNOWN(-1),
		SENDER_IS_PREMIUM(1),
		RECIPIENT_IS_PREMIUM(2),
		FREE_MESSAGES_WITH_CREDIT(3),
		SAME_SEX_PLATFORM(5);

		private int code;

		MessageReason(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Linear scan of the constants: 5 yields SAME_SEX_PLATFORM, while 4 or 0 match no constant
		 * and fall through to UNKNOWN.
		 */
		static public MessageReason fromCode(int code) {
			for (MessageReason reason : values()) {
				if (reason.getCode() == code) {
					return reason;
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Expects day-month-year followed by a 24-hour time, separated as in the pattern; unparseable
	 * text is logged and yields null.
	 */
	private Date parseDate(String data) {
		try {
			DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
			return df.parse(data);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

		return null;
	}

}
