/*
 * Lists a quiz summary header followed by one row per quiz category for a given user. setData
 * builds the list, getItemViewType maps the header to 1 and categories to 2, and the create and
 * bind methods switch on those types. Tapping a category starts QAGameActivity for result with a
 * QuizState built from the shared User and the category. setScore updates that same User, so later
 * taps carry the new match percentage.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizData.Category;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.viewholders.QaGameHeaderViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameListViewHolder;

import java.util.ArrayList;
import java.util.Locale;

public class QaGameAdapter extends RecyclerView.Adapter {
    private Context context;
    private Activity activity;
    private ArrayList<Object> items = new ArrayList<>();
    private LayoutInflater inflater;
    private User user;

    public QaGameAdapter(Context context, User user) {
        this.context = context;
        this.activity = (Activity) context;
        this.inflater = LayoutInflater.from(this.context);
        this.user = user;
    }

    /**
     * Category ids 1 to 9 each map to their own icon; any other id returns null and the row gets
     * no icon.
     */
    private Drawable getCategoryIcon(int id) {
        switch (id) {
            case 1:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_sex);
            case 2:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_moral);
            case 3:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_love);
            case 4:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_lifestyle);
            case 5:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_culture);
            case 6:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_food);
            case 7:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_education);
            case 8:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_dating);
            case 9:
                return context.getResources().getDrawable(R.drawable.ic_qa_game_everyday_life);
        }

        return null;
    }

    /**
     * Wraps the summary so that getItemViewType can tell the header apart from Category rows.
     */
    public class ProfileQaHeaderItem {
        private QuizData.UserSummary summary;

        public ProfileQaHeaderItem(QuizData.UserSummary summary) {
            this.summary = summary;
        }

        public QuizData.UserSummary getSummary() {
            return summary;
        }
    }

    /**
     * The new list is built on the caller's thread, then swapped in together with the change
     * notification on the UI thread. The header stays first even when there are no categories, so the minimum
     * count is 1.
     */
    public void setData(QuizData data) {
        QuizData.UserSummary summary = data.getSummary();
        ArrayList<Category> categories = summary.getCategories();

        final ArrayList<Object> newItems = new ArrayList<>();
        newItems.add(new ProfileQaHeaderItem(summary));

        if (categories.size() > 0) {
            newItems.addAll(categories);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is replaced by reference on the UI thread, so getItemCount and binding
                // never see a half-built list.
                items = newItems;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);

        if (o instanceof ProfileQaHeaderItem) {
            return 1;
        } else if (o instanceof Category) {
            return 2;
        }

        // Anything that is neither a header nor a Category maps to 0, which onCreateViewHolder
        // turns into an empty view.
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 1:
                holder = new QaGameHeaderViewHolder(inflater.inflate(R.layout.qa_game_profile_header, parent, false));
                break;
            case 2:
                holder = new QaGameListViewHolder(inflater.inflate(R.layout.qagame_list_item, parent, false), context);
                break;
            default:
                // Unknown types get a blank View instead of an exception, and onBindViewHolder
                // leaves it unbound.
                holder = new EmptyViewHolder(new View(context));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The type is looked up at the holder's adapter position, the same index that bindHeader
        // and bindQaItem read from.
        int type = getItemViewType(viewHolder.getAdapterPosition());

        switch (type) {
            case 1:
                bindHeader((QaGameHeaderViewHolder) viewHolder, position);
                break;
            case 2:
                bindQaItem((QaGameListViewHolder) viewHolder, position);
                break;
        }
    }

    public void setScore(double score) {
        // This writes into the User shared with the click handlers, which read getMatchPercentage
        // only when a row is tapped.
        this.user.setMatchPercentage(score);
    }

    /**
     * The header text is two formatted strings joined together. The first uses the username plus
     * the answer count, or only the username when the count is 0. The second uses the mutual
     * count, or a fixed text when that count is 0.
     */
    private void bindHeader(QaGameHeaderViewHolder viewHolder, int position) {
        ProfileQaHeaderItem headerItem = (ProfileQaHeaderItem) items.get(viewHolder.getAdapterPosition());
        QuizData.UserSummary summary = headerItem.getSummary();

        StringBuilder headerText = new StringBuilder();

        if (summary.getUserQaCount() > 0) {
            String userAnswerText = context.getResources().getString(R.string.profile_others_qa_game_user_answered_header_text);
            headerText.append(String.format(Locale.getDefault(), userAnswerText, summary.getUsername(), summary.getUserQaCount()));
        } else {
            String userAnswerText = context.getResources().getString(R.string.profile_others_qa_game_user_answered_header_no_questions_text);
            headerText.append(String.format(Locale.getDefault(), userAnswerText, summary.getUsername()));
        }

        if (summary.getMutualCount() > 0) {
            String mutualAnswerText = context.getResources().getString(R.string.profile_others_qa_game_mutual_answered_header_text);
            headerText.append(String.format(Locale.getDefault(), mutualAnswerText, summary.getMutualCount()));
        } else {
            headerText.append(context.getResources().getString(R.string.profile_others_qa_game_mutual_answered_header_no_questions_text));
        }

        viewHolder.setTitle(headerText.toString());
    }

    private void bindQaItem(QaGameListViewHolder holder, int position) {
        final Category category = (Category) items.get(holder.getAdapterPosition()
);

        holder.setImageDrawable(getCategoryIcon(category.getId()));
        // The title is formatted as name plus count in parentheses. For example, name "Food" with
        // count 12 gives "Food (12)".
        holder.setTitle(String.format(Locale.getDefault(), "%s (%d)", category.getName(), category.getCount()));

        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user's id is passed to setCurrentIndex and the category id to setTotalCount,
                // and the score is read at click time.
                QuizState quiz = new QuizState(QuizState.QuizScreen.ANSWER_OVERVIEW);
                quiz.setCurrentIndex(user.getId());
                quiz.setTotalCount(category.getId());
                quiz.setScore(user.getMatchPercentage());
                quiz.setTitle(category.getName());

                Intent intent = new Intent(context, QAGameActivity.class);
                intent.putExtra("data", quiz);

                // Request code 512 identifies this launch when the result comes back to the
                // activity's onActivityResult.
                activity.startActivityForResult(intent, 512);
            }
        });
    }
}
