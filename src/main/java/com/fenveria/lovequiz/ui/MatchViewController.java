/*
 * Runs the match section of a screen. It fills a horizontal list with the first 20 search results
 * and sets a headline above it. It keeps a pool of quiz questions, three of which at a time are
 * shown in a swipeable pager that can open the quiz on the chosen question. It also shows or hides
 * counter badges on four shortcut buttons. Data arrives through asynchronous ApiClient callbacks,
 * and the headline, badge and container changes these cause are posted to the activity's UI
 * thread. The question pool is shared by the fetch callback and the picker, and both touch it only
 * while locked on the pool.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.CustomViews.StoppableRecyclerView;
import com.fenveria.lovequiz.FavoritesActivity;
import com.fenveria.lovequiz.Helper.AppState;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.PhotoMatchActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.SearchListActivity;
import com.fenveria.lovequiz.SmileysActivity;
import com.fenveria.lovequiz.VisitorsActivity;
import com.fenveria.lovequiz.adapter.MatchListAdapter;
import com.fenveria.lovequiz.adapter.QuestionTeaserPagerAdapter;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.NotificationCounts;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.model.QuizData.Question;
import com.fenveria.lovequiz.util.TabLayoutStyler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Receives AppState badge counts through onCountsChanged, pager page changes through
 * onPageSelected, and taps on its buttons through onClick.
 */
public class MatchViewController implements View.OnClickListener, NestedScrollView.OnScrollChangeListener, ViewPager.OnPageChangeListener, AppState.BadgeListener
{
	private final String tag = MatchViewController.class.getSimpleName();

	private Context context;
	private Activity activity;
	private View rootView;

	private StoppableRecyclerView matchList;
	private TextView teaserText;

	/**
	 * Read once at construction; its gender id picks which headline the match teaser shows.
	 */
	private UserItem currentUser;

	private LinearLayoutManager layoutManager;
	private MatchListAdapter matchAdapter;
	private QuestionTeaserPagerAdapter questionAdapter;

	/**
	 * Set to the first page's question whenever a new teaser adapter is installed, kept in step
	 * with swipes by onPageSelected, and null until the first teaser is shown.
	 */
	private Question selectedQuestion;

	private ApiClient apiClient = ApiClient.getInstance();
	private AuthHelper sessionStore = AuthHelper.getInstance();
	private AppState appState;

	// UI elements
	private Button viewAllButton;
	private RelativeLayout photoFlirtButton;
	private LinearLayout favoritesButton;
	private LinearLayout likesButton;
	private LinearLayout visitorsButton;
	private LinearLayout topMatchesButton;

	// question teaser
	private LinearLayout questionsContainer;
	private ViewPager questionPager;
	private TabLayout pagerIndicator;
	private Button questionButton;

	// badges
	private TextView matchesBadge;
	private View photoFlirtBadge;
	private TextView smileysBadge;
	private TextView visitorsBadge;
	private SparseArray<View> views = new SparseArray<>();

	/**
	 * Holds fetched questions waiting to be shown. loadQuestions adds filtered batches to it and
	 * pickRandomQuestions empties it, both while holding the pool's own monitor.
	 */
	private ArrayList<Question> questionPool = new ArrayList<>();

