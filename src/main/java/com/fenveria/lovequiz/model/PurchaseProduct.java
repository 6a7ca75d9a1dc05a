/*
 * Describes a store product parsed from JSON: its trimmed store product id, whether it is a
 * subscription, and a time-to-live amount with its unit. Price, formatted price and currency are
 * not in the JSON; callers supply them afterwards through setPrice and setCurrency, and until then
 * they are 0, null and null.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.DecimalFormat;
import java.util.Locale;

public class PurchaseProduct {

	private String playProductId;
	private float price;
	private String formattedPrice;
	private String currency;
	private boolean subscription;
	private int ttl;
	private TtlType ttlType;

	public PurchaseProduct(JsonNode json) {
		if (json.has("play_product_id")) {
			playProductId = json.get("play_product_id").asText().trim();
		}

		if (json.has("product_id")) {
			json.get("product_id").asInt();
		}

		if (json.has("subscription")) {
			subscription = json.get("subscription").asBoolean();
		}

		if (json.has("ttl")) {
			ttl = json.get("ttl").asInt();
		}

		if (json.has("ttl_type")) {
			ttlType = TtlType.fromCode(json.get("ttl_type").asText());
		}

		if (json.has("productname")) {
			json.get("productname").asText();
		}
	}

	public String getFormattedPrice() {
		return formattedPrice;
	}

	public float getPrice() {
		return price;
	}

	public String getPlayProductId() {
		return playProductId;
	}

	public TtlType getTtlType() {
		return ttlType;
	}

	public int getTtl() {
		return ttl;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean isSubscription() {
		return subscription;
	}

	/**
	 * Converts micro-units to a float, so 1990000 gives 1.99, and formats it with the German
	 * currency format, giving text of the form "1,99 €".
	 */
	public void setPrice(long amountInMicros, String currency) {
		float amountInBaseCurrency = amountInMicros / 1000000f;
		try {
			price = amountInBaseCurrency;
			formattedPrice = DecimalFormat.getCurrencyInstance(Locale.GERMANY).format(price);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public enum TtlType {
		DAY("d"),
		MONTH("m"),
		UNKNOWN(null);

		private String code;

		TtlType(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

		/**
		 * "d" maps to DAY and "m" to MONTH; any other text, including an empty one, gives UNKNOWN,
		 * whose null code never equals a string.
		 */
		static public TtlType fromCode(String code) {
			for (TtlType type : values()) {
				if (code.equals(type.getCode())) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}
}
