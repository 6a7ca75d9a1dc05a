/*
 * Mutable, parcelable state for one quiz screen. It holds the screen mode, the question list and a
 * pending list, the current index and question, related users, and counters for totals, matches,
 * remaining questions and a score. It has no logic of its own: callers fill it through setters and
 * read it through getters. Every field is written to the parcel, and writeToParcel and the Parcel
 * constructor share one field order that must stay in step.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class QuizState implements Parcelable {
    /**
     * Ordinal positions are what gets parceled, so inserting or reordering constants changes how a
     * written value decodes.
     */
    public enum QuizScreen { ANSWER_OVERVIEW, ANSWER_RESULT, MATCH_OVERVIEW, FROM_USER_PROFILE, FROM_MY_PROFILE, FROM_MATCH, FROM_EXISTING_ANSWER, ANSWER_UNANSWERED, EDIT_ANSWERED, ONBOARDING, PLAIN };

    private QuizScreen screen;
    private String title;
    private ArrayList<QuizData.Question> questions;
    private ArrayList<QuizData.Question> pendingQuestions;
    private int currentIndex;
    private QuizData.Question currentQuestion;
    private ArrayList<QuizData.UserInfo> userInfos;
    private int totalCount;
    private int matchCount;
    private double score;
    private int remainingCount;
    /**
     * A new state starts active and not loading; numbers start at 0, and lists and the current
     * question start as null until set.
     */
    private boolean active = true;
    private boolean loading = false;


    /**
     * Only the screen is set here; every list stays null until its setter runs.
     */
    public QuizState(QuizScreen screen) {
        this.screen = screen;
    }

    public void setScreen(QuizScreen screen) {
        this.screen = screen;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes to that list show up
     * here.
     */
    public void setPendingQuestions(ArrayList<QuizData.Question> pending) {
        this.pendingQuestions = pending;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public double getScore() {
        return score;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public QuizScreen getScreen() {
        return screen;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public ArrayList<QuizData.UserInfo> getUserInfos() {
        return userInfos;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLoading() {
        return loading;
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
        // -1 marks a null screen; otherwise the enum ordinal is written.
        dest.writeInt(this.screen == null ? -1 : this.screen.ordinal());
        dest.writeInt(this.currentIndex);
        dest.writeInt(this.totalCount);
        dest.writeString(this.title);
        // writeTypedList accepts a null list and createTypedArrayList returns null for it, so a
        // list that was never set stays null after the round trip.
        dest.writeTypedList(this.questions);
        dest.writeTypedList(this.pendingQuestions);
        dest.writeParcelable(this.currentQuestion, flags);
        dest.writeTypedList(this.userInfos);
        dest.writeInt(this.matchCount);
        dest.writeInt(this.remainingCount);
        dest.writeDouble(this.score);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeByte(this.loading ? (byte) 1 : (byte) 0);
    }

    protected QuizState(Parcel in) {
        int tmpScreen = in.readInt();
        // Decodes the ordinal against the current enum, and -1 restores null.
        this.screen = tmpScreen == -1 ? null : QuizScreen.values()[tmpScreen];
        this.currentIndex = in.readInt();
        this.totalCount = in.readInt();
        this.title = in.readString();
        this.questions = in.createTypedArrayList(QuizData.Question.CREATOR);
        this.pendingQuestions = in.createTypedArrayList(QuizData.Question.CREATOR);
        // The Question class loader lets readParcelable find the Question CREATOR; a null marker
        // yields null.
        this.currentQuestion = in.readParcelable(QuizData.Question.class.getClassLoader());
        this.userInfos = in.createTypedArrayList(QuizData.UserInfo.CREATOR);
        this.matchCount = in.readInt();
        this.remainingCount = in.readInt();
        this.score = in.readDouble();
        this.active = in.readByte() != 0;
        this.loading = in.readByte() != 0;
    }

    public static final Creator<QuizState> CREATOR = new Creator<QuizState>() {
        @Override
        public QuizState createFromParcel(Parcel source) {
            return new QuizState(source);
        }

        @Override
        public QuizState[] newArray(int size) {
            return new QuizState[size];
        }
    };

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setMatchCount(int matchCount) {
        this.matchCount = matchCount;
    }

    public void setUserInfos(ArrayList<QuizData.UserInfo> userInfos) {
        this.userInfos = userInfos;
    }

    public QuizData.Question getCurrentQuestion() {
        return currentQuestion;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<QuizData.Question> getQuestions() {
        return questions;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = remainingCount;
    }

    public String getTitle() {
        return title;
    }

    public void setQuestions(ArrayList<QuizData.Question> questions) {
        this.questions = questions;
    }

    public void setCurrentQuestion(QuizData.Question currentQuestion) {
        this.currentQuestion = currentQuestion;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
