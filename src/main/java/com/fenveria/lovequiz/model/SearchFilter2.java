/*
 * Search filter values (distance, age range, an image-only flag, and smoker and kids codes) that
 * can be filled from a server JSON node or through setters. toRequestParams turns them back into
 * request parameters. The class is not parcelable and is a plain holder whose request output
 * always mirrors its current fields.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.api.ApiParams;

public class SearchFilter2 {
    private int distance;
    private int ageFrom;
    private int ageTo;
    private boolean imageOnly = false;
    private int smoker;
    private int kids;

    public SearchFilter2() {

    }

    /**
     * Reads the nested filter object. A missing or JSON-null filter, or any missing or null key
     * inside it, leaves that field at its default of 0 or false; null is skipped because asInt and
     * asBoolean on a JSON null would still return a value.
     */
    public SearchFilter2(JsonNode data) {
        if(data.has("filter") && !data.get("filter").isNull()) {
            JsonNode dataFilter = data.get("filter");
            if(dataFilter != null) {
                if (dataFilter.has("distance") && !dataFilter.get("distance").isNull()) distance = dataFilter.get("distance").asInt();
                if (dataFilter.has("age_from") && !dataFilter.get("age_from").isNull()) ageFrom = dataFilter.get("age_from").asInt();
                if (dataFilter.has("age_to") && !dataFilter.get("age_to").isNull()) ageTo = dataFilter.get("age_to").asInt();
                if (dataFilter.has("has_image") && !dataFilter.get("has_image").isNull()) imageOnly = dataFilter.get("has_image").asBoolean();
                if (dataFilter.has("is_smoker") && !dataFilter.get("is_smoker").isNull()) smoker = dataFilter.get("is_smoker").asInt();
                if (dataFilter.has("kids") && !dataFilter.get("kids").isNull()) kids = dataFilter.get("kids").asInt();
            }
        }
    }

    /**
     * Adds all six values on every call, defaults included, so a field that was never set is
     * passed to addParam as 0 or false rather than left out.
     */
    public ApiParams toRequestParams() {
        ApiParams params = new ApiParams();
        params.addParam("filterDistance", distance);
        params.addParam("filterAgeFrom", ageFrom);
        params.addParam("filterAgeTo", ageTo);
        params.addParam("filterHasImage", imageOnly);
        params.addParam("filterSmoker", smoker);
        params.addParam("filterKids", kids);
        return params;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    public void setAgeFrom(int ageFrom) {
        this.ageFrom = ageFrom;
    }

    public int getAgeFrom() {
        return ageFrom;
    }

    public int getAgeTo() {
        return ageTo;
    }

    public void setAgeTo(int ageTo) {
        this.ageTo = ageTo;
    }

    public int getKids() {
        return kids;
    }

    public boolean isImageOnly() {
        return imageOnly;
    }

    public void setSmoker(int smoker) {
        this.smoker = smoker;
    }

    public int getSmoker() {
        return smoker;
    }

    public void setImageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
    }

    public void setKids(int kids) {
        this.kids = kids;
    }
}
