/*
 * Shows a profile's quiz overview: one header row with the number of answered questions and a
 * status text, followed by one row per category with icon, name and count. setSummary builds the
 * list in that order and passes it to the base adapter, and rows are matched to holders here by
 * item class. Tapping the header opens the quiz screen in plain mode, and tapping a category opens
 * it from the profile with that category's id stored in the passed state. The constructor's
 * context must be an Activity, since screens are started through it.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.viewholders.QaGameItemViewHolder;
import com.fenveria.lovequiz.viewholders.SelfQaHeaderViewHolder;

import java.util.ArrayList;
import java.util.Locale;

public class QaGameListAdapter extends BaseRecyclerAdapter implements BaseRecyclerAdapter.ItemCallback {

    private Context context;
    private Activity activity;

    public QaGameListAdapter(Context context) {
        super(context);
        this.context = context;
        this.activity = (Activity) this.context;
        // Both row classes are registered so inflateItemView and bindItemView can tell headers
        // from categories.
        registerItemType(ItemType.create(QuizData.Category.class));
        registerItemType(ItemType.create(QuestionCount.class));
        setItemCallback(this);
    }

    @Override
    public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // View types of neither class get no holder and return null.
        if(hasItemOfType(viewType, QuestionCount.class)) {
            return new SelfQaHeaderViewHolder(inflater.inflate(R.layout.qa_game_profile_self_header, parent, false));
        }

        if(hasItemOfType(viewType, QuizData.Category.class)) {
            return new QaGameItemViewHolder(inflater.inflate(R.layout.qagame_list_item, parent, false), this.context);
        }
        return null;
    }

    @Override
    public void bindItemView(BaseViewHolder viewHolder, int position, ItemType itemType) {
        // Each branch also checks the holder class, so a mismatched holder is skipped instead of
        // failing a cast.
        if(itemType != null) {
            if(itemType.matchesClass(QuestionCount.class)) {
                if(viewHolder instanceof SelfQaHeaderViewHolder) {
                    bindSelfHeader((SelfQaHeaderViewHolder)viewHolder, position);
                }
            }

            if(itemType.matchesClass(QuizData.Category.class)) {
                if(viewHolder instanceof QaGameItemViewHolder) {
                    bindQaItem((QaGameItemViewHolder) viewHolder, position);
                }
            }
        }
    }

    @Override
    public boolean areItemsTheSame(Object o1, Object o2) {
        // Two categories count as the same item when their ids match, and any two headers do.
        if(o1 instanceof QuizData.Category && o2 instanceof QuizData.Category) {
            return ((QuizData.Category) o1).getId() == ((QuizData.Category) o2).getId();
        }

        if(o1 instanceof QuestionCount && o2 instanceof QuestionCount) {
            return true;
        }

        return false;
    }

    @Override
    public boolean areContentsTheSame(Object o1, Object o2) {
        // Same-id categories are unchanged when their counts match; headers likewise compare only
        // the answered count, so a changed count redraws that row.
        if(o1 instanceof QuizData.Category && o2 instanceof QuizData.Category) {
            return ((QuizData.Category) o1).getCount() != ((QuizData.Category) o2).getCount() ? false : true;
        }

        if(o1 instanceof QuestionCount && o2 instanceof QuestionCount) {
            return ((QuestionCount) o1).getCount() != ((QuestionCount) o2).getCount() ? false : true;
        }

        return false;
    }

    @Override
    public void onChangesApplied(boolean i) {

    }

    private void bindSelfHeader(SelfQaHeaderViewHolder viewHolder, int position) {
        Object item = getItem(position);
        if (item != null && item instanceof QuestionCount) {
            QuestionCount questionCount = (QuestionCount) item;
            // A count of zero or less shows a fixed message instead of the formatted count.
            if (questionCount.getCount() > 0) {
                viewHolder.setQuestionCount(String.format(this.context.getResources().getString(R.string.profile_self_view_qa_question_count), questionCount.getCount()));
            } else {
                viewHolder.setQuestionCount("Du hast noch keine Fragen beantwortet.");
            }

            viewHolder.setStatus(statusText(questionCount.getCount()));

            viewHolder.setToQaGameClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plain mode without a category; the state travels to the quiz screen as the
                    // data extra.
                    QuizState state = new QuizState(QuizState.QuizScreen.PLAIN);

                    Intent intent = new Intent(QaGameListAdapter.this.context, QAGameActivity.class);
                    intent.putExtra("data", state);
                    QaGameListAdapter.this.activity.startActivity(intent);
                }
            });
        }
    }

    private void bindQaItem(QaGameItemViewHolder viewHolder, int position) {
        Object item = getItem(position);

        if (item != null && item instanceof QuizData.Category) {
            final QuizData.Category category = (QuizData.Category) item;
            viewHolder.setImageDrawable(getCategoryIcon(category.getId()));
            viewHolder.setTitle(String.format(Locale.getDefault(), "%s (%d)", category.getName(), category.getCount()));
            viewHolder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuizState state = new QuizState(QuizState.QuizScreen.FROM_MY_PROFILE);
                    // The category id is stored in the state before the screen starts.
                    state.setTotalCount(category.getId());
                    Intent intent = new Intent(QaGameListAdapter.this.context, QAGameActivity.class);
                    intent.putExtra("data", state);
                    QaGameListAdapter.this.activity.startActivity(intent);
                }
            });
            // Every bound category row is drawn in its selected state.
            viewHolder.setSelectedState(true);
        }
    }

    /**
     * Ids 1 to 9 each map to their own drawable; any other id returns null, which is passed on to
     * the holder.
     */
    private Drawable getCategoryIcon(int id) {
        switch (id) {
            case 1:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_sex);
            case 2:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_moral);
            case 3:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_love);
            case 4:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_lifestyle);
            case 5:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_culture);
            case 6:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_food);
            case 7:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_education);
            case 8:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_dating);
            case 9:
                return this.context.getResources().getDrawable(R.drawable.ic_qa_game_everyday_life);
        }

        return null;
    }

    /**
     * Picks one of five texts from a resource array, testing the ranges in order, so the shared
     * bound 1 goes to the first text. Worked: 0 or 1 gives texts[0], 2 to 20 texts[1], 21 to 100
     * texts[2], 101 to 500 texts[3], 501 and up texts[4]; negative counts match no range and
     * return null. The array must hold at least five entries.
     */
    private String statusText(int answeredQuestions) {
        String[] texts = this.context.getResources().getStringArray(R.array.profile_self_qa_status_text);

        if (inRange(answeredQuestions, 0, 1)) {
            return texts[0];
        }

        if (inRange(answeredQuestions, 1, 20)) {
            return texts[1];
        }

        if (inRange(answeredQuestions, 21, 100)) {
            return texts[2];
        }

        if (inRange(answeredQuestions, 101, 500)) {
            return texts[3];
        }

        if (inRange(answeredQuestions, 501, Integer.MAX_VALUE)) {
            return texts[4];
        }

        return null;
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean inRange(int value, int min, int max) {
        return min <= value && value <= max;
    }

    /**
     * Fill the Adapter with List Items
     * @param userSummary QuizData /w UserSummary
     */
    public void setSummary(QuizData userSummary) {
        // The header goes first, so it sits at position 0 with the categories after it in the
        // summary's order.
        ArrayList<Object> items = new ArrayList<>();

        QuizData.UserSummary summary = userSummary.getSummary();
        ArrayList<QuizData.Category> categories = summary.getCategories();

        items.add(new QuestionCount(summary.getUserQaCount()));
        items.addAll(categories);

        setItems(items);
    }

    /**
     * Wraps the answered-question count so the header has its own class for type matching and
     * diffing.
     */
    private class QuestionCount {
        private int count;
        private QuestionCount(int questions) {
            this.count = questions;
        }

        private int getCount() { return this.count; }
    }
}
