/*
 * Holds search filter settings, either set one by one on an empty instance or parsed from a JSON
 * node's "filter" object. That object carries distance, sort, age_from and age_to entries, each an
 * object with a value and an is_filtered flag, plus an overall is_filtered flag and a count object
 * with total and filtered numbers. Equality and hashing cover distance, sort, both ages and the
 * filtered flag, but not total or filteredCount, so two filters with different result counts still
 * compare equal.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

public class SearchFilter {

	private int distance;
	/**
	 * -1 remains when no sort was set or parsed.
	 */
	private int sort = -1;
	private int ageTo;
	private int ageFrom;
	private boolean filtered;
	private int total;
	private int filteredCount;

	public SearchFilter() {
		// nop
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setAgeTo(int ageTo) {
		this.ageTo = ageTo;
	}

	public void setAgeFrom(int ageFrom) {
		this.ageFrom = ageFrom;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getSort() {
		return sort;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SearchFilter mySearchFilter = (SearchFilter) o;

		if (distance != mySearchFilter.distance) return false;
		if (sort != mySearchFilter.sort) return false;
		if (ageTo != mySearchFilter.ageTo) return false;
		if (ageFrom != mySearchFilter.ageFrom) return false;
		return filtered == mySearchFilter.filtered;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the five fields equals compares, so equal filters hash alike.
		return Objects.hash(distance, sort, ageTo, ageFrom, filtered);
	}

	public int getTotal() {
		return total;
	}

	public int getDistance() {
		return distance;
	}

	public int getFilteredCount() {
		return filteredCount;
	}

	public int getAgeTo() {
		return ageTo;
	}

	public int getAgeFrom() {
		return ageFrom;
	}

	/**
	 * Missing or null top-level entries are skipped, but a present entry must hold both value and
	 * is_filtered children, since get returns null for a missing child and the following asInt or
	 * asBoolean would throw NullPointerException; the same holds for count's total and filtered.
	 */
	public SearchFilter(JsonNode json) {
		// filter
		if (json.has("filter") && !json.get("filter").isNull()) {
			JsonNode filterJsonArray = json.get("filter");
			if (filterJsonArray != null) {
				if (filterJsonArray.has("distance") && !filterJsonArray.get("distance").isNull()) {
					distance = filterJsonArray.get("distance").get("value").asInt();
					filterJsonArray.get("distance").get("is_filtered").asBoolean();
				}

				if (filterJsonArray.has("sort") && !filterJsonArray.get("sort").isNull()) {
					sort = filterJsonArray.get("sort").get("value").asInt();
					filterJsonArray.get("sort").get("is_filtered").asBoolean();
				}

				if (filterJsonArray.has("age_from") && !filterJsonArray.get("age_from").isNull()) {
					ageFrom = filterJsonArray.get("age_from").get("value").asInt();
					filterJsonArray.get("age_from").get("is_filtered").asBoolean();
				}

				if (filterJsonArray.has("age_to") && !filterJsonArray.get("age_to").isNull()) {
					ageTo = filterJsonArray.get("age_to").get("value").asInt();
					filterJsonArray.get("age_to").get("is_filtered").asBoolean();
				}

				if (filterJsonArray.has("is_filtered") && !filterJsonArray.get("is_filtered").isNull()) {
					filtered = filterJsonArray.get("is_filtered").asBoolean();
				}

				if (filterJsonArray.has("count") && !filterJsonArray.get("count").isNull()) {
					total = filterJsonArray.get("count").get("total").asInt();
					filteredCount = filterJsonArray.get("count").get("filtered").asInt();
				}
			}
		}

	}
}
