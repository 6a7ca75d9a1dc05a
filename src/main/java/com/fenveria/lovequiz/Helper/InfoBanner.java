package com.fenveria.lovequiz.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.User;

import java.util.Locale;

/**
 * Premium teaser shown above a list that non-paying users only see a preview of: a title, a
 * description, the first avatars and how many more there are. Tapping it opens the premium
 * teaser. Its views come from layout/info_banner, which the host layout includes; they are found
 * under the root given here. show, hide and setPreview may be called from any thread.
 */
public class InfoBanner implements View.OnClickListener {

    private static final int PREVIEW_COUNT = 5;
    private static final int AVATAR_SIZE_DP = 40;
    private static final int AVATAR_MARGIN_DP = 4;

    private Context context;
    private Activity activity;
    private View container;
    private TextView title;
    private TextView description;
    private LinearLayout preview;
    private TextView total;

    /**
     * The context must be an Activity, or the cast throws.
     */
    public InfoBanner(Context context, View root) {
        this.context = context;
        this.activity = (Activity) context;
        this.container = root.findViewById(R.id.info_banner_container);
        this.title = root.findViewById(R.id.info_banner_title);
        this.description = root.findViewById(R.id.info_banner_description);
        this.preview = root.findViewById(R.id.info_banner_preview);
        this.total = root.findViewById(R.id.info_banner_total);
        this.container.setOnClickListener(this);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    /**
     * Shows the adapter's first avatars and, when the total is larger, the number of the others
     * as "+n".
     */
    public void setPreview(final ArrayAdapter<User> adapter, final int totalCount) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float density = context.getResources().getDisplayMetrics().density;
                int size = Math.round(AVATAR_SIZE_DP * density);
                int margin = Math.round(AVATAR_MARGIN_DP * density);

                preview.removeAllViews();
                int shown = Math.min(PREVIEW_COUNT, adapter.getCount());
                for (int i = 0; i < shown; i++) {
                    View avatar = adapter.getView(i, null, preview);
                    // The item's image has a fixed size of its own; here it takes the avatar's box.
                    avatar.findViewById(R.id.visitor_list_item_image).setLayoutParams(new FrameLayout.LayoutParams(size, size));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    params.setMargins(0, 0, margin, 0);
                    preview.addView(avatar, params);
                }

                if (totalCount > shown) {
                    total.setText(String.format(Locale.getDefault(), "+%d", totalCount - shown));
                    total.setVisibility(View.VISIBLE);
                } else {
                    total.setVisibility(View.GONE);
                }
            }
        });
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void setVisibility(final int visibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(visibility);
            }
        });
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(context, PremiumTeaserActivity.class));
    }
}
