/*
 * Turns a questionnaire response into a title plus an ordered list of Question objects, each
 * holding its answer options as Option objects built from the possible_states array. Parsing runs
 * top-down: the Questionnaire constructor walks "data" and hands each element to the Question JSON
 * constructor, which in turn walks "possible_states" and builds one Option per element. Question
 * and Option also implement Android's Parcelable, so each pairs a writeToParcel with a Parcel
 * constructor that must read the same fields in the same order. Selection is tracked per Option
 * through setSelected and isSelected.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

//--------------------------------------------------------------------------------------------------
/**
 * Fetched json for a questionnaire:
 *  {
 *      "result" : "success",
 *      "data" : [
 *          {
 *              "key" : "status",
 *              "name" : "Beziehungsstatus",
 *              "state" : 0,
 *              "description" : "Aktuelle Beziehungssituation",
 *              "possible_states" : [
 *                  {
 *                      "name" : "Ich bin solo.",
 *                      "value" : "1"
 *                  },
 *                  {
 *                      "name" : "Ich bin vergeben.",
 *                      "value" : "2"
 *                  },
 *                  {
 *                      "name" : "Ich bin irgendwas dazwischen.",
 *                      "value" : "3"
 *                  }
 *              ]
 *          },
 *      ],
 *      "title" : "Beziehung"
 *  }
 */
//--------------------------------------------------------------------------------------------------
public class Questionnaire {

    /**
     * Stays null when the response has no "title" key.
     */
    private String          title;

    public ArrayList<Question> getQuestions() {
        // Returns the list this object holds, not a copy, so changes made through it are seen by
        // every later caller.
        return questions;
    }

    private ArrayList<Question> questions;

    //----------------------------------------------------------------------------------------------
    public Questionnaire(final JsonNode json) {
        // The list is created before any key check, so it is empty rather than null when "data" is
        // missing.
        questions = new ArrayList<>();
        if (json.has("title")) this.title = json.get("title").asText();
        if (json.has("data")) {
            final JsonNode array = json.get("data");
            // Elements are added in array order, so index i of the list is the i-th question of
            // the response; an empty array gives an empty list.
            final int size = array.size();
            for (int i = 0; i < size; i++) {
                questions.add(new Question(array.get(i)));
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public String getTitle() {
        return title;
    }

    //##############################################################################################
    public static class Question implements Parcelable {

        /**
         * Android looks up a public static field with exactly this name to rebuild Question
         * objects from a Parcel. newArray only allocates, and createFromParcel delegates to the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
            @Override
            public Question createFromParcel(Parcel source) {
                return new Question(source);
            }

            @Override
            public Question[] newArray(int size) {
                return new Question[size];
            }
        };

        //------------------------------------------------------------------------------------------
        private String key;
        private String name;
        private int state;
        private String description;
        private ArrayList<Option> states;
        /**
         * Not read from JSON, but it is written to and read from the parcel, so its value survives
         * a round trip.
         */
        private int position;

        //------------------------------------------------------------------------------------------
        public Question(final JsonNode json) {
            // Options are collected in the order of possible_states, and a missing array leaves an
            // empty list. Missing scalar keys leave key, name and description null and state 0.
            this.states = new ArrayList<>();
            if (json.has("key")) this.key = json.get("key").asText();
            if (json.has("name")) this.name = json.get("name").asText();
            if (json.has("state")) this.state = json.get("state").asInt();
            if (json.has("description")) this.description = json.get("description").asText();
            if (json.has("possible_states")) {
                final JsonNode array = json.get("possible_states");
                final int size = array.size();
                for (int i = 0; i < size; i++) {
                    this.states.add(new Option(array.get(i), this));
                }
            }
        }

        public String getDescription() {
            return description;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public int getState() {
            return state;
        }

        //------------------------------------------------------------------------------------------
        public ArrayList<Option> getStates() {
            // Returns the held list, so calling setSelected on an element changes the option
            // inside this question.
            return states;
        }

        //------------------------------------------------------------------------------------------
        @Override
        public int describeContents() {
            return 0;
        }

        //------------------------------------------------------------------------------------------
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order key, name, description, state, position, states is the contract with
            // the Parcel constructor. Changing one side without the other shifts every later
            // field.
            dest.writeString(this.key);
            dest.writeString(this.name);
            dest.writeString(this.description);
            dest.writeInt(this.state);
            dest.writeInt(this.position);
            dest.writeTypedList(this.states);
        }

        //------------------------------------------------------------------------------------------
        protected Question(Parcel in) {
            this.key = in.readString();
            this.name = in.readString();
            this.description = in.readString();
            this.state = in.readInt();
            this.position = in.readInt();
            // Rebuilds the option list through Option.CREATOR, matching the writeTypedList call on
            // the writing side.
            this.states = in.createTypedArrayList(Option.CREATOR);
        }

        //##########################################################################################
        public static class Option implements Parcelable {
            /**
             * Uses the same Parcelable lookup as Question.CREATOR; Question's Parcel constructor
             * passes it to createTypedArrayList.
             */
            public static final Parcelable.Creator<Option> CREATOR =
                    new Parcelable.Creator<Option>() {
                        @Override
                        public Option createFromParcel(Parcel source) {
                            return new Option(source);
                        }

                        @Override
                        public Option[] newArray(int size) {
                            return new Option[size];
                        }
                    };
            private String name;
            private int value;
            private boolean selected;

            //--------------------------------------------------------------------------------------
            public String getName() {
                return name;
            }

            //--------------------------------------------------------------------------------------
            public int getValue() {
                return value;
            }

            //--------------------------------------------------------------------------------------
            public boolean isSelected() {
                return this.selected;
            }

            //--------------------------------------------------------------------------------------
            private Option(final JsonNode json, final Question question) {
                SoftReference<Question> parent = new SoftReference<>(question);
                if (json.has("name")) this.name = json.get("name").asText();
                // The sample sends value as text such as "2", which asInt parses into 2. The
                // result is 0 for text that is not a number or when the key is absent.
                if (json.has("value")) this.value = json.get("value").asInt();
            }

            //--------------------------------------------------------------------------------------
            public void setSelected(boolean selected) {
                this.selected = selected;
            }


            //--------------------------------------------------------------------------------------
            @Override
            public int describeContents() {
                return 0;
            }

            //--------------------------------------------------------------------------------------
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Writes name and then value, the order in which the Parcel constructor reads them
                // back. selected is not among the written fields, so a rebuilt Option starts
                // unselected.
                dest.writeString(this.name);
                dest.writeInt(this.value);
            }

            //--------------------------------------------------------------------------------------
            protected Option(Parcel in) {
                this.name = in.readString();
                this.value = in.readInt();
            }
        }
    }
}
