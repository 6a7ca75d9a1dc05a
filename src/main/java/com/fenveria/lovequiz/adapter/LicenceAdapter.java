/*
 * Shows AppLink entries sorted by title, each row with name and developer, and opens the entry's
 * link in an external viewer when tapped. setLicences replaces the whole list and posts a full
 * refresh through the Activity, so the constructor's context must be an Activity.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.AppLink;
import com.fenveria.lovequiz.viewholders.LicenceViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LicenceAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private Context context;

    /**
     * Inflater built once from the constructor's context and reused for every row.
     */
    private LayoutInflater inflater;

    private ArrayList<AppLink> licences = new ArrayList<>();

    public LicenceAdapter(Context context) {
        this.context = context;
        this.activity = (Activity) this.context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LicenceViewHolder(this.inflater.inflate(R.layout.licence_display_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.licences.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindLicence((LicenceViewHolder) holder, i);
    }

    /**
     * Sorts the given list in place and returns it. Titles compare ignoring case first, and only
     * ties fall back to case-sensitive order, so "apache" and "Apache" get a fixed order with
     * "Apache" first, since 'A' sorts before 'a'.
     */
    private ArrayList<AppLink> sortByName(ArrayList<AppLink> links) {
        Collections.sort(links, new Comparator<AppLink>() {
            @Override
            public int compare(AppLink first, AppLink second) {
                int result = String.CASE_INSENSITIVE_ORDER.compare(first.getTitle(), second.getTitle());
                if(result == 0) {
                    result = first.getTitle().compareTo(second.getTitle());
                }
                return result;
            }
        });
        return links;
    }

    public void setLicences(ArrayList<AppLink> licences) {
        // The old entries are discarded; the caller's list is sorted in place before its elements
        // are copied in.
        this.licences.clear();
        this.licences.addAll(sortByName(licences));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    private void bindLicence(LicenceViewHolder viewHolder, int position) {
        // Uses the holder's current adapter position, not the position parameter.
        int index = viewHolder.getAdapterPosition();

        final AppLink link = this.licences.get(index);
        viewHolder.setName(link.getTitle());
        viewHolder.setDeveloper(link.getDeveloper());
        viewHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsing the link or starting the view intent can throw, for example when no app
                // handles the link; any exception shows a toast instead of crashing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getLink()));
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(context, "Link konnte nicht geöffnet werden...", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
