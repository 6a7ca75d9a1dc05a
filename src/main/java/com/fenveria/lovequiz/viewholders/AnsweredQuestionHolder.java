/*
 * Binds one answered-question row: a title and two answer blocks side by side, one for the other
 * user and one for the current user, each with a name, an answer text and a round avatar. The
 * constructor looks up all seven child views once, and the setters then write straight into them.
 * Each avatar can be set from a Bitmap or a Drawable. Whichever setter runs last wins, because
 * both replace the image in the same view.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class AnsweredQuestionHolder extends BaseViewHolder {

    /* Views */
    private View itemView;
    private TextView titleText;
    private TextView userNameText;
    private TextView userAnswerText;
    private CircularImageView userImage;
    private TextView myNameText;
    private TextView myAnswerText;
    private CircularImageView myImage;

    public AnsweredQuestionHolder(final View view) {
        super(view);

        /* Save view reference */
        this.itemView = view;

        titleText = (TextView)view.findViewById(R.id.qagame_question_item_answered_title);
        userNameText = (TextView)view.findViewById(R.id.qagame_question_item_answered_username_user);
        userAnswerText = (TextView)view.findViewById(R.id.qagame_question_item_answered_answer_user);
        userImage = (CircularImageView)view.findViewById(R.id.qagame_question_item_answered_image_user);
        myNameText = (TextView)view.findViewById(R.id.qagame_question_item_answered_username_me);
        myAnswerText = (TextView)view.findViewById(R.id.qagame_question_item_answered_answer_me);
        myImage = (CircularImageView)view.findViewById(R.id.qagame_question_item_answered_image_me);
    }

    public void setMyAnswer(String answer) {
        myAnswerText.setText(answer);
    }

    public void setUserImageBitmap(Bitmap bitmap) {
        userImage.setImageBitmap(bitmap);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setUserAnswer(String answer) {
        userAnswerText.setText(answer);
    }

    public void setUserName(String username) {
        userNameText.setText(username);
    }

    public void setMyImageBitmap(Bitmap bitmap) {
        myImage.setImageBitmap(bitmap);
    }

    public void setUserImageDrawable(Drawable drawable) {
        userImage.setImageDrawable(drawable);
    }

    public void setMyImageDrawable(Drawable drawable) {
        myImage.setImageDrawable(drawable);
    }

    public void setMyName(String myName) {
        myNameText.setText(myName);
    }

    /**
     * A later call replaces the listener set by an earlier one.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
