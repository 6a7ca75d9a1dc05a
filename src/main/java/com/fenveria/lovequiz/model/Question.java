/*
 * Turns one question node from a Jackson JSON tree into a mutable model, with nested types for its
 * answer options, display settings, autocomplete profile entries and favorite media, each of which
 * can be flattened into an Android Parcel and rebuilt. The JSON constructor reads the optional
 * fields "key", "type", "name", "value", "possiblevalues" and "options", and leaves null or -1
 * wherever a field is absent or JSON null. Options and autocomplete items parsed from JSON keep a
 * soft reference back to their owning Question, so the garbage collector may clear that link once
 * nothing else holds the question strongly. Every parcel constructor reads fields in exactly the
 * order its writeToParcel writes them, so both sides must change together.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Several int fields use -1 to mean "not set", and the value, has and getter methods depend on
 * that sentinel, so a real answer of -1 cannot be told apart from no answer.
 */
public class Question implements Parcelable {

    private String key = null;
    private QuestionType type = null;
    private QuestionSettings settings = null;
    private String name = null;
    /**
     * Set only when the JSON "value" is an integer node; hasIntValue and hasNoValue compare
     * against the -1 default.
     */
    private int intValue = -1;
    private String textValue = null;
    /**
     * Never set from JSON; setChosenValue with anything above -1 makes it override intValue in
     * getCurrentValue.
     */
    private int chosenValue = -1;
    /**
     * Order and rank are not in the JSON; they change only through their setters or a Parcel and
     * otherwise stay -1.
     */
    private int order = -1;
    private int rank = -1;

    /**
     * The lists start empty, so their getters return an empty list rather than null when the JSON
     * lacks the matching field.
     */
    private ArrayList<QuestionOption> possibleValues = new ArrayList<>();
    private ArrayList<FavoriteMedia> favorites = new ArrayList<>();
    private ArrayList<ProfileItem> autocompleteItems = new ArrayList<>();

    /**
     * Each field is read only when its key exists and is not JSON null. The "value" node is sorted
     * by its JSON kind: an integer fills intValue, text fills textValue, and an array fills
     * autocompleteItems only for autocomplete questions. Example: {"type":"range","value":5} gives
     * intValue 5, while {"value":"5"} leaves intValue at -1 and sets textValue to "5".
     */
    public Question(JsonNode parent) {
        if (parent.has("key") && !parent.get("key").isNull())
            key = parent.get("key").asText();
        if (parent.has("type") && !parent.get("type").isNull())
            type = QuestionType.fromLabel(parent.get("type").asText());
        if (parent.has("name") && !parent.get("name").isNull())
            name = parent.get("name").asText();

        // isInt holds only for integral JSON numbers, so a value such as 3.5 leaves intValue at
        // -1.
        if (parent.has("value") && !parent.get("value").isNull() && parent.get("value").isInt()) {
            intValue = parent.get("value").asInt();
        }
        // No null check is needed here because a JSON null node is never textual.
        if(parent.has("value") && parent.get("value").isTextual()) {
            textValue = parent.get("value").asText();
        }

        // This test reads the type parsed above, so type must be set before this block or the
        // autocomplete items would be skipped.
        if(parent.has("value") && !parent.get("value").isNull() && parent.get("value").isArray()
                && type == QuestionType.AUTOCOMPLETE) {
        for(int i = 0; i<parent.get("value").size(); i++) {
            JsonNode arrayChild = null;
            arrayChild = parent.get("value").get(i);
            if(arrayChild != null) {
                // Each item gets this question as its soft back link.
                autocompleteItems.add(new ProfileItem(arrayChild, this));
            }
        }
        }

        // Options are read whatever the question type, and the list keeps the JSON array order.
        if (parent.has("possiblevalues") && !parent.get("possiblevalues").isNull() && parent.get("possiblevalues").isArray()) {
            JsonNode array = parent.get("possiblevalues");
            JsonNode child = null;

            for (int i = 0; i < array.size(); i++) {
                child = array.get(i);
                possibleValues.add(new QuestionOption(child, this));
            }
        }
        // Without "options", settings stays null, so getSettings callers must expect null.
        if (parent.has("options") && !parent.get("options").isNull())
            settings = new QuestionSettings(parent.get("options"));
    }

    /**
     * The live list is returned, so callers that add or remove items change this question.
     */
    public ArrayList<ProfileItem> getAutocompleteItems() {
        return autocompleteItems;
    }

    public QuestionType getType() {
        return type;
    }

