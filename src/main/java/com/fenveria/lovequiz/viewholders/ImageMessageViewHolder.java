/*
 * Wraps a message row whose single image is also the click target, with a progress bar and a
 * download icon, all looked up once in the constructor. A binder sets the bitmap, shows or hides
 * the download icon, attaches a click handler to the image and calls resizeImage to fit the image
 * view into a box.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class ImageMessageViewHolder extends RecyclerView.ViewHolder {
    private ImageView image;
    private ProgressBar loader;
    private ImageView downloadIcon;

    public ImageMessageViewHolder(View itemView) {
        super(itemView);
        this.image = itemView.findViewById(R.id.message_item_image);

        LinearLayout imageContainer =  itemView.findViewById(R.id.message_item_image_container);
        this.loader = itemView.findViewById(R.id.messages_item_image_loader);
        this.downloadIcon =  itemView.findViewById(R.id.messages_item_image_download);
    }

    public ProgressBar getLoader() {
        return loader;
    }

    public ImageView getImage() {
        return image;
    }

    public void setImageBitmap(Bitmap image) {
        this.image.setImageBitmap(image);
    }

    public void setDownloadVisible(boolean visible) {
        // GONE removes the icon from layout, so the row does not reserve its space.
        this.downloadIcon.setVisibility(visible ? View.VISIBLE:View.GONE);
    }

    public void setImageClickListener(View.OnClickListener onClickListener) {
        this.image.setOnClickListener(onClickListener);
    }

    // Fits the image into maxSize while keeping the width/height ratio
    public void resizeImage(Point maxSize, double originalRatio) {
        int newHeight = maxSize.y;
        int newWidth = maxSize.x;
        // Example: box 200x200 with ratio 0.75 gives ratioWidth 150, which fits, so the view is
        // 150x200; ratio 1.5 gives 300, too wide, so the height becomes round(200/1.5)=133 for
        // 200x133.
        int ratioWidth = (int) Math.round(newHeight * originalRatio);

        if (ratioWidth > maxSize.x) {
            newHeight = (int) Math.round(newWidth / originalRatio);
        } else {
            newWidth = ratioWidth;
        }

        ViewGroup.LayoutParams layoutParams = this.image.getLayoutParams();
        layoutParams.height = newHeight;
        layoutParams.width = newWidth;
        this.image.setLayoutParams(layoutParams);
    }
}
