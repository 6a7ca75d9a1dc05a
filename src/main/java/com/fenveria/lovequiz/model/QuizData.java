/*
 * Holds the quiz payload parsed from a Jackson JSON tree: a per-user summary with categories, a
 * list of user records and a list of questions. Each question carries its possible answers and up
 * to two recorded answers. The QuizData constructor walks the top-level node and hands each
 * sub-node to a nested type. Those constructors mostly read only keys that are present, so absent
 * keys leave Java defaults such as 0, false or null. Every type here also implements Parcelable,
 * and in each one writeToParcel and the Parcel constructor must write and read fields in exactly
 * the same order and types.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.api.Gender;
import com.fenveria.lovequiz.api.MediaUrls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class QuizData implements Parcelable {
    /**
     * Counts and categories for the quiz owner, read from the same top-level node that QuizData
     * receives rather than from a child object.
     */
    public static class UserSummary implements Parcelable {
        private ArrayList<Category> categories;
        private int userQaCount;
        private int mutualCount;
        private String username;

        /**
         * Precondition: data must hold a categories node, because cats is used without a null
         * check; QuizData only builds a summary when that key exists. The three scalar keys are
         * optional and fall back to 0 or null, and an empty categories array yields an empty list.
         */
        public UserSummary(JsonNode data) {
            categories = new ArrayList<>();

            if(data.has("user_qa_cnt")) userQaCount = data.get("user_qa_cnt").asInt();
            if(data.has("mutual_num")) mutualCount = data.get("mutual_num").asInt();
            if(data.has("username")) username = data.get("username").asText();

            JsonNode cats = data.get("categories");
            // Categories keep the server's array order, and each element must satisfy the required
            // keys of the Category constructor.
            for(int i = 0; i < cats.size(); i++) {
                categories.add(new Category(cats.get(i)));
            }
        }


        public ArrayList<Category> getCategories() {
            return categories;
        }

        public int getMutualCount() {
            return mutualCount;
        }

        public String getUsername() {
            return username;
        }

        public int getUserQaCount() {
            return userQaCount;
        }


        /****************
         * Parcelable implementation
         ****************/
        @Override
        public int describeContents() {
            // 0 because nothing written here is a file descriptor.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeList stores each Category together with its class information, so the reader
            // must pass a class loader that can resolve Category; the field order here is the read
            // order in the Parcel constructor below.
            dest.writeList(this.categories);
            dest.writeInt(this.userQaCount);
            dest.writeInt(this.mutualCount);
            dest.writeString(this.username);
        }

        protected UserSummary(Parcel in) {
            // readList appends into an existing list, so the list has to be created before it is
            // filled.
            this.categories = new ArrayList<>();
            in.readList(this.categories, Category.class.getClassLoader());
            this.userQaCount = in.readInt();
            this.mutualCount = in.readInt();
            this.username = in.readString();
        }

        public static final Creator<UserSummary> CREATOR = new Creator<UserSummary>() {
            @Override
            public UserSummary createFromParcel(Parcel source) {
                return new UserSummary(source);
            }

            @Override
            public UserSummary[] newArray(int size) {
                return new UserSummary[size];
            }
        };
    }

    /**
     * A question category; selected is client-side state that is set only through setSelected and
     * never read from JSON, but it is kept when the object is parceled.
     */
    public static class Category implements Parcelable {
        private int id;
        private int count;
        private String name;
        private boolean selected;

        /**
         * qa_cat_id and name are required keys read without has checks; cnt is optional and
         * defaults to 0.
         */
        public Category(JsonNode data) {
            id = data.get("qa_cat_id").asInt();
            if(data.has("cnt")) count = data.get("cnt").asInt();
            name = data.get("name").asText();
        }

        /**
         * Builds a category with count 0 and selected false.
         */
        public Category(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int getCount() {
            return count;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeInt(this.count);
            dest.writeString(this.name);
            // Booleans travel as one byte, 1 or 0, and any non-zero byte reads back as true.
            dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        }

        protected Category(Parcel in) {
            this.id = in.readInt();
            this.count = in.readInt();
            this.name = in.readString();
            this.selected = in.readByte() != 0;
        }

        public static final Creator<Category> CREATOR = new Creator<Category>() {
            @Override
            public Category createFromParcel(Parcel source) {
                return new Category(source);
            }

            @Override
            public Category[] newArray(int size) {
                return new Category[size];
            }
        };
    }

    /**
     * One quiz question with its answer options and two Answer objects, answer and currentUser,
     * built from the answer and current_user keys; either one stays null when its key is absent.
     */
    public static class Question implements Parcelable {
        private int questionId;
        private String text;
        private int categoryId;
        private boolean answered;
        private int answerForUserId;
        private ArrayList<AnswerPossibility> answers = new ArrayList<>();
        private Answer answer;
        private Answer currentUser;

        /**
         * All keys are optional. A missing answers key leaves the field's initial empty list, so
         * after this constructor getAnswers never returns null.
         */
        public Question(JsonNode data) {
            if(data.has("question_id")) questionId = data.get("question_id").asInt();
            if(data.has("question")) text = data.get("question").asText();
            if(data.has("qa_cat_id")) categoryId = data.get("qa_cat_id").asInt();
            if(data.has("answered")) answered = data.get("answered").asBoolean();
            if(data.has("answer_for")) answerForUserId = data.get("answer_for").asInt();

            // Add the answers
            if(data.has("answers")) {
                JsonNode answersNode = data.get("answers");
                // Options keep the JSON array order.
                for(int i = 0; i < answersNode.size(); i++) {
                    answers.add(new AnswerPossibility(answersNode.get(i)));
                }
            }

            if(data.has("answer")) answer = new Answer(data.get("answer"));
            if(data.has("current_user")) currentUser = new Answer(data.get("current_user"));
        }

        /**
         * True only when the current user has a non-deleted answer whose importance, answer value
         * and accepted answers are all above 0. A null currentUser gives false.
         */
        public boolean isAnswerable() {
            return (currentUser != null) && ! currentUser.isDeleted() && (currentUser.getImportance() > 0) && currentUser.getAnswerValue() > 0 && (currentUser.getAcceptedAnswers() > 0);
        }

        public ArrayList<AnswerPossibility> getAnswers() {
            return answers;
        }

        public Answer getCurrentUser() {
            return currentUser;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public int getQuestionId() {
            return questionId;
        }

        public String getText() {
            return text;
        }

        public Answer getAnswer() {
            return answer;
        }

        /**
         * oldItem must be non-null. Different ids give false at once. Equal ids give true unless
         * this question is answered and both sides carry a currentUser, in which case answer value
         * and importance decide. Example: id 7 on both, answered, importance 3 versus 2 gives
         * false; id 7 on both with either currentUser null gives true.
         */
        public boolean isSameAs(Question oldItem) {
            if(questionId != oldItem.questionId) return false;

            // If this question was answered, the answer values and importance must match as well
            if(answered && (currentUser != null) && (oldItem.currentUser != null)) {
                // matchesCounts needs a non-null argument, which the null checks above guarantee.
                return currentUser.matchesCounts(oldItem.currentUser);
            } else {
                return true;
            }

        }

        @Override
        public String toString() {
            // Only scalar fields are printed; the options and both Answer objects are left out.
            return "Question{" +
                    "mQuestionID=" + questionId +
                    ", mQuestionText='" + text + '\'' +
                    ", mQuestionCategoryId=" + categoryId +
                    ", mIsAnswered=" + answered +
                    ", mAnswerIsForUserId=" + answerForUserId +
                    '}';
        }


        /****************
         * Parcelable implementation
         ****************/
        public Question() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the private Parcel constructor field for field.
            dest.writeInt(this.questionId);
            dest.writeString(this.text);
            dest.writeInt(this.categoryId);
            dest.writeByte(this.answered ? (byte) 1 : (byte) 0);
            dest.writeInt(this.answerForUserId);
            // writeTypedList writes no per-element class names, which is why the reader uses
            // AnswerPossibility.CREATOR directly instead of a class loader.
            dest.writeTypedList(this.answers);
            // writeParcelable records a null marker for a missing Answer, and readParcelable turns
            // that marker back into null.
            dest.writeParcelable(this.answer, flags);
            dest.writeParcelable(this.currentUser, flags);
        }

        private Question(Parcel in) {
            this.questionId = in.readInt();
            this.text = in.readString();
            this.categoryId = in.readInt();
            this.answered = in.readByte() != 0;
            this.answerForUserId = in.readInt();
            // createTypedArrayList returns a new list that replaces the field's initial empty
            // list.
            this.answers = in.createTypedArrayList(Question.AnswerPossibility.CREATOR);
            this.answer = in.readParcelable(Question.Answer.class.getClassLoader());
            this.currentUser = in.readParcelable(Question.Answer.class.getClassLoader());
        }

        public static final Creator<Question> CREATOR = new Creator<Question>() {
            @Override
            public Question createFromParcel(Parcel source) {
                return new Question(source);
            }

            @Override
            public Question[] newArray(int size) {
                return new Question[size];
            }
        };


        /****************
         * Inner classes
         ****************/
        public static class Answer implements Parcelable {
            private int userId;
            private int questionId;
            /**
             * Read from the answers key; isAnswerable and matchesCounts both compare it.
             */
            private int answerValue;
            private int importance;
            private Date createTime;
            private Date updateTime;
            private String label;
            private boolean skipped;
            private boolean deleted;
            private int acceptedAnswers;
            private boolean answerable;
            /**
             * Held in milliseconds, although the JSON sends seconds.
             */
            private long answerableIn;

            /**
             * Every key is optional, and a field whose key is missing keeps its default.
             */
            public Answer(JsonNode data) {
                if(data.has("user_id")) userId = data.get("user_id").asInt();
                if(data.has("question_id")) questionId = data.get("question_id").asInt();
                if(data.has("answers")) answerValue = data.get("answers").asInt();
                if(data.has("importance")) importance = data.get("importance").asInt();
                if(data.has("ctime")) {
                    try {
                        // A new formatter is built on each call because SimpleDateFormat is not
                        // thread-safe. It uses the default locale and the default time zone. If
                        // parsing throws, createTime stays null.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        createTime = fmt.parse(data.get("ctime").asText());
                    } catch (Exception e) {
                        // A parse failure is only logged
                        Log.e("QAGame", e.getMessage(), e);
                    }
                }
                if(data.has("skipped")) skipped = data.get("skipped").asBoolean();
                if(data.has("deleted")) deleted = data.get("deleted").asBoolean();
                if(data.has("accepted_answers")) acceptedAnswers = data.get("accepted_answers").asInt();
                if(data.has("answerable")) answerable = data.get("answerable").asBoolean();
                // Converts seconds to milliseconds; for example, answerable_in 90 gives 90000.
                if(data.has("answerable_in")) answerableIn = 1000L * data.get("answerable_in").asLong();

            }

            public int getAcceptedAnswers() {
                return acceptedAnswers;
            }

            public int getAnswerValue() {
                return answerValue;
            }

            public long getAnswerableIn() {
                return answerableIn;
            }

            public int getImportance() {
                return importance;
            }

            public int getUserId() {
                return userId;
            }

            /**
             * True only while a positive waiting time is left; 0, a negative value or a missing
             * answerable_in key gives false.
             */
            public boolean isWaiting() {
                return answerableIn > 0;
            }

            public boolean isDeleted() {
                return deleted;
            }


            /****************
             * Parcelable implementation
             ****************/
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.userId);
                dest.writeInt(this.questionId);
                dest.writeInt(this.answerValue);
                dest.writeInt(this.importance);
                // -1 stands for a null Date, and the Parcel constructor maps -1 back to null.
                dest.writeLong(this.createTime != null ? this.createTime.getTime() : -1);
                dest.writeLong(this.updateTime != null ? this.updateTime.getTime() : -1);
                dest.writeString(this.label);
                dest.writeByte(this.skipped ? (byte) 1 : (byte) 0);
                dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
                dest.writeInt(this.acceptedAnswers);
                dest.writeByte(this.answerable ? (byte) 1 : (byte) 0);
                dest.writeLong(this.answerableIn);
            }

            protected Answer(Parcel in) {
                this.userId = in.readInt();
                this.questionId = in.readInt();
                this.answerValue = in.readInt();
                this.importance = in.readInt();
                long tmpCreateTime = in.readLong();
                // Only the -1 sentinel becomes null; any other value is used as epoch
                // milliseconds.
                this.createTime = tmpCreateTime == -1 ? null : new Date(tmpCreateTime);
                long tmpUpdateTime = in.readLong();
                this.updateTime = tmpUpdateTime == -1 ? null : new Date(tmpUpdateTime);
                this.label = in.readString();
                this.skipped = in.readByte() != 0;
                this.deleted = in.readByte() != 0;
                this.acceptedAnswers = in.readInt();
                this.answerable = in.readByte() != 0;
                this.answerableIn = in.readLong();
            }

            public static final Creator<Answer> CREATOR = new Creator<Answer>() {
                @Override
                public Answer createFromParcel(Parcel source) {
                    return new Answer(source);
                }

                @Override
                public Answer[] newArray(int size) {
                    return new Answer[size];
                }
            };

            /**
             * Compares only answer value and importance. other must not be null.
             */
            public boolean matchesCounts(Answer other) {
                return(answerValue == other.answerValue) && (importance == other.importance);
            }
        }

        /**
         * One selectable option of a question: its id, the id of its question, display text and a
         * numeric value.
         */
        public static class AnswerPossibility implements Parcelable {
            private int answerId;
            private int questionId;
            private String text;
            private int value;

            /**
             * All four keys are optional, and absent ones stay 0 or null.
             */
            public AnswerPossibility(JsonNode data) {
                if(data.has("answer_id")) answerId = data.get("answer_id").asInt();
                if(data.has("question_id")) questionId = data.get("question_id").asInt();
                if(data.has("answer")) text = data.get("answer").asText();
                if(data.has("value")) value = data.get("value").asInt();
            }

            public String getText() {
                return text;
            }

            public int getValue() {
                return value;
            }

            @Override
            public String toString() {
                return "AnswerPossibility{" +
                        "mAnswerId=" + answerId +
                        ", mQuestionId=" + questionId +
                        ", mAnswerText='" + text + '\'' +
                        ", mAnswerValue=" + value +
                        '}';
            }


            /****************
             * Parcelable implementation
             ****************/
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.answerId);
                dest.writeInt(this.questionId);
                dest.writeString(this.text);
                dest.writeInt(this.value);
            }

            /**
             * Private, so only CREATOR builds instances from a parcel, reading in the same order
             * that writeToParcel writes.
             */
            private AnswerPossibility(Parcel in) {
                this.answerId = in.readInt();
                this.questionId = in.readInt();
                this.text = in.readString();
                this.value = in.readInt();
            }

            public static final Creator<AnswerPossibility> CREATOR = new Creator<AnswerPossibility>() {
                @Override
                public AnswerPossibility createFromParcel(Parcel source) {
                    return new AnswerPossibility(source);
                }

                @Override
                public AnswerPossibility[] newArray(int size) {
                    return new AnswerPossibility[size];
                }
            };
        }
    }

    /**
     * A user record parsed from one element of user_infos; gender is kept as the raw int and
     * converted on demand by getGender.
     */
    public static class UserInfo implements Parcelable {
        private int userId;
        private int gender;
        private String username;
        private String imagePath;
        private String pathId;
        private String webPath205;
        private String webPath400;
        private boolean imageAvailable;

        public UserInfo(JsonNode data) {
            if(data.has("user_id")) userId = data.get("user_id").asInt();
            if(data.has("gender")) gender = data.get("gender").asInt();
            if(data.has("username")) username = data.get("username").asText();
            // asText on a JSON null gives the literal text null, so pathId is left null in that
            // case instead.
            if(data.has("path_id") && !data.get("path_id").isNull()) pathId = data.get("path_id").asText();
            if(data.has("web_path_205")) webPath205 = data.get("web_path_205").asText();
            if(data.has("web_path_400")) webPath400 = data.get("web_path_400").asText();
            // Decided by MediaUrls from the whole node, not from the path fields read above.
            imageAvailable = MediaUrls.hasImagePath(data);
        }

        public Gender getGender() {
            // Maps 1 to MALE and 2 to FEMALE; any other value, including the default 0 for a
            // missing key, gives UNSPECIFIED.
            switch(gender) {
                case 1:
                    return Gender.MALE;
                case 2:
                    return Gender.FEMALE;
                default:
                    return Gender.UNSPECIFIED;
            }
        }

        public String getPathId() {
            return pathId;
        }

        public String getWebPath205() {
            return webPath205;
        }

        public int getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }

        public boolean isImageAvailable() {
            return imageAvailable;
        }

        @Override
        public String toString() {
            return "UserInfo{" +
                    "mUserID=" + userId +
                    ", mGender=" + gender +
                    ", mUserName='" + username + '\'' +
                    ", mImagePath='" + imagePath + '\'' +
                    ", mPathId='" + pathId + '\'' +
                    ", mWebPath205='" + webPath205 + '\'' +
                    ", mWebPath400='" + webPath400 + '\'' +
                    ", mHasImage=" + imageAvailable +
                    '}';
        }


        /****************
         * Parcelable implementation
         ****************/
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the public Parcel constructor below.
            dest.writeInt(this.userId);
            dest.writeInt(this.gender);
            dest.writeString(this.username);
            dest.writeString(this.imagePath);
            dest.writeString(this.pathId);
            dest.writeString(this.webPath205);
            dest.writeString(this.webPath400);
            dest.writeByte(this.imageAvailable ? (byte) 1 : (byte) 0);
        }

        public UserInfo(Parcel in) {
            this.userId = in.readInt();
            this.gender = in.readInt();
            this.username = in.readString();
            this.imagePath = in.readString();
            this.pathId = in.readString();
            this.webPath205 = in.readString();
            this.webPath400 = in.readString();
            this.imageAvailable = in.readByte() != 0;
        }

        public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
            @Override
            public UserInfo createFromParcel(Parcel source) {
                return new UserInfo(source);
            }

            @Override
            public UserInfo[] newArray(int size) {
                return new UserInfo[size];
            }
        };
    }

    /**
     * summary is null when the input had no categories key, and the two lists start empty and are
     * only appended to by the JSON constructor.
     */
    private UserSummary summary;
    private ArrayList<UserInfo> userInfos = new ArrayList<>();
    private ArrayList<Question> questions = new ArrayList<>();

    /**
     * Reads the top-level node. The summary is built from this same node, while user_infos and
     * questions are arrays whose elements are parsed in order, and an absent key leaves its field
     * at its initial value.
     */
    public QuizData(JsonNode data) {
        if(data.has("categories")) summary = new UserSummary(data);

        if(data.has("user_infos")) {
            JsonNode userArray = data.get("user_infos");
            for (int i = 0; i < userArray.size(); i++) {
                userInfos.add(new UserInfo(userArray.get(i)));
            }
        }

        if(data.has("questions")) {
            JsonNode questionsArray = data.get("questions");
            for (int i = 0; i < questionsArray.size(); i++) {
                questions.add(new Question(questionsArray.get(i)));
            }
        }
    }

    public UserSummary getSummary() {
        return summary;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public ArrayList<UserInfo> getUserInfos() {
        return userInfos;
    }


    /****************
     * Parcelable implementation
     ****************/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the summary is written, and the Parcel constructor reads exactly this one value
        // back.
        dest.writeParcelable(this.summary, flags);
    }

    protected QuizData(Parcel in) {
        this.summary = in.readParcelable(UserSummary.class.getClassLoader());
    }

    public static final Creator<QuizData> CREATOR = new Creator<QuizData>() {
        @Override
        public QuizData createFromParcel(Parcel source) {
            return new QuizData(source);
        }

        @Override
        public QuizData[] newArray(int size) {
            return new QuizData[size];
        }
    };
}
