/*
 * Builds a profile section made of a title and a horizontally scrolling list of images, which is a
 * nested RecyclerView with its own adapter. The constructor wires the inner list once with layout
 * animation, horizontal layout manager, adapter and spacing decoration, so binding the outer row
 * just calls setTitle, setImages and setCallback, which forward to the title view and the inner
 * adapter.
 */
package com.fenveria.lovequiz.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.GridSpacingItemDecoration;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.ProfileImageAdapter;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.model.UserProfile;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ProfileImagesViewHolder extends RecyclerView.ViewHolder {
    /**
     * Read only inside the constructor, while the caller still holds the passed-in context
     * strongly, so get() there returns it.
     */
    private SoftReference<Context> contextRef;
    private TextView headerTitle;
    private RecyclerView imageContainer;
    private GridSpacingItemDecoration decoration;
    private EnhancedLinearLayoutManager layoutManager;
    private ProfileImageAdapter adapter;

    public ProfileImagesViewHolder(View itemView, Context context) {
        super(itemView);
        contextRef = new SoftReference<>(context);
        LinearLayout rootContainer = itemView.findViewById(R.id.root);
        headerTitle = itemView.findViewById(R.id.profile_view_header_title);
        imageContainer = itemView.findViewById(R.id.image_container_recycler);
        decoration = new GridSpacingItemDecoration(contextRef.get(), 6);
        layoutManager = new EnhancedLinearLayoutManager(contextRef.get());
        // Horizontal orientation turns the inner list into a side-scrolling strip.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        adapter = new ProfileImageAdapter(contextRef.get());

        imageContainer.setLayoutAnimation(AnimationPresets.fadeSlideLeftLayoutAnimation());
        imageContainer.setLayoutManager(layoutManager);
        imageContainer.setAdapter(adapter);
        // The decoration is added once here; RecyclerView keeps a list of decorations, so adding
        // it on every bind would stack the spacing.
        imageContainer.addItemDecoration(decoration);
    }

    public void setTitle(String title) {
        this.headerTitle.setText(title);
    }

    public void setImages(ArrayList<UserProfile.ImagesSection.Image> images, boolean animate) {
        adapter.setItems(images, animate);
    }

    public void setCallback(ProfileImageAdapter.ProfileImageListener callback) {
        adapter.setListener(callback);
    }
}
