/*
 * Turns a list of profile questions into a flat list of RecyclerView rows and binds an editor to
 * each row, writing the user's edits straight back into the Question objects. updateItemsWithDiff
 * flattens each question into a headline row plus editor rows. The wrapper class of each row picks
 * its view holder in inflateItemView and its bind method in bindItemView. For select and
 * autocomplete questions, the order and rank set while flattening mark the adapter positions of
 * that question's rows, so a single-choice click can uncheck its siblings. Autocomplete and
 * favorite-media rows hand off to other activities, and removed profile items are collected for
 * the caller in removedItems.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.ProfileEditAutoCompleteActivity;
import com.fenveria.lovequiz.ProfileSelfEditInterestsActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.model.Question;
import com.fenveria.lovequiz.viewholders.MultilineTextEditViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileEditSimpleCheckViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileEditSimpleItemViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileEditSimpleTextViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileSelfEditAutoCompleteViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileSelfEditFavoriteMediaViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileSelfEditRangeViewHolder;
import com.fenveria.lovequiz.viewholders.SimpleTextEditViewHolder;

import java.util.ArrayList;
import java.util.Locale;

/**
 *
 *  Adapter for all cell editor modes of the profile self edit
 *
 */
public class CellEditAdapter extends BaseRecyclerAdapter {
    /**
     * Kept to read the string resource used for the favorite-media button label.
     */
    private Context context;
    /**
     * The same context cast to Activity, used to start the editor activities for a result; the
     * constructor throws ClassCastException unless the adapter is created with an Activity.
     */
    private Activity activity;
    /**
     * Keys added through addExtraKey; getKeys appends them after the keys of the question rows,
     * without removing duplicates.
     */
    private ArrayList<String> extraKeys = new ArrayList<>();
    /**
     * Profile items the user removed, each already marked with the REMOVE action;
     * updateItemsWithDiff only clears the rows, so this list keeps growing across removals and
     * reloads.
     */
    private ArrayList<Object> removedItems = new ArrayList<>();

    /**
     * Registers one item type per row class that flattenItems can produce; the same eight classes
     * are tested, in the same order, in inflateItemView and bindItemView.
     */
    public CellEditAdapter(Context context) {
        super(context);
        this.context = context;
        activity = (Activity)context;
        registerItemType(ItemType.create(Question.class));
        registerItemType(ItemType.create(Question.QuestionOption.class));
        registerItemType(ItemType.create(Question.SoftQuestionBox.class));
        registerItemType(ItemType.create(Question.SoftQuestionOwner.class));
        registerItemType(ItemType.create(Question.SoftQuestionLink.class));
        registerItemType(ItemType.create(Question.SoftQuestionHolder.class));
        registerItemType(ItemType.create(Question.SoftQuestionRef.class));
        registerItemType(ItemType.create(Question.ProfileItem.class));
    }

