/*
 * Displays a single HTML text with clickable links. An article in the "article" extra is shown at
 * once; otherwise the int in "file" is sent to the API, and the answer's "article" node becomes a
 * Story that showArticle renders on the UI thread. A failed or timed-out request replaces the text
 * with the no-connection message. The screen has no login check when it is created, so it opens
 * for signed-out users too, and back picks the splash or the main screen to match.
 */
package com.fenveria.lovequiz;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.Story;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * Shows one text: a help article passed whole in the "article" extra, or a text the server keeps
 * under the id in the "file" extra (2305 terms, 2306 privacy), titled with the "title" extra.
 */
public class SimpleViewer extends BaseActivity {
    private TextView contentView;
    private ProgressBar loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_viewer);

        Toolbar toolbar = findViewById(R.id.simple_viewer_toolbar);
        if (getIntent().hasExtra("title")) {
            // The title goes on the toolbar before setSupportActionBar, so the action bar starts
            // with it; showArticle then leaves the title alone.
            toolbar.setTitle(getIntent().getStringExtra("title"));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        contentView = findViewById(R.id.simple_viewer_content);
        // Without this movement method, links in the HTML set by showArticle would show but not
        // react to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        loader = findViewById(R.id.simple_viewer_loader);

        Story article = getIntent().getParcelableExtra("article");
        if (article != null) {
            showArticle(article);
        } else if (getIntent().hasExtra("file")) {
            // When both extras are present, "article" wins; with neither, the view stays empty and
            // the loader is never shown.
            loadArticle(getIntent().getIntExtra("file", 0));
        }
    }

    /**
     * Fetches the text with help.helpArticle {article_id}; the answer holds it as "article".
     */
    private void loadArticle(int articleId) {
        loader.setVisibility(View.VISIBLE);

        ApiParams params = new ApiParams();
        params.addParam("article_id", articleId);

        ApiClient.getInstance().sendAsync(ApiEndpoint.HELP_GET_ARTICLE, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Parsing happens here in the callback and only the view changes are posted to the
                // UI thread; a missing "article" node hides the loader and leaves the text empty,
                // with no error shown.
                JsonNode node = response.getBody().get("article");
                final Story article = node != null ? new Story(node) : null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.setVisibility(View.GONE);
                        if (article != null) {
                            showArticle(article);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // An error and a timeout end the same way, in showFailure.
                showFailure();
            }

            @Override
            public void onTimeout(Exception e) {
                showFailure();
            }
        });
    }

    private void showFailure() {
        // Called from the API callbacks, so the views are only touched inside runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.setVisibility(View.GONE);
                contentView.setText(getResources().getString(R.string.common_app_no_connection));
            }
        });
    }

    /**
     * The article text is HTML. Without a "title" extra the headline becomes the title.
     */
    @SuppressWarnings("deprecation")
    private void showArticle(Story article) {
        if (!getIntent().hasExtra("title") && article.getHeadline() != null) {
            getSupportActionBar().setTitle(article.getHeadline());
        }

        if (article.getContent() != null) {
            // Html.fromHtml(String) is deprecated from API 24, which is why the method carries
            // @SuppressWarnings; the one-argument form is used on every version.
            contentView.setText(Html.fromHtml(article.getContent()));
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from a link this screen is the task's root, so back leads into the app: the main
        // screen when signed in, the landing page otherwise.
        if (ScreenRouter.isRootTask(this)) {
            if (ScreenRouter.isLoggedOut()) {
                ScreenRouter.restartToSplash(this);
            } else {
                ScreenRouter.restartToMain(this);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
