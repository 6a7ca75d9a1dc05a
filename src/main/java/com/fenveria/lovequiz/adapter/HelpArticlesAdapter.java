/*
 * Shows help articles (Story items) in a RecyclerView, always followed by a single contact row at
 * the end. setArticles fills one mixed list. getItemViewType maps each entry to type 1 (article)
 * or type 2 (contact), and onCreateViewHolder and onBindViewHolder switch on that same type.
 * Tapping an article opens SimpleViewer with the Story under "article". Tapping the contact row
 * opens an email-app chooser whose message is prefilled from LoveQuiz.getUserProfile().
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SimpleViewer;
import com.fenveria.lovequiz.model.Story;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.viewholders.SettingsHelpArticleViewHolder;
import com.fenveria.lovequiz.viewholders.SettingsHelpContactViewHolder;

import java.util.ArrayList;
import java.util.Locale;

public class HelpArticlesAdapter extends RecyclerView.Adapter {
    private Context context;
    private Activity activity;
    private ArrayList<Object> articles = new ArrayList<>();
    private LayoutInflater inflater;

    public HelpArticlesAdapter(Context context) {
        this.context = context;
        // The cast needs the context to be an Activity, otherwise it throws ClassCastException;
        // the Activity is used for runOnUiThread and startActivity.
        this.activity = (Activity) this.context;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * An empty marker type whose only job is to make getItemViewType return 2 for the trailing
     * contact row.
     */
    private class ContactItem {

    }

    /**
     * The list is rebuilt in place and the contact marker is always appended last. For example, 3
     * stories give 4 items with the contact row at index 3, and an empty list still gives the
     * single contact row.
     */
    public void setArticles(ArrayList<Story> articles) {
        this.articles.clear();
        this.articles.addAll(articles);
        this.articles.add(new ContactItem());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The change notification is posted to the UI thread, so this method can be called
                // from a background thread.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        Object o = articles.get(position);

        if (o instanceof Story) {
            return 1;
        } else if (o instanceof ContactItem) {
            return 2;
        }

        // Anything that is neither a Story nor the contact marker maps to 0, and
        // onCreateViewHolder rejects that type.
        return 0;
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 1:
                holder = new SettingsHelpArticleViewHolder(inflater.inflate(R.layout.settings_help_article_list_item, parent, false));
                break;
            case 2:
                holder = new SettingsHelpContactViewHolder(inflater.inflate(R.layout.settings_help_article_contact_item, parent, false));
                break;
            default:
                // Only types 1 and 2 are produced by getItemViewType for this list, so any other
                // type is treated as an error.
                throw new IllegalStateException();
        }

        return holder;
    }

    private void bindArticle(SettingsHelpArticleViewHolder viewHolder, int position) {
        // The item is read at the holder's current adapter position rather than at the position
        // that was passed in.
        final Story article = (Story) articles.get(viewHolder.getAdapterPosition());

        viewHolder.setTitle(article.getHeadline());

        viewHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SimpleViewer.class);
                // The whole Story goes into the extra, so it has to be Serializable or Parcelable
                // for this putExtra overload to compile.
                intent.putExtra("article", article);

                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);

        switch (type) {
            case 1:
                bindArticle((SettingsHelpArticleViewHolder) viewHolder, position);
                break;
            case 2:
                bindContact((SettingsHelpContactViewHolder) viewHolder, position);
                break;
        }
    }

    private void bindContact(SettingsHelpContactViewHolder viewHolder, int position) {
        viewHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserItem user = LoveQuiz.getUserProfile();
                // The body embeds the username as %s and the customer number as %d, so
                // getCustomerId must return an integral type. The default locale is used for the
                // number formatting.
                String emailText = String.format(Locale.getDefault(), "Hallo LOVEQuiz-Team,\n\n\n\nMeine Daten:\nBenutzername: %s\nKundennummer: %d\nApp Version: %s (Android)", user.getUserName(), user.getCustomerId(), "1.7.2");

                // ACTION_SENDTO with a mailto URI restricts the handlers to email apps, and the
                // subject and body travel as the standard EXTRA_SUBJECT and EXTRA_TEXT extras.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@support.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "LOVEQuiz Support Anfrage");
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

                activity.startActivity(Intent.createChooser(emailIntent, "W\u00e4hle einen E-Mail Client :"));
            }
        });
    }
}