	/**
	 * ctx must be the Activity that hosts root, because it is cast to Activity and used for
	 * runOnUiThread and for starting screens. root must contain every view id looked up below.
	 */
	public MatchViewController(Context ctx, View root)
	{
		// set up app state listener
		appState = AppState.getInstance();
		appState.addBadgeListener(this);

		this.currentUser = LoveQuiz.getUserProfile();
		this.context = ctx;
		activity = (Activity) ctx;

		rootView = root;

		matchList = (StoppableRecyclerView) root.findViewById(R.id.teaser_match_list);
		teaserText = (TextView) root.findViewById(R.id.match_view_teaser_text);

		// Horizontal and not reversed, so the first match sits at the start edge.
		layoutManager = new EnhancedLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

		matchList.setLayoutManager(layoutManager);
		matchList.setItemAnimator(new DefaultItemAnimator());

		matchAdapter = new MatchListAdapter(context, matchList, (LinearLayout) root.findViewById(R.id.grid_top_matches_container));
		matchList.setAdapter(matchAdapter);

		viewAllButton = (Button) rootView.findViewById(R.id.button_match_view_all_matches);

		photoFlirtButton = (RelativeLayout) rootView.findViewById(R.id.fotoflirt_button);

		favoritesButton = (LinearLayout) rootView.findViewById(R.id.match_view_row_button_favorites);

		likesButton = (LinearLayout) rootView.findViewById(R.id.match_view_row_button_likes);

		visitorsButton = (LinearLayout) rootView.findViewById(R.id.match_view_row_button_visitors);

		topMatchesButton = (LinearLayout) rootView.findViewById(R.id.match_view_row_button_top_matches);

		questionsContainer = (LinearLayout) rootView.findViewById(R.id.match_view_teaser_questions_container);
		questionPager = (ViewPager) rootView.findViewById(R.id.match_view_question_teaser);
		questionPager.addOnPageChangeListener(this);
		questionPager.setPageTransformer(true, Transitions.newPageTransformer());

		pagerIndicator = (TabLayout) rootView.findViewById(R.id.match_view_question_teaser_indicator);

		questionButton = (Button) rootView.findViewById(R.id.match_view_question_teaser_button);
		// Only the question button is wired here; the other buttons stay inert until
		// bindClickListeners is called.
		questionButton.setOnClickListener(this);

		matchesBadge = (TextView) rootView.findViewById(R.id.match_view_badge_matches);

		photoFlirtBadge = rootView.findViewById(R.id.match_view_badge_photo_flirt);

		smileysBadge = (TextView) rootView.findViewById(R.id.match_view_badge_smileys);

		visitorsBadge = (TextView) rootView.findViewById(R.id.match_view_badge_visitors);
	}

	/**
	 * Starts both requests and returns at once; the list, headline and question pager update later
	 * in their callbacks.
	 */
	public void refresh()
	{
		loadMatchTeaser(true);
		loadQuestions(true);
	}

	/**
	 * Both branches reload the first page of matches; they differ only in the flag, which is true
	 * when the list is still empty.
	 */
	public void updateTeaserState()
	{
		if(matchAdapter.getItemCount() > 0)
		{
			loadMatchTeaser(false);
		}
		else
		{
			loadMatchTeaser(true);
		}
	}

	/**
	 * Fetches more only when fewer than 8 questions are pooled, then shows a teaser from what is
	 * pooled right now. With 5 pooled, a fetch starts, the teaser takes 3 of the 5, the other 2
	 * are dropped by the clear in pickRandomQuestions, and the new batch shows another teaser when
	 * it arrives.
	 */
	public void refreshQuestions()
	{
		if(questionPool.size() < 8)
		{
			loadQuestions(false);
		}

		showQuestionTeaser();
	}

	// sets the click listeners of the match view buttons from outside
	public void bindClickListeners()
	{
		viewAllButton.setOnClickListener(this);
		photoFlirtButton.setOnClickListener(this);
		favoritesButton.setOnClickListener(this);
		likesButton.setOnClickListener(this);
		visitorsButton.setOnClickListener(this);
		topMatchesButton.setOnClickListener(this);
	}

	/**
	 * Each call builds a new adapter from fresh picks. When the pool is empty, nothing is replaced
	 * and the previous pages stay on screen.
	 */
	private void showQuestionTeaser()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<Question> questions = pickRandomQuestions(3);

