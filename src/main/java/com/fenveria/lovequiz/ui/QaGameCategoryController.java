/*
 * Hosts the quiz screens of one activity. show commits a fragment chosen from the QuizState screen
 * and, for PLAIN and FROM_MATCH, loads categories into a bottom-sheet list. Category taps go to
 * categoryListener, which is set only when those two screens show the question fragment.
 * Collapsing the sheet tells categoryListener whether the selection matches selectedCategoryIds,
 * and tells answerListener to dismiss or retry depending on whether anything is selected.
 * openEditor relaunches the activity to edit the question shown in an AnswerResultFragment.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.fenveria.lovequiz.CustomViews.ExpandedListView;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.adapter.CategoryAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.callback.ActionListener;
import com.fenveria.lovequiz.callback.SelectionListener;
import com.fenveria.lovequiz.Helper.LayoutReadyFragment;
import com.fenveria.lovequiz.fragment.AnswerOverviewFragment;
import com.fenveria.lovequiz.fragment.AnswerResultFragment;
import com.fenveria.lovequiz.fragment.OnboardingQAQuestionsFragment;
import com.fenveria.lovequiz.fragment.UserAnswerOverviewFragment;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizState;

import java.util.ArrayList;
import java.util.Collections;

public class QaGameCategoryController implements AdapterView.OnItemClickListener
{
	private ExpandedListView categoryList;
	/**
	 * show seeds this with 0, each category tap clears it, and each sheet collapse appends the
	 * adapter's selected ids before comparing.
	 */
	private ArrayList<Integer> selectedCategoryIds;
	private CategoryAdapter categoryAdapter;
	private BottomSheetBehavior sheetBehavior;
	private SelectionListener categoryListener;
	private ApiClient apiClient;
	private FragmentManager fragmentManager;
	private QuizState params;
	private Context context;
	private Activity activity;
	/**
	 * Set only for the overview and result screens. The question screens leave any earlier value
	 * in place.
	 */
	private LayoutReadyFragment currentFragment;
	private int containerId;
	private ActionListener answerListener;
	/**
	 * For example, after a tap has cleared the list, collapsing with ids [2,5] makes the list
	 * [2,5], so onToggle(true) is called. Without a tap since show, the list becomes [0,2,5], and
	 * the differing size gives false.
	 */
	private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback()
	{
		@Override
		public void onStateChanged(View view, int state)
		{
			if (state == BottomSheetBehavior.STATE_COLLAPSED)
			{
				if (categoryListener != null)
				{
					selectedCategoryIds.addAll(categoryAdapter.getSelectedIds());
					categoryListener.onToggle(isSameSelection(selectedCategoryIds, categoryAdapter.getSelectedIds()));
				}

				if (answerListener != null)
				{
					// wenn nichts mehr ausgewählt ist
					if (categoryAdapter.getSelectedCategories().size() == 0)
					{
						answerListener.onDismiss();
					}
					else
					{
						answerListener.onRetry();
					}
				}
			}

			if (state == BottomSheetBehavior.STATE_EXPANDED)
			{
				view.requestLayout();
			}
		}

		@Override
		public void onSlide(View view, float slideOffset) { }
	};

	/**
	 * The context must be an Activity whose layout has bottom_sheet1 containing the category list.
	 * The action bar is used only here, to show the quiz title when params and its title are both
	 * non-null.
	 */
	public QaGameCategoryController(Context context, QuizState params, ActionBar actionBar)
	{
		selectedCategoryIds = new ArrayList<>();
		this.context = context;
		activity = (Activity) this.context;
		apiClient = ApiClient.getInstance();
		containerId = R.id.qagame_fragment_container;
		fragmentManager = activity.getFragmentManager();
		this.params = params;
		categoryAdapter = new CategoryAdapter(this.context);
		View bottomSheet = activity.findViewById(R.id.bottom_sheet1);

		categoryList = (ExpandedListView) bottomSheet.findViewById(R.id.qagame_categories_list);
		categoryList.setAdapter(categoryAdapter);
		categoryList.setOnItemClickListener(this);
		sheetBehavior = BottomSheetBehavior.from(bottomSheet);
		sheetBehavior.setBottomSheetCallback(sheetCallback);

		if (this.params != null)
		{
			if (this.params.getTitle() != null)
			{
				actionBar.setTitle(this.params.getTitle());
			}
		}
	}

	/**
	 * Needs non-null params. Each branch replaces whatever the container held, and screens not
	 * listed get an empty placeholder.
	 */
	private void showStepFragment()
	{
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		switch (params.getScreen())
		{
			case PLAIN:
			case FROM_MATCH:
			{
				OnboardingQAQuestionsFragment fragment = OnboardingQAQuestionsFragment.newInstance(params);
				fragmentTransaction.replace(containerId, fragment);
				// The question fragment acts as the SelectionListener, so later taps and sheet
				// collapses reach it.
				categoryListener = fragment;
			}
			break;

			case FROM_MY_PROFILE:
			{
				currentFragment = AnswerOverviewFragment.newInstance(params);
				fragmentTransaction.replace(containerId, currentFragment);
			}
			break;

			case FROM_USER_PROFILE:
			{
				currentFragment = UserAnswerOverviewFragment.newInstance(params);
				fragmentTransaction.replace(containerId, currentFragment);
			}
			break;

			case FROM_EXISTING_ANSWER:
			case EDIT_ANSWERED:
			case ANSWER_UNANSWERED:
			{
				Fragment f = OnboardingQAQuestionsFragment.newInstance(params);
				fragmentTransaction.replace(containerId, f);
			}
			break;

			case ANSWER_RESULT:
			{
				currentFragment = AnswerResultFragment.newInstance(params);
				fragmentTransaction.replace(containerId, currentFragment);
			}
			break;

			case ANSWER_OVERVIEW:
			{
				currentFragment = UserAnswerOverviewFragment.newInstance(params);
				fragmentTransaction.replace(containerId, currentFragment);
			}
			break;

			default:
			{
				Fragment f = new PlaceholderFragment();
				fragmentTransaction.replace(containerId, f);
			}
		}

		fragmentTransaction.commit();
	}

	/**
	 * Sends no parameters. The category whose id equals params.getTotalCount() is preselected when
	 * that value is positive. For example, 7 selects the row that indexOfCategory finds for id 7.
	 */
	private void loadCategories()
	{
		ApiParams apiParams = new ApiParams();

		apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_CATEGORIES, apiParams, new ApiClient.ApiCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				JsonNode resultNode = response.getBody().get("categories");
				ArrayList<QuizData.Category> categories = new ArrayList<>();

				for (int i = 0; i < resultNode.size(); i++)
				{
					categories.add(new QuizData.Category(resultNode.get(i)));
				}

				categoryAdapter.setCategories(categories);

				int categoryId = params.getTotalCount();

				if (categoryId > 0)
				{
					categoryAdapter.setCategorySelected(categoryAdapter.indexOfCategory(categoryId), true);
				}
			}

			@Override
			public void onError(Exception e) { }

			@Override
			public void onTimeout(Exception e) { }
		});
	}

	/**
	 * Ignored until a question fragment has registered itself. Row 0 toggles and then confirms,
	 * while other rows toggle and report ids, categories and count. Both branches clear
	 * selectedCategoryIds, so the next collapse compares only the ids appended then.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (categoryListener != null)
		{
			if (position == 0)
			{
				QuizData.Category category = (QuizData.Category) parent.getItemAtPosition(position);
				boolean isSelected = !category.isSelected();
				category.setSelected(isSelected);
				categoryAdapter.setCategorySelected(position, isSelected);
				categoryListener.onConfirm();
			}
			else
			{
				QuizData.Category category = (QuizData.Category) parent.getItemAtPosition(position);
				boolean isSelected = !category.isSelected();
				category.setSelected(isSelected);
				categoryAdapter.setCategorySelected(position, isSelected);
				categoryListener.onSelectionChanged(categoryAdapter.getSelectedIds(), categoryAdapter.getSelectedCategories(), categoryAdapter.getSelectedCategories().size());
			}

			selectedCategoryIds.clear();
		}
	}

	public void setAnswerListener(ActionListener answerListener)
	{
		this.answerListener = answerListener;
	}

	/**
	 * The 0 is added before the fragment is committed. Categories are fetched only for the two
	 * screens whose fragment listens for them.
	 */
	public void show()
	{
		selectedCategoryIds.add(0);
		showStepFragment();

		if (params.getScreen() == QuizState.QuizScreen.FROM_MATCH || params.getScreen() == QuizState.QuizScreen.PLAIN)
		{
			loadCategories();
		}
	}

	public boolean isSheetExpanded()
	{
		return sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
	}

	public boolean hasCategories()
	{
		return categoryAdapter != null && categoryAdapter.getCount() > 0;
	}

	/**
	 * Works only when a result fragment has a current question. It stores that question and the
	 * EDIT_ANSWERED screen in the shared params, starts a new activity with request code 100 and
	 * then finishes this one.
	 */
	public void openEditor()
	{
		if (currentFragment != null && currentFragment instanceof AnswerResultFragment)
		{
			QuizData.Question question = ((AnswerResultFragment) currentFragment).getCurrentItem();

			if (question != null)
			{
				params.setCurrentQuestion(question);
				params.setScreen(QuizState.QuizScreen.EDIT_ANSWERED);
				Intent intent = new Intent(context, QAGameActivity.class);
				intent.putExtra("data", params);
				activity.startActivityForResult(intent, 100);
				activity.finish();
			}
		}
	}

	public LayoutReadyFragment getCurrentFragment()
	{
		return currentFragment;
	}

	public void setSheetExpanded(boolean b)
	{
		if (b)
		{
			sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
		else
		{
			sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
	}

	/**
	 * Order does not matter but duplicates count. Sorted copies leave the inputs unchanged. For
	 * example, [3,1] and [1,3] match, while [1,1] and [1] differ in size.
	 */
	public boolean isSameSelection(ArrayList<Integer> a, ArrayList<Integer> b)
	{
		if (a == null && b == null)
		{
			return true;
		}

		if ((a == null && b != null) || (a != null && b == null) || (a.size() != b.size()))
		{
			return false;
		}

		ArrayList<Integer> aClone = new ArrayList<>(a);
		ArrayList<Integer> bClone = new ArrayList<>(b);

		Collections.sort(aClone);
		Collections.sort(bClone);
		return aClone.equals(bClone);
	}

	/**
	 * Empty fragment committed for screens that showStepFragment does not handle.
	 */
	public static class PlaceholderFragment extends Fragment {}
}
