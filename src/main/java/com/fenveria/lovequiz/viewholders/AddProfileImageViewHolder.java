/*
 * Holds a row with a single add-image view, looked up once in the constructor, and lets the caller
 * attach a click listener to it.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class AddProfileImageViewHolder extends RecyclerView.ViewHolder {

    private ImageView addImage;

    public AddProfileImageViewHolder(View itemView) {
        super(itemView);

        addImage = itemView.findViewById(R.id.profile_view_row_profile_image_add);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        addImage.setOnClickListener(clickListener);
    }
}
