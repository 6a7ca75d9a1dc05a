/*
 * Holds a place parsed from JSON, with its name, numeric id, city, zip and country code. It gives
 * value equality over all five fields, so places can be compared or kept in hash-based
 * collections. getCountryName turns the code into a German display name.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

public class Place {
    private String name;
    private int placeId;
    private String city;
    private String zip;
    private String country;

    public Place(JsonNode jsonObject) {
        // Fields are read in order, and any failure, such as a missing key making get return null,
        // is only printed. Fields read before the failure keep their values; the rest stay null or
        // 0.
        try {
            this.name = jsonObject.get("name").asText();
            this.placeId = jsonObject.get("place_id").asInt();
            this.city = jsonObject.get("city").asText();
            this.zip = jsonObject.get("zip").asText();
            this.country = jsonObject.get("country").asText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCity() {
        return city;
    }

    /**
     * Only DE, AT and CH have names; any other code gives "". A null country, left by a failed
     * parse, also gives "".
     */
    public String getCountryName() {
        if (country == null) {
            return "";
        }
        switch (country) {
            case "DE":
                return "Deutschland";

            case "AT":
                return "Österreich";

            case "CH":
                return "Schweiz";

            default:
                return  "";
        }
    }

    public String getName() {
        return name;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // Place.
        if (o == null || Place.class != o.getClass()) return false;
        Place place = (Place) o;
        // hashCode hashes the same five fields, so equal places always have equal hashes.
        return placeId == place.placeId &&
                Objects.equals(name, place.name) &&
                Objects.equals(zip, place.zip) &&
                Objects.equals(city, place.city) &&
                Objects.equals(country, place.country);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, placeId, city, zip, country);
    }
}
