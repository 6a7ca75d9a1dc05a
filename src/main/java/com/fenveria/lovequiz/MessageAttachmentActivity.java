package com.fenveria.lovequiz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.model.MessageThread.ThreadMessage;
import com.fenveria.lovequiz.model.MessageThread.ThreadMessage.MessageAttachment;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.transition.Transitions;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.InputStream;

import okhttp3.Response;

/**
 * Full-screen view of an image sent in a chat. The ThreadMessage comes in the "data" extra; its
 * first attachment is loaded in the large size (the blurred one while the image is still to be
 * blurred). MessageAdapter may pass a shared-element transition under "values".
 */
public class MessageAttachmentActivity extends BaseActivity {
    private static final String TAG = MessageAttachmentActivity.class.getSimpleName();

    /**
     * Matches the 350 ms the sending side keeps its transition marked as started.
     */
    private static final int TRANSITION_DURATION = 350;

    private PhotoView imageView;
    private ProgressBar loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Transitions.ActivityTransition transition = Transitions.ActivityTransition.create(this);
        if (transition.hasValues()) {
            getWindow().setSharedElementEnterTransition(
                    AnimationPresets.createTransitionSet(TRANSITION_DURATION, transition, false));
            getWindow().setSharedElementReturnTransition(
                    AnimationPresets.createTransitionSet(TRANSITION_DURATION, transition, true));
        }

        setContentView(R.layout.activity_message_attachment);

        Toolbar toolbar = findViewById(R.id.message_attachment_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        imageView = findViewById(R.id.message_attachment_image);
        loader = findViewById(R.id.message_attachment_loader);

        ThreadMessage message = getIntent().getParcelableExtra("data");
        if (message != null && message.hasAttachments()) {
            MessageAttachment attachment = message.getAttachments().get(0);
            String url = MediaUrls.buildMessageMediaUrl(attachment.getPathId(),
                    attachment.shouldBlur() ? MediaUrls.ImageSize.BLURRED : MediaUrls.ImageSize.LARGE);
            if (url != null) {
                loadImage(url);
            }
        }
    }

    /**
     * Chat images are fetched with the auth token, as MessageAdapter does.
     */
    private void loadImage(String url) {
        loader.setVisibility(View.VISIBLE);

        ApiClient.getInstance().getWithHandler(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                Bitmap bitmap = null;
                try {
                    InputStream stream = response.body().byteStream();
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    response.close();
                }

                final Bitmap image = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.setVisibility(View.GONE);
                        if (image != null) {
                            imageView.setImageBitmap(image);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, e.getMessage(), e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back plays the shared-element return transition, if there is one.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