				if(questions.size() > 0)
				{
					questionAdapter = new QuestionTeaserPagerAdapter(context, questionPager, questions);
					questionPager.setAdapter(questionAdapter);
					pagerIndicator.setupWithViewPager(questionPager);

					// the question of the first page is the selected one
					selectedQuestion = questionAdapter.getQuestion(0);

					// Runs after setupWithViewPager, which builds the indicator's tabs from the
					// new adapter.
					TabLayoutStyler.applyStyle(pagerIndicator);
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if(id == R.id.button_match_view_all_matches)
		{
			Intent searchListIntent = new Intent(context, SearchListActivity.class);
			context.startActivity(searchListIntent);
		}

		if(id == R.id.fotoflirt_button)
		{
			hideBadge(2);

			Intent intent = new Intent(context, PhotoMatchActivity.class);
			// The result is delivered to the hosting activity's onActivityResult, not to this
			// controller.
			activity.startActivityForResult(intent, 2358);
		}

		if(id == R.id.match_view_row_button_favorites)
		{
			Intent intent = new Intent(context, FavoritesActivity.class);
			context.startActivity(intent);
		}

		if(id == R.id.match_view_row_button_likes)
		{
			hideBadge(3);

			Intent intent = new Intent(context, SmileysActivity.class);
			context.startActivity(intent);
		}

		if(id == R.id.match_view_row_button_visitors)
		{
			hideBadge(4);

			Intent intent = new Intent(context, VisitorsActivity.class);
			context.startActivity(intent);
		}

		if(id == R.id.match_view_row_button_top_matches)
		{
			hideBadge(1);

			Intent intent = new Intent(context, MatchListActivity.class);
			context.startActivity(intent);
		}

		if(id == R.id.match_view_question_teaser_button)
		{
			// Does nothing until a teaser adapter with at least one page exists.
			if(questionAdapter != null && questionAdapter.getCount() > 0)
			{
				// The quiz screen receives the question under the extra key "data", wrapped in a
				// state marked as started from the match view.
				QuizState merged = new QuizState(QuizState.QuizScreen.FROM_MATCH);

				merged.setCurrentQuestion(selectedQuestion);

				Intent qaGameIntent = new Intent(activity, QAGameActivity.class);
				qaGameIntent.putExtra("data", merged);

				activity.startActivity(qaGameIntent);
			}
		}
	}