    public void setChosenValue(int chosenValue) {
        this.chosenValue = chosenValue;
    }

    public int getOrder() {
        return order;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public QuestionSettings getSettings() {
        return settings;
    }

    public ArrayList<QuestionOption> getPossibleValues() {
        return possibleValues;
    }

    /**
     * A chosen value above -1 wins, otherwise the parsed intValue is used, which may itself be -1.
     * Example: with intValue 4 this returns 4; after setChosenValue(7) it returns 7; after
     * setChosenValue(-1) it returns 4 again.
     */
    public int getCurrentValue() {
        if (this.chosenValue > -1)
            return chosenValue;
        return intValue;
    }
    public String getTextValue() {
        return textValue;
    }

    public boolean hasAutocompleteItems() {
        return autocompleteItems.size() > 0;
    }

    /**
     * hasIntValue and hasNoValue look only at intValue, so a question holding only text, or only a
     * chosen value, reports hasNoValue true.
     */
    public boolean hasIntValue() {
        return intValue > -1;
    }

    public boolean hasNoValue() {
        return intValue == -1;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Labels match the JSON "type" strings; UNKNOWN carries a null label.
     */
    public enum QuestionType {
        UNKNOWN(null),
        RANGE("range"),
        SELECT("select"),
        MULTI_SELECT("multiselect"),
        AUTOCOMPLETE("autocomplete"),
        TEXT("text"),
        TEXT_MULTILINE("multilineText"),
        FAVORITE_MEDIA("favorite_media");

        private String label;

        QuestionType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * A linear scan compares the given string with each label using equals on the argument, so
         * UNKNOWN's null label never matches and an unmatched string returns null.
         */
        public static QuestionType fromLabel(String label) {
            for (QuestionType type : QuestionType.values()) {
                if (label.equals(type.getLabel()))
                    return type;
            }
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        // The type is stored as its ordinal, with -1 for null, so reordering QuestionType
        // constants changes how earlier parceled data is read back.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        // writeParcelable accepts a null settings object; the constructor reads it back with the
        // QuestionSettings class loader.
        dest.writeParcelable(this.settings, flags);
        dest.writeString(this.name);
        dest.writeInt(this.intValue);
        dest.writeString(this.textValue);
        dest.writeInt(this.chosenValue);
        dest.writeInt(this.order);
        dest.writeInt(this.rank);
        // The three lists are written in this order, and the Parcel constructor reads them back in
        // the same order with the matching CREATOR of each element type.
        dest.writeTypedList(this.possibleValues);
        dest.writeTypedList(this.favorites);
        dest.writeTypedList(this.autocompleteItems);
    }

    /**
     * Mirrors writeToParcel field for field. ProfileItem and QuestionOption objects rebuilt here
     * get no back reference, so their getQuestion returns null.
     */
    protected Question(Parcel in) {
        this.key = in.readString();
        int tmpType = in.readInt();
        // -1 maps back to null; any other number indexes values(), so it must be a valid ordinal.
        this.type = tmpType == -1 ? null : QuestionType.values()[tmpType];
        this.settings = in.readParcelable(QuestionSettings.class.getClassLoader());
        this.name = in.readString();
        this.intValue = in.readInt();
        this.textValue = in.readString();
        this.chosenValue = in.readInt();
        this.order = in.readInt();
        this.rank = in.readInt();
        this.possibleValues = in.createTypedArrayList(QuestionOption.CREATOR);
        this.favorites = in.createTypedArrayList(FavoriteMedia.CREATOR);
        this.autocompleteItems = in.createTypedArrayList(ProfileItem.CREATOR);
    }

    /**
     * Android uses this creator to rebuild a Question from a Parcel, through readParcelable or
     * createTypedArrayList.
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

    /**
     * Holds a question softly so the holder alone does not keep it in memory; getQuestion returns
     * null once the reference has been cleared.
     */
    public static class SoftQuestionBox {

        private SoftReference<Question> questionRef;

        public SoftQuestionBox(Question question) {
            questionRef = new SoftReference<>(question);
        }

        public Question getQuestion() {
            Question question = questionRef.get();

            if(question != null) {
                return question;
            }

            return null;
        }
    }

    /**
     * Same behavior as SoftQuestionBox: a soft reference that returns null from getQuestion once
     * cleared.
     */
    public static class SoftQuestionOwner {

        private SoftReference<Question> questionRef;

        public SoftQuestionOwner(Question question) {
            questionRef = new SoftReference<>(question);
        }

        public Question getQuestion() {
            Question question = questionRef.get();

            if(question != null) {
                return question;
            }

            return null;
        }
    }

    /**
     * Same behavior as SoftQuestionBox, returning null once the question has been collected.
     */
    public static class SoftQuestionLink {

        private SoftReference<Question> questionRef;

        public SoftQuestionLink(Question question) {
            questionRef = new SoftReference<>(question);
        }

        public Question getQuestion() {
            Question question = questionRef.get();

            if(question != null) {
                return question;
            }

            return null;
        }
    }

    /**
     * Same behavior as SoftQuestionBox, returning null once the reference is cleared.
     */
    public static class SoftQuestionHolder {

        private SoftReference<Question> questionRef;

        public SoftQuestionHolder(Question question) {
            questionRef = new SoftReference<>(question);
        }

        public Question getQuestion() {
            Question question = questionRef.get();

            if(question != null) {
                return question;
            }

            return null;
        }
    }

    /**
     * Same behavior as SoftQuestionBox, returning null once the reference is cleared.
     */
    public static class SoftQuestionRef {

        private SoftReference<Question> questionRef;

        public SoftQuestionRef(Question question) {
            questionRef = new SoftReference<>(question);
        }

        public Question getQuestion() {
            Question question = questionRef.get();

            if(question != null) {
                return question;
            }

            return null;
        }
    }

    /**
     * A profile entry read from JSON, or a name-only placeholder from fromName; unlike ProfileItem
     * it is not Parcelable and has no link to a question.
     */
    public static class ProfileData {

        /**
         * Stays -1 when "profile_data_id" is absent, including for every placeholder.
         */
        private int id = -1;
        private String name;
        private boolean added;
        private boolean placeholder = false;

        public ProfileData(JsonNode parent) {
            if (parent.has("profile_data_id") && !parent.get("profile_data_id").isNull())
                id = parent.get("profile_data_id").asInt();
            if (parent.has("name") && !parent.get("name").isNull())
                name = parent.get("name").asText();
            if (parent.has("type") )
                parent.get("type").asText();
            if (parent.has("approved") && !parent.get("approved").isNull())
                parent.get("approved").asBoolean();
            if (parent.has("added") && !parent.get("added").isNull())
                added = parent.get("added").asBoolean();
        }

        /**
         * The result has only a name, id -1, added false and placeholder true;
         * ProfileItem.fromProfileData turns that placeholder flag into its selected state.
         */
        public static ProfileData fromName(String name) {
            return new ProfileData(name);
        }

        public int getId() {
            return id;
        }

        public boolean isAdded() {
            return added;
        }

        public boolean isPlaceholder() {
            return placeholder;
        }

        public String getName() {
            return name;
        }

        protected ProfileData(String name) {
            this.name = name;
            this.placeholder = true;
        }
    }

    /**
     * One entry of an autocomplete answer, built from the same JSON fields as ProfileData plus
     * type and approved, and carrying UI state in selected and action, which the JSON never sets.
     */
    public static class ProfileItem implements Parcelable {

        private int id;
        private String name;
        private String type;
        private boolean approved;
        private boolean added;
        private boolean selected = false;
        private ItemAction action = ItemAction.NONE;

        private SoftReference<Question> questionRef;

        public ProfileItem(JsonNode parent, Question question) {
            if (parent.has("profile_data_id") && !parent.get("profile_data_id").isNull())
                id = parent.get("profile_data_id").asInt();
            if (parent.has("name") && !parent.get("name").isNull())
                name = parent.get("name").asText();
            // Unlike the other fields, no null check is made, and Jackson's asText on a JSON null
            // node yields the string "null".
            if (parent.has("type") )
                type = parent.get("type").asText();
            if (parent.has("approved") && !parent.get("approved").isNull())
                approved = parent.get("approved").asBoolean();
            if (parent.has("added") && !parent.get("added").isNull())
                added = parent.get("added").asBoolean();

            // The owning question is held softly, so this item does not keep it alive.
            questionRef = new SoftReference<>(question);
        }

        public static ProfileItem fromProfileData(ProfileData data) {
            return new ProfileItem(data);
        }

        public String getName() {
            return name;
        }

        public Question getQuestion() {
            // The null check on questionRef covers items built from a Parcel or from ProfileData,
            // which never set it.
            Question question = questionRef == null ? null : questionRef.get();

            if(question != null) {
                return question;
            }

            return null;
        }

        public int getId() {
            return id;
        }

        public boolean isSelected() {
            return selected;
        }


        public enum ItemAction {
            NONE, ADD, REMOVE
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.name);
            dest.writeString(this.type);
            dest.writeByte(this.approved ? (byte) 1 : (byte) 0);
            dest.writeByte(this.added ? (byte) 1 : (byte) 0);
            // The action is stored as its ordinal, or -1 for null, and is written before selected;
            // the Parcel constructor must read in the same order.
            dest.writeInt(this.action == null ? -1 : this.action.ordinal());
            dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        }

        public ItemAction getAction() {
            return action;
        }

        public void setAction(ItemAction action) {
            this.action = action;
        }

        /**
         * Only id, name and selected come from the data, with selected true just for placeholders;
         * type, approved and added keep their defaults, action stays NONE, and questionRef stays
         * null.
         */
        protected ProfileItem(ProfileData data) {
            this.id = data.getId();
            this.name = data.getName();
            this.selected = data.isPlaceholder();
        }

        protected ProfileItem(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
            this.type = in.readString();
            this.approved = in.readByte() != 0;
            this.added = in.readByte() != 0;
            int tmpAction = in.readInt();
            // -1 restores a null action; other values index ItemAction.values().
            this.action = tmpAction == -1 ? null : ItemAction.values()[tmpAction];
            this.selected = in.readByte() != 0;
        }

        public static final Parcelable.Creator<ProfileItem> CREATOR = new Parcelable.Creator<ProfileItem>() {
            @Override
            public ProfileItem createFromParcel(Parcel source) {
                return new ProfileItem(source);
            }

            @Override
            public ProfileItem[] newArray(int size) {
                return new ProfileItem[size];
            }
        };
    }

    /**
     * Created only through its Parcel constructor and CREATOR; there is no JSON constructor.
     */
    public static class FavoriteMedia implements Parcelable {
        public enum MediaKind {
            UNKNOWN(null),
            MUSIC("music"),
            MOVIE("movie"),
            BOOK("book");

            MediaKind(String label) {
            }

        }

        private String title;
        private String subtitle;
        private String id;
        private MediaKind kind;
        private String link;
        private String thumbnail;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The id is written before the kind here, so the constructor below must keep that same
            // order.
            dest.writeString(this.id);
            dest.writeInt(this.kind == null ? -1 : this.kind.ordinal());
            dest.writeString(this.title);
            dest.writeString(this.subtitle);
            dest.writeString(this.link);
            dest.writeString(this.thumbnail);
        }

        protected FavoriteMedia(Parcel in) {
            this.id = in.readString();
            int tmpKind = in.readInt();
            // -1 means no kind; other numbers index MediaKind.values(), so reordering the
            // constants changes how parceled data is read back.
            this.kind = tmpKind == -1 ? null : MediaKind.values()[tmpKind];
            this.title = in.readString();
            this.subtitle = in.readString();
            this.link = in.readString();
            this.thumbnail = in.readString();
        }

        public static final Parcelable.Creator<FavoriteMedia> CREATOR = new Parcelable.Creator<FavoriteMedia>() {
            @Override
            public FavoriteMedia createFromParcel(Parcel source) {
                return new FavoriteMedia(source);
            }

            @Override
            public FavoriteMedia[] newArray(int size) {
                return new FavoriteMedia[size];
            }
        };
    }

    /**
     * One selectable answer with display text and an int value, which defaults to 0 when "value"
     * is missing; selected is UI state set through setSelected, not read from JSON.
     */
    public static class QuestionOption implements Parcelable {
        private String text = null;
        private int value = 0;
        private boolean selected = false;
        private SoftReference<Question> questionRef;

        public QuestionOption(JsonNode parent, Question question) {
            if (parent.has("text") && !parent.get("text").isNull())
                text = parent.get("text").asText();
            if (parent.has("value") && !parent.get("value").isNull())
                value = parent.get("value").asInt();

            questionRef = new SoftReference<>(question);
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getText() {
            return text;
        }

        public int getValue() {
            return value;
        }

        public boolean isSelected() {
            return selected;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only text, value and selected are written; the question back link is not, so rebuilt
            // options return null from getQuestion.
            dest.writeString(this.text);
            dest.writeInt(this.value);
            dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        }

        public Question getQuestion() {
            Question question = questionRef == null ? null : questionRef.get();

            if(question != null) {
                return question;
            }

            return null;
        }

        protected QuestionOption(Parcel in) {
            this.text = in.readString();
            this.value = in.readInt();
            this.selected = in.readByte() != 0;
        }

        public static final Creator<QuestionOption> CREATOR = new Creator<QuestionOption>() {
            @Override
            public QuestionOption createFromParcel(Parcel source) {
                return new QuestionOption(source);
            }

            @Override
            public QuestionOption[] newArray(int size) {
                return new QuestionOption[size];
            }
        };
    }

    /**
     * Display limits for a question, read from the JSON "options" object; fields missing from that
     * object keep their Java defaults of 0, false and null, while maxLength defaults to -1.
     */
    public static class QuestionSettings implements Parcelable {

        public enum SettingsSubtype {
            UNKNOWN(null),
            SINGLE_SELECT("singleselect"),
            MULTI_SELECT("multiselect");

            private String label;

            SettingsSubtype(String label) {
                this.label = label;
            }

            /**
             * Works like QuestionType.fromLabel: an exact string match, with UNKNOWN never matched
             * and null returned when nothing matches.
             */
            public static SettingsSubtype fromLabel(String label) {
                for (SettingsSubtype subtype : SettingsSubtype.values()) {
                    if (label.equals(subtype.getLabel()))
                        return subtype;
                }
                return null;
            }

            public String getLabel() {
                return label;
            }
        }

        /**
         * Both bounds stay 0 when "range" is absent.
         */
        private int rangeMin;
        private int rangeMax;
        private int step;
        private String unit;
        private SettingsSubtype subtype;
        private boolean custom;
        private boolean suggestions;
        /**
         * -1 means no length limit was given; hasMaxLength reports true only for values above -1.
         */
        private int maxLength = -1;

        public QuestionSettings(JsonNode parent) {
            // The range is read as an array whose first element is the minimum and second the
            // maximum. Example: "range":[18,99] gives rangeMin 18 and rangeMax 99.
            if (parent.has("range") && !parent.get("range").isNull()) {
                rangeMin = parent.get("range").get(0).asInt();
                rangeMax = parent.get("range").get(1).asInt();
            }
            if (parent.has("step") && !parent.get("step").isNull())
                step = parent.get("step").asInt();
            if (parent.has("unit") && !parent.get("unit").isNull())
                unit = parent.get("unit").asText();
            // The JSON key is all lowercase ("maxlength"), unlike the Java field name.
            if(parent.has("maxlength") && !parent.get("maxlength").isNull())
                maxLength = parent.get("maxlength").asInt();
            if (parent.has("subtype") && !parent.get("subtype").isNull())
                subtype = SettingsSubtype.fromLabel(parent.get("subtype").asText());
            if (parent.has("custom") && !parent.get("custom").isNull())
                custom = parent.get("custom").asBoolean();
            if (parent.has("suggestions") && !parent.get("suggestions").isNull())
                suggestions = parent.get("suggestions").asBoolean();
        }

        public boolean isCustom() {
            return custom;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public int getRangeMax() {
            return rangeMax;
        }

        public int getRangeMin() {
            return rangeMin;
        }

        public String getUnit() {
            return unit;
        }

        public SettingsSubtype getSubtype() {
            return subtype;
        }

        public boolean hasMaxLength() {
            return maxLength > -1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.rangeMin);
            dest.writeInt(this.rangeMax);
            dest.writeInt(this.step);
            dest.writeString(this.unit);
            // The subtype is stored as its ordinal or -1 for null, and the constructor turns it
            // back the same way; the write and read order of all eight fields must match.
            dest.writeInt(this.subtype == null ? -1 : this.subtype.ordinal());
            dest.writeByte(this.custom ? (byte) 1 : (byte) 0);
            dest.writeByte(this.suggestions ? (byte) 1 : (byte) 0);
            dest.writeInt(this.maxLength);
        }

        protected QuestionSettings(Parcel in) {
            this.rangeMin = in.readInt();
            this.rangeMax = in.readInt();
            this.step = in.readInt();
            this.unit = in.readString();
            int tmpSubtype = in.readInt();
            this.subtype = tmpSubtype == -1 ? null : SettingsSubtype.values()[tmpSubtype];
            this.custom = in.readByte() != 0;
            this.suggestions = in.readByte() != 0;
            this.maxLength = in.readInt();
        }

        public static final Parcelable.Creator<QuestionSettings> CREATOR = new Parcelable.Creator<QuestionSettings>() {
            @Override
            public QuestionSettings createFromParcel(Parcel source) {
                return new QuestionSettings(source);
            }

            @Override
            public QuestionSettings[] newArray(int size) {
                return new QuestionSettings[size];
            }
        };
    }
}
