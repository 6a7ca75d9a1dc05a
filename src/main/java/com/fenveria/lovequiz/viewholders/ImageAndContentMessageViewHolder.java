/*
 * Wraps a message row with two image views, a progress bar and a download icon, all found once in
 * the constructor. A binder sets bitmaps or drawables on either image, shows or hides the download
 * icon, attaches clicks to the content image and sizes it through resizeContentImage; no state is
 * kept besides the view references.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class ImageAndContentMessageViewHolder extends RecyclerView.ViewHolder {
    private ImageView image;
    private ImageView contentImage;
    private ProgressBar loader;
    private ImageView downloadIcon;

    public ImageAndContentMessageViewHolder(View itemView) {
        super(itemView);
        this.image = itemView.findViewById(R.id.message_item_image);
        this.contentImage = itemView.findViewById(R.id.message_item_content_image);

        LinearLayout imageContainer =  itemView.findViewById(R.id.message_item_image_container);
        this.loader = itemView.findViewById(R.id.messages_item_image_loader);
        this.downloadIcon =  itemView.findViewById(R.id.messages_item_image_download);
    }

    public ProgressBar getLoader() {
        return loader;
    }

    public ImageView getContentImage() {
        return contentImage;
    }

    public void setContentImageBitmap(Bitmap image) {
        this.contentImage.setImageBitmap(image);
    }

    public void setImageDrawable(Drawable drawable) {
        this.image.setImageDrawable(drawable);
    }

    public void setImageBitmap(Bitmap newImage) {
        this.image.setImageBitmap(newImage);
    }
    public void setDownloadVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon takes no room in the row.
        this.downloadIcon.setVisibility(visible ? View.VISIBLE:View.GONE);
    }

    public void setContentClickListener(View.OnClickListener onClickListener) {
        this.contentImage.setOnClickListener(onClickListener);
    }

    // Fits the content image into maxSize while keeping the width/height ratio
    public void resizeContentImage(Point maxSize, double originalRatio) {
        int newHeight = maxSize.y;
        int newWidth = maxSize.x;
        // The full box height times the width-over-height ratio is the width needed; the width
        // becomes the limit only when that value exceeds the box width.
        int ratioWidth = (int) Math.round(newHeight * originalRatio);

        if (ratioWidth > maxSize.x) {
            // Example: box 300x400 with ratio 1.0 gives ratioWidth 400, more than 300, so the
            // height becomes round(300/1.0)=300 for a 300x300 view.
            newHeight = (int) Math.round(newWidth / originalRatio);
        } else {
            newWidth = ratioWidth;
        }

        ViewGroup.LayoutParams layoutParams = this.contentImage.getLayoutParams();
        layoutParams.height = newHeight;
        layoutParams.width = newWidth;
        // Setting the mutated params again makes the view lay itself out at the new size.
        this.contentImage.setLayoutParams(layoutParams);
    }
}
