/*
 * Binds one profile row that shows a header image, a circular profile image, the username, the
 * location, a status image and an achievement section with an icon, a description and a button.
 * The constructor looks up each child view once by id. The setters then write straight into those
 * views, so an adapter can fill the row by calling them in any order on each bind. The context is
 * kept behind a SoftReference and is read back only in bindAchievement, where it turns an icon
 * resource id into a drawable. Click handling comes from the caller, which passes in listeners for
 * the choose image and the achievement button.
 */
package com.fenveria.lovequiz.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.UserProfile.Achievement;

import java.lang.ref.SoftReference;

public class AchievementViewHolder extends RecyclerView.ViewHolder {
    private ImageView headerImage;
    private CircularImageView profileImage;
    private TextView usernameView;
    private TextView locationView;
    private ImageView statusImage;
    private ImageView chooseImage;
    private Button achievementButton;
    private LinearLayout achievementsLayout;
    private TextView achievementDescription;
    private ImageView achievementIcon;
    /**
     * Held softly so the holder keeps no strong reference to the context. bindAchievement
     * dereferences it again on every call.
     */
    private SoftReference<Context> contextRef;
    private RelativeLayout container;
    private RelativeLayout imageLoader;

    public AchievementViewHolder(View itemView, Context context) {
        super(itemView);
        contextRef = new SoftReference<>(context);
        container = itemView.findViewById(R.id.profile_view_row_image_container);
        headerImage = itemView.findViewById(R.id.profile_view_others_header_image);
        profileImage = itemView.findViewById(R.id.profile_view_others_profile_image);
        usernameView = itemView.findViewById(R.id.profile_view_username);
        locationView = itemView.findViewById(R.id.profile_view_location);
        statusImage = itemView.findViewById(R.id.profile_view_row_user_status);
        achievementsLayout = itemView.findViewById(R.id.profile_view_row_achievements);
        chooseImage = itemView.findViewById(R.id.profile_view_row_choose_image);
        achievementIcon = itemView.findViewById(R.id.profile_view_achievement_icon);
        achievementDescription = itemView.findViewById(R.id.profile_view_achievement_description);
        achievementButton = itemView.findViewById(R.id.profile_view_achievement_button);
        imageLoader = itemView.findViewById(R.id.profile_self_image_loader);
    }

    /**
     * Passing a null bitmap empties the profile image view.
     */
    public void clearProfileImage() {
        profileImage.setImageBitmap(null);
    }

    public CircularImageView getProfileImage() {
        return profileImage;
    }

    public RelativeLayout getContainer() {
        return container;
    }

    public void setLocation(String location) {
        locationView.setText(location);
    }

    public void setUsername(String username) {
        usernameView.setText(username);
    }

    /**
     * Both branches hand the argument to the view, so a null drawable clears the status image.
     */
    public void setStatusImage(Drawable drawable) {
        if (drawable != null) {
            statusImage.setImageDrawable(drawable);
        } else {
            statusImage.setImageDrawable(null);
        }
    }

    public void setProfileImageDrawable(Drawable drawable) {
        profileImage.setImageDrawable(drawable);
    }

    public void setProfileImageBitmap(Bitmap bitmap) {
        profileImage.setImageBitmap(bitmap);
    }

    public void setHeaderImage(Bitmap bitmap) {
        headerImage.setImageBitmap(bitmap);
    }

    public void setChooseClickListener(View.OnClickListener clickListener) {
        chooseImage.setOnClickListener(clickListener);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden loader takes no layout space.
     */
    public void setLoaderVisible(boolean visible) {
        imageLoader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Icon ids above zero are treated as drawable resources and loaded through the held context.
     * An id of zero or below clears the icon with a null bitmap; for example, an achievement whose
     * getIcon returns 0 shows no icon. The button text and the description are set in both cases.
     */
    public void bindAchievement(Achievement achievement) {
        int icon=achievement.getIcon();
        if(icon > 0){
            achievementIcon.setImageDrawable(contextRef.get().getResources().getDrawable(icon));
        }else{
            achievementIcon.setImageBitmap(null);
        }

        achievementButton.setText(achievement.getButtonText());
        achievementDescription.setText(achievement.getDescription());
    }

    public void setStatusBackground(Drawable drawable) {
        statusImage.setBackground(drawable);
    }

    /**
     * GONE removes the whole achievement section from the layout instead of leaving an empty gap.
     */
    public void setAchievementsVisible(boolean visible) {
        achievementsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonClickListener(View.OnClickListener clickListener) {
        achievementButton.setOnClickListener(clickListener);
    }
}
