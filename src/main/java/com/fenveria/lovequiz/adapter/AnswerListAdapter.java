/*
 * Shows a recycler list of answered questions followed by one "more" button row, and turns taps on
 * either into launches of QAGameActivity. updateItemsWithDiff swaps in new question items and
 * copies the first question's category id onto the button item that the constructor installed as
 * the loading item. The diff callbacks then decide which rows are redrawn. A tap on an answer row
 * opens the quiz on that existing answer with request code 100. A tap on the button starts a plain
 * quiz with request code 10, but only once the button holds a category id of zero or more.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.model.QuizData.Question;
import com.fenveria.lovequiz.model.QuizData.Question.AnswerPossibility;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.util.Lists;
import com.fenveria.lovequiz.viewholders.MoreButtonHolder;
import com.fenveria.lovequiz.viewholders.QaAnswerHolder;

import java.util.ArrayList;

public class AnswerListAdapter extends BaseRecyclerAdapter implements BaseRecyclerAdapter.ItemCallback {

  /**
   * Both fields hold the constructor's argument; the cast means the adapter must be built with an
   * Activity, or construction throws ClassCastException.
   */
  private Context context5;
  private Activity activity5;

  public AnswerListAdapter(Context context) {
    super(context);

    context5 = context;
    activity5 = (Activity) context5;

    // These two registered classes are what inflateItemView and bindItemView later match view
    // types and item types against.
    registerItemType(ItemType.create(Question.class));
    registerItemType(ItemType.create(AnswerButtonItem.class));

    setItemCallback(this);

    // The button item starts at category -1, which bindButton treats as no category, so its click
    // does nothing until updateItemsWithDiff supplies a real id.
    setLoadingItem(new AnswerButtonItem(-1));
  }

  public void updateItemsWithDiff(ArrayList<Question> answers) {

    // Only the first question decides the button's category: a list whose first entry is in
    // category 3 gives the button 3, while a null first entry gives -1 and leaves the button
    // inert.
    Question firstQuestion = answers.get(0);
    int categoryId = (firstQuestion != null) ? firstQuestion.getCategoryId() : -1;

    setItems(Lists.toItems(answers));

    // The cast relies on the loading item being the AnswerButtonItem set in the constructor; a
    // null result skips the update.
    AnswerButtonItem loadingItem = (AnswerButtonItem) getLoadingItem();
    if(loadingItem != null) {

      loadingItem.setCategoryId(categoryId);
    }
  }

  /**
   * Any two questions count as the same item, as do any two button items. Whether a row is redrawn
   * then depends on the comparison of id and shown answer in areContentsTheSame.
   */
  @Override
  public boolean areItemsTheSame(Object a, Object b) {

    if (a instanceof Question && b instanceof Question) {
      return true;
    }

    if (a instanceof AnswerButtonItem && b instanceof AnswerButtonItem) {
      return true;
    }

    return false;
  }

  @Override
  public boolean areContentsTheSame(Object a, Object b) {

    if (a instanceof Question && b instanceof Question) {
      // Rows match only if both question id and chosen answer value agree, so question 12 answered
      // 2 and then 3 counts as changed and is redrawn.
      return ((Question) a).getQuestionId() == ((Question) b).getQuestionId()
          && ((Question) a).getAnswer().getAnswerValue() == ((Question) b).getAnswer().getAnswerValue();
    }

    if (a instanceof AnswerButtonItem && b instanceof AnswerButtonItem) {
      // The button row is redrawn when its category changes, for example from -1 to 3 after the
      // first update.
      return ((AnswerButtonItem) a).getCategoryId() == ((AnswerButtonItem) b).getCategoryId();
    }

    return false;
  }

  @Override
  public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {

    if(hasItemOfType(viewType, Question.class)) {

      View view = inflater.inflate(R.layout.qagame_answer_list_item, parent, false);

      return new QaAnswerHolder(view);
    }

    if(hasItemOfType(viewType, AnswerButtonItem.class)) {

      View view = inflater.inflate(R.layout.qagame_answer_list_item_button, parent, false);

      return new MoreButtonHolder(view);
    }

    // Any view type that is neither registered class gets no holder.
    return null;
  }

  @Override
  public void bindItemView(BaseViewHolder base, int position, ItemType type) {

    // A null type binds nothing; each branch also checks the holder's class before casting.
    if(type == null) {

      return;
    }

    if(type.matchesClass(Question.class)) {

      if(base instanceof QaAnswerHolder) {

        bindAnswer((QaAnswerHolder) base, position);
      }
    }

    if(type.matchesClass(AnswerButtonItem.class)) {

      if(base instanceof MoreButtonHolder) {

        bindButton((MoreButtonHolder) base, position);
      }
    }
  }

  @Override
  public void onChangesApplied(boolean changed) {

  }

  private void bindAnswer(QaAnswerHolder holder, int position) {

    final Question question = (Question) getItem(position);

    holder.setQuestion(question.getText());
    // The stored answer value is turned into display text through findTextForId, which gives null
    // when no possibility carries that value.
    holder.setAnswer(findTextForId(question, question.getAnswer().getAnswerValue()));

    holder.getItemView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The tapped question travels to QAGameActivity inside a QuizState under the "data" extra,
        // and the result comes back to the hosting activity with request code 100.
        QuizState state = new QuizState(QuizState.QuizScreen.FROM_EXISTING_ANSWER);
        state.setCurrentQuestion(question);

        Intent intent = new Intent(context5, QAGameActivity.class);
        intent.putExtra("data", state);

        activity5.startActivityForResult(intent, 100);
      }
    });
  }

  private void bindButton(MoreButtonHolder holder, int position) {

    final AnswerButtonItem item = (AnswerButtonItem) getItem(position);

    holder.setOnMoreClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A category id of -1 means updateItemsWithDiff has not set one yet, so the click is
        // ignored.
        if (item.getCategoryId() > -1) {

          QuizState state = new QuizState(QuizState.QuizScreen.PLAIN);

          Intent intent = new Intent(activity5, QAGameActivity.class);
          // The category id is handed over through setTotalCount on a PLAIN state, with request
          // code 10.
          state.setTotalCount(item.getCategoryId());
          intent.putExtra("data", state);

          activity5.startActivityForResult(intent, 10);

        }
      }
    });
  }

  /**
   * Walks the question's answer possibilities in order and returns the text of the first whose
   * value equals answerId, or null when none does.
   */
  private String findTextForId(Question question, int answerId) {

    ArrayList<AnswerPossibility> answers = question.getAnswers();

    for (int i = 0; i < answers.size(); i++) {

      if ((answers.get(i).getValue()) == answerId)
        return answers.get(i).getText();
    }

    return null;
  }

  /**
   * Mutable holder for the category id shown by the trailing button row; one instance serves as
   * the loading item and is updated in place.
   */
  private static class AnswerButtonItem {

    private int categoryId;

    public int getCategoryId() {
      return categoryId;
    }

    private AnswerButtonItem(int categoryId) {
      this.categoryId = categoryId;
    }

    public void setCategoryId(int categoryId) {

      this.categoryId = categoryId;
    }
  }
}