    /**
     * Binds the row that follows an autocomplete question's items: tapping it opens
     * ProfileEditAutoCompleteActivity with the question as the "cell" extra. The item is looked up
     * by the holder's current adapter position, so a row that is not a SoftQuestionOwner, or has a
     * null question, gets no new listener.
     */
    private void bindAutoCompleteHolder(final RecyclerView.ViewHolder itemView) {
        if (itemView instanceof ProfileSelfEditAutoCompleteViewHolder) {
            ProfileSelfEditAutoCompleteViewHolder simpleHolder = (ProfileSelfEditAutoCompleteViewHolder) itemView;
            Object item = getItem(itemView.getAdapterPosition());
            if (item != null) {
                if (item instanceof Question.SoftQuestionOwner) {
                    Question.SoftQuestionOwner owner = (Question.SoftQuestionOwner)item;
                    final Question question = owner.getQuestion();
                    if (question != null) {
                        simpleHolder.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ProfileEditAutoCompleteActivity.class);
                                intent.putExtra("cell", question);
                                // The result is delivered to the hosting activity's
                                // onActivityResult with request code 1937.
                                activity.startActivityForResult(intent, 1937);
                            }
                        });
                    }
                }
            }
        }

    }


    /**
     * Binds a favorite-media question: the button label is the format string from resources filled
     * in with the question name, and a tap opens ProfileSelfEditInterestsActivity for that
     * question.
     */
    private void bindFavoriteMediaHolder(final RecyclerView.ViewHolder itemView) {
        if (itemView instanceof ProfileSelfEditFavoriteMediaViewHolder) {
            ProfileSelfEditFavoriteMediaViewHolder simpleHolder = (ProfileSelfEditFavoriteMediaViewHolder) itemView;
            Object item = getItem(itemView.getAdapterPosition());
            if (item != null) {
                if (item instanceof Question.SoftQuestionRef) {
                    Question.SoftQuestionRef ref = (Question.SoftQuestionRef)item;
                    final Question question = ref.getQuestion();
                    if (question != null) {
                        simpleHolder.setButtonText(String.format(Locale.getDefault(),
                                                    context.getResources().getString(R.string.profile_self_edit_screen_favorite_media_button), question.getName()));
                        simpleHolder.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The question name goes in as the screen title and its key as the
                                // "type" extra; the result returns to the hosting activity under
                                // request code 1889.
                                Intent intent = new Intent(activity, ProfileSelfEditInterestsActivity.class);
                                intent.putExtra("title", question.getName());
                                intent.putExtra("type", question.getKey());
                                activity.startActivityForResult(intent, 1889);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Binds the range editor of a RANGE question, with limits and unit taken from the question
     * settings; when the question or its settings are null the holder is left unchanged. Each move
     * of the control writes its value into the question at once, so no separate save step is
     * needed inside the adapter.
     */
    private void bindRangeHolder(final RecyclerView.ViewHolder itemView) {
        if (itemView instanceof ProfileSelfEditRangeViewHolder) {
            final ProfileSelfEditRangeViewHolder simpleHolder = (ProfileSelfEditRangeViewHolder) itemView;
            Object item = getItem(itemView.getAdapterPosition());
            if (item != null) {
                if (item instanceof Question.SoftQuestionBox) {
                    Question.SoftQuestionBox box = (Question.SoftQuestionBox)item;
                    final Question question = box.getQuestion();
                    if (question != null) {
                        final Question.QuestionSettings settings = question.getSettings();
                        if (settings != null) {
                            simpleHolder.setRange(settings.getRangeMin(),settings.getRangeMax(),settings.getUnit());
                            simpleHolder.setRangeChangeListener(new ProfileSelfEditRangeViewHolder.RangeChangeListener() {
                                @Override
                                public void onValueChanged(int value) {
                                    question.setChosenValue(value);
                                }
                            });
                            // The clear action stores 0 in the question first and then moves the
                            // control to 0; if setValue reports through the range listener, that
                            // listener writes the same 0 again.
                            simpleHolder.setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    question.setChosenValue(0);
                                    simpleHolder.setValue(0);
                                }
                            });
                            // The value is set after the listener is attached. If setValue
                            // reports back through it, the question just receives its current
                            // value again.
                            simpleHolder.setValue(question.getCurrentValue());
                        }
                    }

                }
            }
        }
    }

    /**
     * Headline rows show only the question name and get no listener.
     */
    private void bindHeadlineHolder(final RecyclerView.ViewHolder itemView) {
        if (itemView instanceof ProfileEditSimpleTextViewHolder) {
            ProfileEditSimpleTextViewHolder simpleHolder = (ProfileEditSimpleTextViewHolder) itemView;
            Object item = getItem(itemView.getAdapterPosition());
            if (item != null) {
                if (item instanceof Question) {
                    Question cell = (Question) item;
                    simpleHolder.setText(cell.getName());
                }
            }
        }

    }

    /**
     * Binds one option of a SELECT or MULTI_SELECT question. updateSimpleItemState first sets the
     * check mark from the question's current value; the click listener then updates both the check
     * mark and the question's chosen value. For any other question type the click does nothing.
     */
    private void bindSimpleItemHolder(final RecyclerView.ViewHolder itemView) {
        if (itemView instanceof ProfileEditSimpleCheckViewHolder) {
            final ProfileEditSimpleCheckViewHolder simpleHolder = (ProfileEditSimpleCheckViewHolder) itemView;
            Object item = getItem(itemView.getAdapterPosition());
            if (item != null) {
                if (item instanceof Question.QuestionOption) {
                    final Question.QuestionOption option = (Question.QuestionOption) item;
                    simpleHolder.setText(option.getText());
                    final Question question = option.getQuestion();
                    if (question != null) {
                        updateSimpleItemState(question, option, simpleHolder);
                        simpleHolder.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch(question.getType()) {
                                    case SELECT:
                                        // Single choice: every check holder between the question's
                                        // order and rank, the positions its options got in
                                        // flattenItems, is unchecked first, then this one is
                                        // checked. Example: a headline at 0 and three options at 1
                                        // to 3 give order 1 and rank 4.
                                        setCheckedInRange(question.getOrder(), question.getRank(), false);
                                        simpleHolder.setChecked(true);
                                        question.setChosenValue(option.getValue());

                                        break;
                                    case MULTI_SELECT:
                                        // The selected flag is what the sum below reads, so it has
                                        // to be flipped before summing.
                                        boolean checked = !option.isSelected();
                                        option.setSelected(checked);
                                        simpleHolder.setChecked(checked);

                                        // the chosen value is the sum of all selected option values
                                        ArrayList<Question.QuestionOption> options = question.getPossibleValues();
                                        // Example: options worth 1, 2 and 4, with the first and
                                        // last selected, give a sum of 5. updateSimpleItemState
                                        // later decodes this with a bitwise AND, which gives back
                                        // the same options when every option value is a distinct
                                        // power of two.
                                        int sum = 0;
                                        for (int i = 0; i < options.size(); i++) {
                                             Question.QuestionOption idx = options.get(i);
                                             if (idx != null && idx.isSelected()) {
                                                 sum += idx.getValue();
                                             }
                                        }
                                        question.setChosenValue(sum);
                                        break;
                                }
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Binds a single-line text question. A max length in the settings turns on the counter, and
     * the stored text is put into the field only when hasNoValue() returns true. Each edit is
     * written straight into the question.
     */
    private void bindTextHolder(final RecyclerView.ViewHolder itemView) {
        if (itemView instanceof SimpleTextEditViewHolder) {
            final SimpleTextEditViewHolder simpleHolder = (SimpleTextEditViewHolder) itemView;
            Object item = getItem(itemView.getAdapterPosition());
            if (item != null) {
                if (item instanceof Question.SoftQuestionLink) {
                    Question.SoftQuestionLink link = (Question.SoftQuestionLink)item;
                    final Question question = link.getQuestion();
                    if (question != null) {
                        Question.QuestionSettings settings = question.getSettings();
                        if (settings != null) {
                            simpleHolder.setCounterEnabled(settings.hasMaxLength());
                            simpleHolder.setMaxLength(settings.getMaxLength());
                        }
                        if (question.hasNoValue()) {
                            simpleHolder.setText(question.getTextValue());
                        }
                        simpleHolder.setTextChangeListener(new SimpleTextEditViewHolder.OnTextChangeListener() {
                            @Override
                            public void onTextChange(String s, int count) {
                                // An emptied field is stored as null, so the question holds either
                                // null or non-empty text.
                                if ("".equals(s)) {
                                    question.setTextValue(null);
                                } else {
                                    question.setTextValue(s);
                                }
                            }
                        });
                    }
                }
            }
        }

    }
    /**
     * Does the same binding as bindTextHolder for multi-line text questions, using the
     * SoftQuestionHolder row and the multi-line holder; an empty field is likewise stored as null.
     */
    private void bindTextMultilineHolder(final RecyclerView.ViewHolder itemView) {

        if (itemView instanceof MultilineTextEditViewHolder) {
            final MultilineTextEditViewHolder multiHolder = (MultilineTextEditViewHolder) itemView;
            Object item = getItem(itemView.getAdapterPosition());
            if (item != null) {
                if (item instanceof Question.SoftQuestionHolder) {
                    Question.SoftQuestionHolder holder = (Question.SoftQuestionHolder)item;
                    final Question question = holder.getQuestion();
                    if (question != null) {
                        Question.QuestionSettings settings = question.getSettings();
                        if (settings != null) {
                            multiHolder.setCounterEnabled(settings.hasMaxLength());
                            multiHolder.setMaxLength(settings.getMaxLength());
                        }
                        if (question.hasNoValue()) {
                            multiHolder.setText(question.getTextValue());
                        }
                        multiHolder.setTextChangeListener(new MultilineTextEditViewHolder.OnTextChangeListener() {
                            @Override
                            public void onTextChange(String s, int count) {
                                if ("".equals(s)) {
                                    question.setTextValue(null);
                                } else {
                                    question.setTextValue(s);
                                }
                            }
                        });
                    }
                }
            }
        }


    }

    /**
     * Replaces all rows: the current rows are cleared and the questions are flattened again, so
     * order and rank are recomputed against the new list. removedItems is not touched.
     */
    public void updateItemsWithDiff(ArrayList<Question> items) {
        clearItems();
        addItemsFiltered(flattenItems(items), false);

    }

    /**
     * Collects the key of every Question row, one headline per flattened question, in list order
     * and skipping nulls, then appends the extra keys.
     */
    public ArrayList<String> getKeys() {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<Question> questions = getItemsOfClass(Question.class);
        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            if (q != null) {
                result.add(q.getKey());
            }
        }
        result.addAll(extraKeys);
        return result;
    }

    public ArrayList<Question> getQuestions() {
        return getItemsOfClass(Question.class);
    }

    /**
     * Returns the live list rather than a copy, so callers see later removals and can clear it
     * themselves.
     */
    public ArrayList<Object> getRemovedItems() {
        return this.removedItems;
    }

    /**
     * Binds an existing autocomplete profile item that has a remove button. A tap marks the item
     * REMOVE, records it in removedItems and removes the row.
     */
    private void bindSimpleArrayItemHolder(final RecyclerView.ViewHolder itemView) {
        if (itemView instanceof ProfileEditSimpleItemViewHolder) {
            final ProfileEditSimpleItemViewHolder simpleHolder = (ProfileEditSimpleItemViewHolder) itemView;
            Object item = getItem(itemView.getAdapterPosition());
            if (item != null) {
                if (item instanceof Question.ProfileItem) {
                    Question.ProfileItem option = (Question.ProfileItem) item;
                    if (option.getQuestion() != null) {
                        simpleHolder.setText(option.getName());
                        simpleHolder.setRemoveClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The item is fetched again at click time from the holder's
                                // current position, because removals made since binding shift
                                // positions.
                                Object item = getItem(simpleHolder.getAdapterPosition());
                                if (item instanceof Question.ProfileItem) {
                                    Question.ProfileItem profileItem = (Question.ProfileItem) item;
                                    profileItem.setAction(Question.ProfileItem.ItemAction.REMOVE);
                                    removedItems.add(item);
                                    removeItem(simpleHolder.getAdapterPosition());

                                }
                            }

                        });
                    }
                }
            }
        }

    }

    /**
     * Adds a key that getKeys reports after the question keys; the same key can be added more than
     * once.
     */
    public void addExtraKey(String key) {
        extraKeys.add(key);
    }

    /**
     * Builds the view holder for a type id by testing the eight row classes in turn, each with its
     * own layout; a type id matching none of them returns null.
     */
    @Override
    public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int typeId) {
        if (hasItemOfType(typeId, Question.class)) {
            return new ProfileEditSimpleTextViewHolder(inflater.inflate(R.layout.profile_self_edit_cell_simple_headline, parent, false));
        }
        if (hasItemOfType(typeId, Question.QuestionOption.class)) {
            return new ProfileEditSimpleCheckViewHolder(inflater.inflate(R.layout.profile_self_edit_cell_simple_item, parent, false));
        }
        if (hasItemOfType(typeId, Question.SoftQuestionBox.class)) {
            return new ProfileSelfEditRangeViewHolder(inflater.inflate(R.layout.profile_self_edit_cell_range, parent, false));
        }
        if (hasItemOfType(typeId, Question.SoftQuestionOwner.class)) {
            return new ProfileSelfEditAutoCompleteViewHolder(inflater.inflate(R.layout.profile_self_edit_cell_auto_complete, parent, false));
        }
        if (hasItemOfType(typeId, Question.SoftQuestionLink.class)) {
            return new SimpleTextEditViewHolder(inflater.inflate(R.layout.profile_self_edit_cell_text, parent, false));
        }
        if (hasItemOfType(typeId, Question.SoftQuestionHolder.class)) {
            return new MultilineTextEditViewHolder(inflater.inflate(R.layout.profile_self_edit_cell_text_multi_line, parent, false));
        }
        if (hasItemOfType(typeId, Question.SoftQuestionRef.class)) {
            return new ProfileSelfEditFavoriteMediaViewHolder(inflater.inflate(R.layout.profile_self_edit_cell_favorite_media, parent, false));
        }
        if (hasItemOfType(typeId, Question.ProfileItem.class)) {
            return new ProfileEditSimpleItemViewHolder(inflater.inflate(R.layout.profile_self_edit_cell_simple_array_item, parent, false));
        }
        return null;
    }

    // Flattens each question into its headline row followed by its editor rows;
    // order and rank mark the range of option rows that belong to the question.
    private ArrayList<Object> flattenItems(ArrayList<Question> input) {
        // Empty input yields an empty list. Null questions are skipped, and a question whose type
        // has no case here adds no rows at all, not even its headline.
        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            Question question = input.get(i);
            if (question != null) {
                switch(question.getType()) {
                    case SELECT:
                    case MULTI_SELECT:
                        result.add(question);
                        ArrayList<Question.QuestionOption> options = question.getPossibleValues();
                        // order is the position of the first option row, right after the headline;
                        // rank, set after the loop, is the position just past the last option.
                        // Null options are skipped and take no position.
                        question.setOrder(result.size());
                        for (int k = 0; k < options.size(); k++) {
                            Question.QuestionOption one = options.get(k);
                            if (one != null) {
                                result.add(one);
                            }
                        }
                        question.setRank(result.size());
                        break;
                    case RANGE:
                        result.add(question);
                        result.add(new Question.SoftQuestionBox(question));
                        break;
                    case AUTOCOMPLETE:
                        result.add(question);
                        // For autocomplete questions, order and rank frame the existing profile
                        // items, and the SoftQuestionOwner row is added after rank, outside that
                        // range. Example: a headline at 5 and two items give order 6 and rank 8,
                        // with the owner row at 8.
                        question.setOrder(result.size());
                        ArrayList<Question.ProfileItem> items = question.getAutocompleteItems();
                        if (question.hasAutocompleteItems()) {
                            for (int k = 0; k < items.size(); k++) {
                                Question.ProfileItem one = items.get(k);
                                if (one != null) {
                                    result.add(one);
                                }
                            }
                        }
                        question.setRank(result.size());
                        result.add(new Question.SoftQuestionOwner(question));
                        break;
                    case TEXT:
                        result.add(question);
                        result.add(new Question.SoftQuestionLink(question));
                        break;
                    case TEXT_MULTILINE:
                        result.add(question);
                        result.add(new Question.SoftQuestionHolder(question));
                        break;
                    case FAVORITE_MEDIA:
                        result.add(question);
                        result.add(new Question.SoftQuestionRef(question));
                        break;


                }
            }
        }
        return result;
    }


    /**
     * Dispatches on the row class of the type. Each bind method checks the holder and item class
     * again and does nothing on a mismatch; a null type binds nothing.
     */
    @Override
    public void bindItemView(BaseViewHolder holder, int position, ItemType type) {
        if (type != null) {
            if (type.matchesClass(Question.class)) {
                bindHeadlineHolder(holder);
            }
            if (type.matchesClass(Question.QuestionOption.class)) {
                bindSimpleItemHolder(holder);
            }
            if (type.matchesClass(Question.SoftQuestionBox.class)) {
                bindRangeHolder(holder);
            }
            if (type.matchesClass(Question.SoftQuestionOwner.class)) {
                bindAutoCompleteHolder(holder);
            }
            if (type.matchesClass(Question.SoftQuestionLink.class)) {
                bindTextHolder(holder);
            }
            if (type.matchesClass(Question.SoftQuestionHolder.class)) {
                bindTextMultilineHolder(holder);
            }
            if (type.matchesClass(Question.SoftQuestionRef.class)) {
                bindFavoriteMediaHolder(holder);
            }
            if (type.matchesClass(Question.ProfileItem.class)) {
                bindSimpleArrayItemHolder(holder);
            }
        }
    }

    public void scrollToPendingPosition(boolean isRemove) {

    }

    /**
     * Sets the check mark on each ProfileEditSimpleCheckViewHolder that getHoldersInRange returns
     * for start and end, ignoring holders of other kinds. Only the views change, not the options'
     * selected flags or the question's value.
     */
    private void setCheckedInRange(int start, int end, boolean checked) {
        ArrayList<BaseViewHolder> items = getHoldersInRange(start, end);
        for (int i=0; i < items.size(); i++) {
            RecyclerView.ViewHolder holder = items.get(i);
            if (holder != null && holder instanceof ProfileEditSimpleCheckViewHolder) {
                ((ProfileEditSimpleCheckViewHolder)holder).setChecked(checked);
            }
        }
    }

    /**
     * Restores an option's check mark from the question's current value when the row is bound. For
     * SELECT, the option whose value equals the current value is checked and its value is written
     * back as the chosen value. For MULTI_SELECT, the check mark and selected flag come from the
     * bits: with a current value of 5, an option worth 4 is checked (5 & 4 = 4) and one worth 2 is
     * not (5 & 2 = 0).
     */
    private void updateSimpleItemState(Question question, Question.QuestionOption option, ProfileEditSimpleCheckViewHolder holder) {
        holder.setChecked(false);
        if (question.getType() == Question.QuestionType.SELECT) {
            if (option.getValue() == question.getCurrentValue()) {
                question.setChosenValue(option.getValue());
            }
            holder.setChecked(option.getValue() == question.getCurrentValue());
        }
        if (question.getType() == Question.QuestionType.MULTI_SELECT) {

            // An option worth 0 always reads as checked here, because any value ANDed with 0 gives
            // 0.
            holder.setChecked((question.getCurrentValue() & option.getValue()) == option.getValue());
            option.setSelected((question.getCurrentValue() & option.getValue()) == option.getValue());
        }
    }


}
