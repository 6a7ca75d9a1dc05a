/*
 * Shows one page per quiz question, each holding the question's text in an inflated teaser layout.
 * The adapter keeps the question list it is given rather than copying it, so changes to that list
 * need notifyDataSetChanged.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.model.QuizData;

import java.util.ArrayList;

public class QuestionTeaserPagerAdapter extends PagerAdapter
{
    private Context                     context;
    private ArrayList<QuizData.Question> questions = new ArrayList<>();
    private LayoutInflater              inflater;

    public QuestionTeaserPagerAdapter(Context ctx, ViewPager pager, ArrayList<QuizData.Question> qs)
    {
        this.context = ctx;
        Activity activity = (Activity)ctx;

        this.questions = qs;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ApiClient.getInstance();
    }
    
    @Override
    public int getCount()
    {
        return this.questions.size();
    }

    public QuizData.Question getQuestion(int pos)
    {
        return this.questions.get(pos);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos)
    {
        QuizData.Question question = this.questions.get(pos);

        View teaserView = this.inflater.inflate(R.layout.match_view_question_teaser_item, container, false);
        // The view is added to the container only when the question has text; a page with null
        // text is still returned as its key object but is never attached.
        TextView textView = teaserView.findViewById(R.id.match_view_question_teaser_item_content);
        String content = question.getText();

        if (content != null) {
            textView.setText(content);
            container.addView(teaserView);
        }

        return teaserView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Pages are keyed by their own root view, so destroyItem can remove the object directly
        // and isViewFromObject compares by identity.
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return (view == object);
    }
}
