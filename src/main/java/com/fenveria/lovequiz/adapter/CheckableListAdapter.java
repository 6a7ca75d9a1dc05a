/*
 * Shows a list of question options with a check mark on the selected one, and keeps at most one
 * option selected. The selection lives in each Option's selected flag rather than in the ListView,
 * so getView, setItemChecked and getCheckedId all read and write the same flags. New options are
 * copied into the adapter's own list, and the redraw is posted to the UI thread.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.Questionnaire;

import java.util.ArrayList;

/**
 * Adapter for the default checkable list. Only one item can be selected simultaneously.
 */
public class CheckableListAdapter extends ArrayAdapter {

        private static class ViewHolder {
            TextView title;
            ImageView checkMark;
        }

        private Activity activity;
        /**
         * An owned copy of the options; setItems replaces its contents rather than keeping the
         * caller's list.
         */
        private ArrayList<Questionnaire.Question.Option> items = new ArrayList<>();

        public CheckableListAdapter(Context context) {
            super(context, 0);
            activity = (Activity) context;
        }

        /**
         * Copies the given options, so later changes to the caller's list don't reach the adapter.
         * notifyDataSetChanged goes through runOnUiThread, so this may be called off the UI
         * thread.
         */
        public void setItems(ArrayList<Questionnaire.Question.Option> items) {
            this.items.clear();
            this.items.addAll(items);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            CheckableListAdapter.ViewHolder holder = new CheckableListAdapter.ViewHolder();
            Questionnaire.Question.Option itemQuestion = items.get(position);

            // A fresh row has its views looked up once and stored as the tag; a recycled row
            // reuses that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_checked_list_item, parent, false);
                holder.title = convertView.findViewById(R.id.simple_checked_list_item_title);
                holder.checkMark = convertView.findViewById(R.id.simple_checked_list_item_check_mark);
                convertView.setTag(holder);
            }
            else {
                holder = (CheckableListAdapter.ViewHolder) convertView.getTag();
            }

            holder.title.setText(itemQuestion.getName());
            // Visibility is set in both branches because a recycled row may still show the
            // previous option's mark.
            if (itemQuestion.isSelected()) holder.checkMark.setVisibility(View.VISIBLE);
            else holder.checkMark.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public Questionnaire.Question.Option getItem(int position) {
            return items.get(position);
        }

        /**
         * Clears every flag first, so afterwards at most one option is selected; passing checked
         * false leaves none selected.
         */
        public void setItemChecked(int position, boolean checked) {
            // Unselect all items
            for (int i = 0; i < items.size(); i++) items.get(i).setSelected(false);

            // Select new item
            items.get(position).setSelected(checked);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Returns the index of the first option whose value equals id, or 0 when none matches,
         * which is the same result as a match at index 0.
         */
        public int getPositionForId(int id) {
            for (int i = 0; i < items.size(); i++) {
                if (id == items.get(i).getValue()) return i;
            }
            return 0;
        }

        /**
         * Returns the value of the first selected option, or 0 when nothing is selected.
         */
        public int getCheckedId() {
            for (int i = 0; i < items.size(); i++) {
                Questionnaire.Question.Option item = items.get(i);
                if (item.isSelected()) return item.getValue();
            }
            return 0;
        }

}
