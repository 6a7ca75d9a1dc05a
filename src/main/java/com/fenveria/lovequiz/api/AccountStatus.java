/*
 * Turns API account status strings, singly or from a JSON array, into constants, with UNKNOWN for
 * unmatched ones.
 */
package com.fenveria.lovequiz.api;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public enum AccountStatus {
	CONFIRMED("confirmed"),
	CHANGED("changed"),
	UNCONFIRMED("unconfirmed"),
	LOCKED("locked"),
	UNKNOWN(null);

	private final String label;

	AccountStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Scans constants in declaration order; label must not be null, and UNKNOWN's null label never
	 * equals anything, so it is reached only as the fallback.
	 */
	public static AccountStatus findByLabel(String label) {
		for(AccountStatus status : values()) {
			if(label.equals(status.getLabel())) {
				return status;
			}
		}

		return UNKNOWN;
	}

	public static ArrayList<AccountStatus> fromJsonArray(JsonNode array) {
		ArrayList<AccountStatus> statuses = new ArrayList<>();

		try {
			for(int i = 0; i < array.size(); i++) {
				statuses.add(findByLabel(array.get(i).asText()));
			}
		} catch(Exception ex) {
			Log.e("ExampleAPI", ex.getMessage(), ex);
		}

		return statuses;
	}
}
