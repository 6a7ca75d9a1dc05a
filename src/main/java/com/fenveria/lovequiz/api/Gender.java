/*
 * Maps integer gender codes to constants; any unlisted code, such as 0, falls back to UNSPECIFIED.
 */
package com.fenveria.lovequiz.api;

public enum Gender {
	MALE(1),
	FEMALE(2),
	UNSPECIFIED(-1);

	private final int value;

	Gender(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static Gender findByValue(int value) {
		for(Gender gender : values()) {
			if(gender.getValue() == value) {
				return gender;
			}
		}

		return UNSPECIFIED;
	}
}
