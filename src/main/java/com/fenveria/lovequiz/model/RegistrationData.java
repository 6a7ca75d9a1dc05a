/*
 * Collects sign-up input from an ApiParams bundle and turns it into the request parameters for
 * registration. fromBundle reads upper-case keys such as USERNAME and BIRTHDAY, casts each value
 * to String, JSONArray or Integer, and splits the birthday into day, month and year. toBundle then
 * writes the same values under reg_ keys, plus a fixed register_module entry. Keys absent from the
 * input leave their fields null or 0, and toBundle still sends them.
 */
package com.fenveria.lovequiz.model;

import com.fenveria.lovequiz.api.ApiParams;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class RegistrationData {

    private String username;
    private String email;
    private String password;

    private JSONArray answers;

    private int gender;
    private int searchGender;

    private int placeId;

    private int birthDay;
    private int birthMonth;
    private int birthYear;

    private RegistrationData(ApiParams bundle) {
        if (bundle.hasParam("USERNAME")) {
            this.username = (String) bundle.getParam("USERNAME");
        }

        if (bundle.hasParam("EMAIL")) {
            this.email = (String) bundle.getParam("EMAIL");
        }

        if (bundle.hasParam("PASSWORD")) {
            this.password = (String) bundle.getParam("PASSWORD");
        }

        if (bundle.hasParam("ANSWERS")) {
            this.answers = (JSONArray) bundle.getParam("ANSWERS");
        }

        if (bundle.hasParam("GENDER")) {
            // The cast expects an Integer. A null value throws NullPointerException on unboxing,
            // and any other type throws ClassCastException.
            this.gender = (Integer) bundle.getParam("GENDER");
        }

        if (bundle.hasParam("SEARCH_GENDER")) {
            this.searchGender = (Integer) bundle.getParam("SEARCH_GENDER");
        }

        if (bundle.hasParam("PLACE_ID")) {
            this.placeId = (Integer) bundle.getParam("PLACE_ID");
        }

        // The string must be yyyy-MM-dd, so 1990-03-07 gives day 7, month 3 and year 1990. A
        // ParseException is only printed and leaves all three parts at 0.
        if (bundle.hasParam("BIRTHDAY")) {
            try {
                // The calendar and the format both use the default time zone, so the fields read
                // back match the parsed date.
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse((String) bundle.getParam("BIRTHDAY")));

                this.birthDay = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH counts from 0, so March comes back as 2 and needs the +1.
                this.birthMonth = cal.get(Calendar.MONTH) + 1;
                this.birthYear = cal.get(Calendar.YEAR);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public static RegistrationData fromBundle(ApiParams apiParams) {
        return new RegistrationData(apiParams);
    }

    public int getGender() {
        return this.gender;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }

    public ApiParams toBundle() {
        ApiParams bundle = new ApiParams();

        bundle.addParam("reg_username", this.username);
        bundle.addParam("reg_email", this.email);
        bundle.addParam("reg_password", this.password);
        bundle.addParam("reg_questions", this.answers);
        bundle.addParam("reg_gender", this.gender);
        bundle.addParam("reg_look_for", this.searchGender);
        bundle.addParam("reg_place_id", this.placeId);
        bundle.addParam("reg_byear", this.birthYear);
        bundle.addParam("reg_bmonth", this.birthMonth);
        bundle.addParam("reg_bday", this.birthDay);
        // This value is fixed and does not come from the input bundle.
        bundle.addParam("register_module", "lovequiz");

        return bundle;
    }
}