	/**
	 * Type codes: 1 is top matches, 2 photo flirt, 3 smileys, 4 visitors; any other value changes
	 * nothing. The count text is cleared along with the visibility.
	 */
	private void hideBadge(final int type)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch(type)
				{
					case 1:
						matchesBadge.setVisibility(View.GONE);
						matchesBadge.setText(null);
						break;
					case 2:
						photoFlirtBadge.setVisibility(View.GONE);
						break;
					case 3:
						smileysBadge.setVisibility(View.GONE);
						smileysBadge.setText(null);
						break;
					case 4:
						visitorsBadge.setVisibility(View.GONE);
						visitorsBadge.setText(null);
						break;
				}
			}
		});
	}

	/**
	 * Uses the same type codes as hideBadge. The photo flirt badge has no text, so count is
	 * ignored for type 2. For the others, a count of 99 shows "99", while 150 is replaced by the
	 * overflow string resource.
	 */
	private void showBadge(final int type, final int count)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch(type)
				{
					case 1:
						matchesBadge.setVisibility(View.VISIBLE);
						// Formatted with the default locale so the digits follow the device
						// language.
						matchesBadge.setText(String.format(Locale.getDefault(), "%d", count));

						if(count > 99)
						{
							matchesBadge.setText(context.getResources().getString(R.string.notification_count_overflow_value));
						}
						break;
					case 2:
						photoFlirtBadge.setVisibility(View.VISIBLE);
						break;
					case 3:
						smileysBadge.setText(String.format(Locale.getDefault(), "%d", count));
						smileysBadge.setVisibility(View.VISIBLE);

						if(count > 99)
						{
							smileysBadge.setText(context.getResources().getString(R.string.notification_count_overflow_value));
						}
						break;
					case 4:
						visitorsBadge.setText(String.format(Locale.getDefault(), "%d", count));
						visitorsBadge.setVisibility(View.VISIBLE);

						if(count > 99)
						{
							visitorsBadge.setText(context.getResources().getString(R.string.notification_count_overflow_value));
						}
						break;
				}
			}
		});
	}

	/**
	 * Only ever shows badges, never hides them; a badge disappears only through a tap in onClick.
	 * Smileys show the new count even when only received is positive, so new 0 with received 4
	 * displays "0". Because showBadge posts to the UI thread, this may be called from any thread.
	 */
	@Override
	public void onCountsChanged(NotificationCounts counts)
	{
		if(counts.getMutualFotoflirts() > 0 || counts.getMeVotedFotoflirts() > 0)
		{
			showBadge(2, 0);
		}

		if(counts.getSmileysNew() > 0 || counts.getSmileysReceived() > 0)
		{
			showBadge(3, counts.getSmileysNew());
		}

		if(counts.getVisitsNew() > 0)
		{
			showBadge(4, counts.getVisitsNew());
		}

		if(counts.getQagameTopmatch() > 0)
		{
			showBadge(1, counts.getQagameTopmatch());
		}
	}

	@Override
	public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
	{
		final int DELTA_DETECT_PAUSE = 100;

		int positionY = scrollY / DELTA_DETECT_PAUSE;
	}

	/**
	 * Requests page 1 with 20 users per page, so the list holds at most 20 matches while the
	 * headline may cite the larger total.
	 */
	private void loadMatchTeaser(boolean reset)
	{
		ApiParams params = new ApiParams();

		params.addParam("user_id", sessionStore.getUserId());
		params.addParam("per_page", 20);
		params.addParam("page", 1);
		params.addParam("dont_check", true);

		apiClient.sendAsync(ApiEndpoint.GET_SEARCH, params, new ApiClient.ApiCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				// A body without "users" or "total" throws here; the exception is logged and the
				// list and headline stay as they were.
				try
				{
					JsonNode result = response.getBody();
					JsonNode matches = result.get("users");
					// Final so the UI runnable below can capture it for the default headline.
					final int totalCount = result.get("total").asInt();

					ArrayList<Object> users = new ArrayList<>();

					for(int i = 0; i < matches.size(); i++)
					{
						User user = new User(matches.get(i));
						users.add(user);
					}

					matchAdapter.updateItemsWithDiff(users);

					// This try covers only posting the runnable; an exception inside run happens
					// later on the UI thread and is not caught here.
					try
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Gender ids 1 and 2 get fixed headlines, and any other id gets a
								// headline with the total count formatted in. When there is no
								// profile, the text is left unchanged.
								if(currentUser != null)
								{
									switch(currentUser.getGenderId())
									{
										case 1:
											// M
											teaserText.setText(context.getResources().getString(R.string.matches_teaser_headline_male));
											break;
										case 2:
											// F
											teaserText.setText(context.getResources().getString(R.string.matches_teaser_headline_female));
											break;
										default:
											teaserText.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.matches_teaser_headline), totalCount));
									}
								}

								if(matchAdapter.isEmpty())
								{
									teaserText.setVisibility(View.GONE);
								}
								else
								{
									teaserText.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					catch(Exception e)
					{
						Log.e(tag, e.getMessage(), e);
					}
				}
				catch(Exception e)
				{
					Log.e(tag, e.getMessage(), e);
				}
			}

			// Errors and timeouts are ignored, so the list keeps its previous items.
			@Override
			public void onError(Exception e)
			{

			}

			@Override
			public void onTimeout(Exception e)
			{

			}
		});
	}

	/**
	 * Asks for up to 20 questions. Filtered ones are appended to the pool, and a new teaser is
	 * drawn from it. The container's visibility depends on the raw batch size, so a batch of 5
	 * questions that are all too long adds nothing to the pool, yet still leaves the container
	 * expanded.
	 */
	private void loadQuestions(boolean reset)
	{
		ApiParams params = new ApiParams();

		params.addParam("user_id", sessionStore.getUserId());
		params.addParam("per_page", 20);

		apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_NEXT_QUESTION, params, new ApiClient.ApiCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				try
				{
					JsonNode body = response.getBody();

					// A body without "questions" leaves both the pool and the container untouched.
					if(body.has("questions"))
					{
						JsonNode result = body.get("questions");
						ArrayList<Question> questions = new ArrayList<>();

						for(int i = 0; i < result.size(); i++)
						{
							Question question = new Question(result.get(i));
							questions.add(question);
						}

						boolean success = false;

						// Filtering runs inside the lock because isDuplicate reads the pool.
						synchronized(questionPool)
						{
							questionPool.addAll(filterQuestions(questions));
						}

						showQuestionTeaser();

						if(questions.size() > 0)
						{
							success = true;
						}

						setQuestionsVisible(success);
					}
				}
				catch(Exception e)
				{
					Log.e(tag, e.getMessage(), e);
				}
			}

			@Override
			public void onTimeout(Exception e)
			{
				setQuestionsVisible(false);
			}

			@Override
			public void onError(Exception e)
			{
				setQuestionsVisible(false);
			}
		});
	}

	/**
	 * Collapses the container by setting its height to 0 and restores it with WRAP_CONTENT,
	 * instead of changing its visibility.
	 */
	private void setQuestionsVisible(final boolean visible)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!visible)
				{
					ViewGroup.LayoutParams params = questionsContainer.getLayoutParams();

					params.height = 0;
					questionsContainer.setLayoutParams(params);
				}
				else
				{
					ViewGroup.LayoutParams params = questionsContainer.getLayoutParams();

					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					questionsContainer.setLayoutParams(params);
				}
			}
		});
	}

	/**
	 * Removes random entries from the pool: count of them when the pool is larger than count,
	 * otherwise all of them in random order. It then clears the pool. With 10 pooled and count 3,
	 * three are returned and seven are discarded; with 2 pooled, both are returned.
	 */
	private ArrayList<Question> pickRandomQuestions(int count)
	{
		final ArrayList<Question> questions = new ArrayList<>();

		synchronized(questionPool)
		{
		try
		{
			if(questionPool.size() > count)
			{
				for(int i = 0; i < count; i++)
				{
					// The bound is the current size, which shrinks after every removal, so the
					// index is always inside the list.
					int randomIndex = randomIndex(0, questionPool.size());
					Question nextQuestion = questionPool.remove(randomIndex);

					if(nextQuestion != null)
					{
						questions.add(nextQuestion);
					}
				}
			}
			else
			{
				// n is fixed before the loop, so an empty pool runs no iteration and never calls
				// randomIndex with an empty range.
				for(int i = 0, n = questionPool.size(); i < n; i++)
				{
					int randomIndex = randomIndex(0, questionPool.size());
					Question nextQuestion = questionPool.remove(randomIndex);

					if(nextQuestion != null)
					{
						questions.add(nextQuestion);
					}
				}
			}

			questionPool.clear();
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.e(tag, e.getMessage(), e);
		}
		}

		return questions;
	}

	/**
	 * Keeps questions whose text has at most 89 characters and whose id is not already pooled.
	 * Questions inside the same batch are not compared with each other. The caller must hold the
	 * pool lock.
	 */
	private ArrayList<Question> filterQuestions(ArrayList<Question> questions)
	{
		ArrayList<Question> filtered = new ArrayList<>();
		// question text has to be shorter than 90 characters
		final int M_MAX_QUESTION_TEXT_LENGTH = 90;

		for(int i = 0; i < questions.size(); i++)
		{
			Question question = questions.get(i);

			// skip double content
			if(question.getText().length() < M_MAX_QUESTION_TEXT_LENGTH && !isDuplicate(question))
			{
				filtered.add(question);
			}
		}

		return filtered;
	}

	/**
	 * min is inclusive and max exclusive; ThreadLocalRandom throws IllegalArgumentException unless
	 * max is greater than min.
	 */
	private int randomIndex(int min, int max)
	{
		return ThreadLocalRandom.current().nextInt(min, max);
	}

	/**
	 * A linear scan comparing ids; null entries in the pool are skipped.
	 */
	private boolean isDuplicate(Question question)
	{
		for(int i = 0; i < questionPool.size(); i++)
		{
			Question q = questionPool.get(i);

			if(q != null)
			{
				if(question.getQuestionId() == q.getQuestionId())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Pages exist only after an adapter has been installed, so questionAdapter is set whenever
	 * this runs.
	 */
	@Override
	public void onPageSelected(int index)
	{
		selectedQuestion = questionAdapter.getQuestion(index);
	}

	@Override
	public void onPageScrolled(int i, float v, int i1)
	{

	}

	@Override
	public void onPageScrollStateChanged(int i)
	{

	}
}
