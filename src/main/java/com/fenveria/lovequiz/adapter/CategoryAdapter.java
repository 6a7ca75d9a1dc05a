/*
 * Backs a list of quiz categories that begins with a synthetic "Alle Kategorien" entry with id 0,
 * and shows a check mark on each selected row. setCategories rebuilds the list with that entry
 * selected. setCategorySelected keeps entry 0 and the specific categories mutually exclusive and
 * leaves at least one row checked. Each change refreshes the list on the UI thread. Callers read
 * the selection through live lists that this adapter keeps updating.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.QuizData.Category;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter {

  private ArrayList<Category> categories;
  /**
   * Holds list positions rather than category ids: setCategorySelected adds the toggled position,
   * so an id only matches when it equals its row index.
   */
  private ArrayList<Integer> selectedIds;
  /**
   * Rebuilt after every specific toggle from the rows' selected flags; it stays empty whenever the
   * "all" entry is the one checked.
   */
  private ArrayList<Category> selectedCategories;

  private Context context;
  private Activity activity;

  public CategoryAdapter(Context context) {
    super(context, 0);

    this.categories = new ArrayList<>();
    this.selectedIds = new ArrayList<>();
    this.selectedCategories = new ArrayList<>();

    this.context = context;
    // The cast requires an Activity context, which runOnUiThread below depends on.
    this.activity = (Activity) context;
  }

  public void setCategories(ArrayList<Category> categories) {

    // The synthetic entry always sits at position 0, which setCategorySelected and indexOfCategory
    // rely on.
    Category allCategory = new Category("Alle Kategorien", 0);
    allCategory.setSelected(true);

    this.categories.clear();
    this.categories.add(allCategory);
    this.categories.addAll(categories);

    // notifyDataSetChanged is posted to the UI thread, so callers may invoke this from a worker
    // thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        notifyDataSetChanged();
      }
    });
  }

  public ArrayList<Integer> getSelectedIds() {
    return selectedIds;
  }

  @Override
  public int getCount() {

    return categories.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // A fresh holder is made on every call but replaced by the tagged one when a recycled view is
    // passed in; only new views look up their child views.
    CategoryViewHolder holder = new CategoryViewHolder();

    Category category = categories.get(position);

    if (convertView == null) {

      convertView = inflater.inflate(R.layout.qagame_category_list_item, parent, false);

      holder.titleView = convertView.findViewById(R.id.qagame_category_list_item_title);
      holder.iconView = convertView.findViewById(R.id.qagame_category_list_item_icon);
      holder.checkView = convertView.findViewById(R.id.qagame_category_list_item_check_mark);

      convertView.setTag(holder);
    } else {

      holder = (CategoryViewHolder) convertView.getTag();
    }

    holder.iconView.setImageDrawable(getCategoryIcon(category.getId()));
    holder.titleView.setText(category.getName());

    // INVISIBLE keeps the check mark's space, so titles stay aligned whether or not a row is
    // checked.
    if (category.isSelected()) {

      holder.checkView.setVisibility(View.VISIBLE);
    } else {

      holder.checkView.setVisibility(View.INVISIBLE);
    }

    return convertView;
  }

  private Drawable getCategoryIcon(int categoryId) {

    // Ids 0 to 9 map to fixed icons; any other id yields null and the row shows no icon.
    switch (categoryId) {

      case 0:
        return context.getResources().getDrawable(R.drawable.ic_qa_game_all);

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

      default:
        return null;
    }
  }

  @Override
  public Category getItem(int position) {

    return categories.get(position);
  }

  /**
   * Position 0 clears every flag and both selection lists and then checks only the "all" row. Any
   * other position unchecks "all", sets that row to toggled, and updates selectedIds.
   */
  public void setCategorySelected(int position, boolean toggled) {

    if(position == 0) {
      for(int i = 0; i < categories.size(); i++) {

        Category category = categories.get(i);
        if(category.isSelected()) {

          category.setSelected(false);
        }
      }

      Category category = categories.get(0);
      category.setSelected(true);

      selectedCategories.clear();
      selectedIds.clear();
    }
    else {
      Category category = categories.get(0);
      category.setSelected(false);

      category = categories.get(position);
      category.setSelected(toggled);

      if(toggled) {
        selectedIds.add(position);
      }
      else {
        // Integer.valueOf forces removal by value; a plain int would call remove(index) and drop
        // the wrong element or throw.
        selectedIds.remove(Integer.valueOf(position));
      }

      selectedCategories.clear();
      for(int i = 0; i < categories.size(); i++) {

        category = categories.get(i);
        if(category.isSelected()) {

          selectedCategories.add(category);
        }
      }

      // all deselected -> select all
      if(selectedCategories.size() == 0) {

        category = categories.get(0);
        category.setSelected(true);
      }
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        notifyDataSetChanged();
      }
    });
  }

  /**
   * Returns the first row whose category id matches, or 0, the "all" entry, when none does.
   */
  public int indexOfCategory(int catId) {

    for(int i = 0; i < categories.size(); i++) {

      Category category = categories.get(i);

      if(category != null && category.getId() == catId ) {

        return i;
      }
    }

    return 0;
  }

  public ArrayList<Category> getSelectedCategories() {
    return selectedCategories;
  }

  private static class CategoryViewHolder {

    TextView titleView;
    ImageView iconView;
    ImageView checkView;
  }
}
