/*
 * Builds a user profile from a response like the sample: two email flags come from the top-level
 * node and every other field from the nested "user" object. The constructor reads most user fields
 * with get and no has check, so "user" must contain user_id, customer_id, gender, search_gender,
 * userlevel, username, email and city, while path_id and has_paid are optional. Gender is kept as
 * the raw number; getGender maps it to the Gender enum and getGenderId returns it unchanged.
 * premium and emailVerified start from the response and can later be replaced through their
 * setters.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;

import com.fenveria.lovequiz.api.Gender;
import com.fenveria.lovequiz.api.MediaUrls;

//--------------------------------------------------------------------------------------------------
/**
 * JSON sample:
 * {
 * "result" : "success",
 * "user" : {
 * "user_id" : ...,
 * "customer_id" : ...,
 * "gender" : 1,
 * "search_gender" : 7,
 * "userlevel" : 1,
 * "username" : "...",
 * "email" : "...",
 * "city" : "Berlin",
 * "path_id" : "..."
 * }
 * }
 */
//--------------------------------------------------------------------------------------------------
public class UserItem {

    //----------------------------------------------------------------------------------------------
    private final String tag = UserItem.class.getSimpleName();

    //----------------------------------------------------------------------------------------------
    private int                 userId = -1;
    /**
     * isValid tests these against -1, but the constructor overwrites all three. After construction
     * each holds whatever asInt read, for example 0 for non-numeric text.
     */
    private int                 customerId = -1;
    private int                 gender = -1;
    private int                 searchGender;
    private int                 level;
    private String              userName, email, city, pathId;
    private boolean             premium;
    private boolean             emailVerified;
    private boolean             emailLocked;
    private boolean             paid;

    //----------------------------------------------------------------------------------------------
    public UserItem(final JsonNode json) {
        // These two flags are read from the top-level node, beside "user", and stay false when
        // absent.
        if (json.has("email_verified")) this.emailVerified = json.get("email_verified").asBoolean();
        if (json.has("email_locked")) this.emailLocked = json.get("email_locked").asBoolean();
        // If "user" or any field read below without a has check is missing, get returns null and
        // the following asInt or asText call throws a NullPointerException. Construction then
        // fails rather than producing a partly filled item.
        final JsonNode user = json.get("user");
        this.userId = user.get("user_id").asInt();
        this.customerId = user.get("customer_id").asInt();
        this.gender = user.get("gender").asInt();
        this.searchGender = user.get("search_gender").asInt();
        this.level = user.get("userlevel").asInt();
        this.userName = user.get("username").asText();
        this.email = user.get("email").asText();
        this.city = user.get("city").asText();
        if (user.has("path_id")) {
            this.pathId = user.get("path_id").asText();
        }
        if (user.has("has_paid")) this.paid = user.get("has_paid").asBoolean();
        // premium is derived from the user node by MediaUrls.hasImagePath, not from a premium key,
        // and setPremium can later overwrite it.
        this.premium = MediaUrls.hasImagePath(user);
    }


    //----------------------------------------------------------------------------------------------
    public int getCustomerId() {
        return customerId;
    }

    //----------------------------------------------------------------------------------------------
    public void setEmailVerified(final boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    //----------------------------------------------------------------------------------------------
    public Gender getGender() {
        // Gender 1 maps to MALE and 2 to FEMALE; any other code, including 0 and -1, gives
        // UNSPECIFIED.
        switch (gender) {
            case 1:
                return Gender.MALE;
            case 2:
                return Gender.FEMALE;
            default:
                return Gender.UNSPECIFIED;
        }
    }

    //----------------------------------------------------------------------------------------------
    public String getCity() {
        return this.city;
    }

    //----------------------------------------------------------------------------------------------
    public String getEmail() {
        return email;
    }

    //----------------------------------------------------------------------------------------------
    public int getUserId() {
        return userId;
    }

    //----------------------------------------------------------------------------------------------
    public String getUserName() {
        return userName;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isPremium() {
        return premium;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isEmailLocked() {
        return emailLocked;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isEmailVerified() {
        return emailVerified;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isValid() {
        // All four conditions must hold. A gender of 0 passes here even though getGender reports
        // it as UNSPECIFIED.
        return userId > -1
                && customerId > -1
                && userName != null
                && gender > -1;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isPaid() {
        return paid;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // The labels in this text differ from the field names, and pathId prints as "null" when
        // the response had no path_id.
        return "UserItem{" +
                "TAG='" + tag + '\'' +
                ", mIsEmailVerified=" + emailVerified +
                ", mISEmailLocked=" + emailLocked +
                ", mID=" + userId +
                ", mCustomerID=" + customerId +
                ", mGender=" + gender +
                ", mSearchGender=" + searchGender +
                ", mLevel=" + level +
                ", mUserName='" + userName +'\'' +
                ", mUserEmail='" + email + '\'' +
                ", mCity='" + city + '\'' +
                ", mPathID='" + pathId + '\'' + '}';
    }

    //----------------------------------------------------------------------------------------------
    public void setPremium(boolean premium) {
        // Replaces the value the constructor derived from the image path.
        this.premium = premium;
    }

    //----------------------------------------------------------------------------------------------
    public int getGenderId() {
        return this.gender;
    }

}
