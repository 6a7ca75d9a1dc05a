/*
 * Shows a quiz's questions in a RecyclerView as up to two sections, each under a header, followed
 * by a button row. setQuiz splits the questions by isAnswerable, wraps each one in a private item
 * class and passes the flat list to setItems. inflateItemView and bindItemView then choose a
 * holder and a bind method by item class. Answered rows show both users' names, answer texts and
 * avatars; avatars come from the shared BitmapCache or are downloaded through ApiClient and set on
 * the UI thread. A row click reports the question's index within its own section, and the button
 * starts QAGameActivity for a result.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.viewholders.QaGameUnansweredViewHolder;
import com.fenveria.lovequiz.viewholders.MoreButtonHolder;
import com.fenveria.lovequiz.viewholders.AnsweredQuestionHolder;
import com.fenveria.lovequiz.viewholders.SectionHeaderHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

public class QuestionOverviewAdapter extends BaseRecyclerAdapter implements BaseRecyclerAdapter.ItemCallback {
	private RecyclerView recyclerView;
	/**
	 * The flat list the adapter binds from, in display order: header, answered items, header,
	 * unanswered items, button. getItemCount and every bind method index into it by adapter
	 * position.
	 */
	private ArrayList<Object> listItems = new ArrayList<>();
	/**
	 * Questions whose isAnswerable returned true, in quiz order; setQuiz clears and refills this
	 * same list object.
	 */
	private ArrayList<QuizData.Question> answeredQuestions = new ArrayList<>();
	private ArrayList<QuizData.Question> unansweredQuestions = new ArrayList<>();
	/**
	 * Users searched by findUserInfo when an answered row is bound; after setQuiz this is the
	 * quiz's own list.
	 */
	private ArrayList<QuizData.UserInfo> userInfos = new ArrayList<>();
	private Activity activity;
	private Context context;
	private QuizState quizSession;
	private OnQuestionClickListener questionClickListener;
	/**
	 * Shared singletons: downloads go through ApiClient, and avatars are stored on disk by
	 * BitmapCache under "avatar@" keys.
	 */
	private ApiClient imageDownloader = ApiClient.getInstance();
	private BitmapCache imageCache = BitmapCache.getInstance();

	/**
	 * The context must be an Activity, because it is cast here and later used for runOnUiThread
	 * and startActivityForResult; any other Context throws ClassCastException. The four item
	 * classes are registered so view types can be mapped back to them, and the adapter is its own
	 * item callback for comparing old and new items.
	 */
	public QuestionOverviewAdapter(Context context, QuizState quizSession) {
		super(context);
		this.context = context;
		activity = (Activity) context;
		this.quizSession = quizSession;
		registerItemType(ItemType.create(AnsweredItem.class));
		registerItemType(ItemType.create(UnansweredItem.class));
		registerItemType(ItemType.create(HeaderItem.class));
		registerItemType(ItemType.create(ButtonItem.class));
		setScrollToTop(false);
		setItemCallback(this);
	}

	/**
	 * The index given to the listener subtracts the rows in front of the unanswered section. With
	 * 3 answered questions the list starts with a header, 3 items and a header, so the first
	 * unanswered row is at position 5 and 5 - (3 + 2) gives 0. With none answered only one header
	 * comes first, so 1 - 1 gives 0.
	 */
	private void bindUnansweredItem(BaseViewHolder holder, int position) {
		Object item = listItems.get(position);

		if (item != null && item instanceof UnansweredItem) {
			final QuizData.Question question = ((UnansweredItem) item).getQuestion();
			final QaGameUnansweredViewHolder viewHolder = (QaGameUnansweredViewHolder) holder;

			viewHolder.setTitle(question.getText());
			viewHolder.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (questionClickListener != null) {
						questionClickListener.onQuestionClick(question, viewHolder.getAdapterPosition() - (answeredQuestions.isEmpty() ? 1 : answeredQuestions.size() + 2));
					}
				}
			});
		}
	}

	/**
	 * Returns the adapter's own list rather than a copy, so the caller sees the next setQuiz clear
	 * and refill it.
	 */
	public ArrayList<QuizData.Question> getAnsweredQuestions() {
		return answeredQuestions;
	}

	public ArrayList<QuizData.Question> getUnansweredQuestions() {
		return unansweredQuestions;
	}

	public ArrayList<QuizData.UserInfo> getUserInfos() {
		return userInfos;
	}

	private void bindHeader(BaseViewHolder holder, int position) {
		HeaderItem headerItem = (HeaderItem) listItems.get(position);
		((SectionHeaderHolder) holder).setTitle(headerItem.getTitle());
	}

	/**
	 * Rebuilds everything on each call, so a second call replaces the previous quiz instead of
	 * adding to it. A header is added only when its section has at least one question, and the
	 * button only when the quiz has any question, so an empty quiz gives an empty list. The local
	 * unansweredQuestions shadows the field of the same name, so the field is reached through
	 * this.
	 */
	public void setQuiz(QuizData quiz) {
		listItems.clear();
		answeredQuestions.clear();
		unansweredQuestions.clear();
		userInfos.clear();

		ArrayList<QuizData.Question> questions = quiz.getQuestions();
		ArrayList<AnsweredItem> items = new ArrayList<>();
		ArrayList<UnansweredItem> unansweredQuestions = new ArrayList<>();
		// userInfos now refers to the quiz's list instead of the one cleared above.
		userInfos = quiz.getUserInfos();

		for (int i = 0; i < questions.size(); ++i) {
			QuizData.Question question = questions.get(i);

			if (question.isAnswerable()) {
				AnsweredItem answeredItem = new AnsweredItem(question);
				answeredQuestions.add(answeredItem.getQuestion());
				items.add(answeredItem);
			} else {
				UnansweredItem unansweredItem = new UnansweredItem(question);
				this.unansweredQuestions.add(unansweredItem.getQuestion());
				unansweredQuestions.add(unansweredItem);
			}
		}

		if (items.size() > 0) {
			listItems.add(new HeaderItem("Gemeinsam beantwortet"));
			listItems.addAll(items);
		}

		if (unansweredQuestions.size() > 0) {
			listItems.add(new HeaderItem("Nicht beantwortet"));
			listItems.addAll(unansweredQuestions);
		}

		if (items.size() > 0 || unansweredQuestions.size() > 0) {
			// The button carries the total count from the QuizState given to the constructor, not
			// the number of questions listed here.
			listItems.add(new ButtonItem(quizSession.getTotalCount()));
		}

		setItems(listItems);
	}

	@Override
	public boolean areContentsTheSame(Object oldItem, Object newItem) {
		// Headers match by title and questions by isSameAs. Buttons match by their count.
		if (oldItem instanceof HeaderItem && newItem instanceof HeaderItem) {
			return ((HeaderItem) oldItem).getTitle().equals(((HeaderItem) newItem).getTitle());
		} else if (oldItem instanceof ButtonItem && newItem instanceof ButtonItem) {
			return ((ButtonItem) oldItem).getCount() == ((ButtonItem) newItem).getCount();
		} else if (oldItem instanceof AnsweredItem && newItem instanceof AnsweredItem) {
			return ((AnsweredItem) oldItem).getQuestion().isSameAs(((AnsweredItem) newItem).getQuestion());
		} else if (oldItem instanceof UnansweredItem && newItem instanceof UnansweredItem) {
			return ((UnansweredItem) oldItem).getQuestion().isSameAs(((UnansweredItem) newItem).getQuestion());
		}

		return false;
	}

	@Override
	public int getItemCount() {
		return listItems.size();
	}

	/**
	 * The click builds a new PLAIN QuizState carrying this button's count and passes it to
	 * QAGameActivity as the "data" extra. The result comes back to the host Activity's
	 * onActivityResult with request code 10.
	 */
	private void bindButton(BaseViewHolder holder, int position) {
		final ButtonItem buttonItem = (ButtonItem) listItems.get(position);

		((MoreButtonHolder) holder).setOnMoreClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuizState quizSession = new QuizState(QuizState.QuizScreen.PLAIN);
				Intent i = new Intent(activity, QAGameActivity.class);
				quizSession.setTotalCount(buttonItem.getCount());
				i.putExtra("data", quizSession);
				activity.startActivityForResult(i, 10);
			}
		});
	}

	/**
	 * The "user" side of the row comes from getAnswer and the "my" side from getCurrentUser; each
	 * side's name and avatar come from the userInfos entry whose id matches that answer.
	 */
	private void bindAnsweredItem(BaseViewHolder holder, int position) {
		Object item = listItems.get(position);

		if (item != null && item instanceof AnsweredItem) {
			final QuizData.Question question = ((AnsweredItem) item).getQuestion();
			final AnsweredQuestionHolder viewHolder = (AnsweredQuestionHolder) holder;

			QuizData.Question.Answer userAnswer = question.getAnswer();
			QuizData.Question.Answer myAnswer = question.getCurrentUser();
			// Both answers must be non-null here. A user id missing from userInfos leaves that name
			// unset.
			QuizData.UserInfo userInfo = findUserInfo(userAnswer.getUserId(), userInfos);
			QuizData.UserInfo myInfo = findUserInfo(myAnswer.getUserId(), userInfos);

			if (userInfo != null) {
				viewHolder.setUserName(userInfo.getUsername());
			}

			if (myInfo != null) {
				viewHolder.setMyName(myInfo.getUsername());
			}

			viewHolder.setTitle(question.getText());
			// An answer value that matches no possibility gives a null answer text.
			viewHolder.setUserAnswer(findAnswerText(question, userAnswer.getAnswerValue()));
			viewHolder.setMyAnswer(findAnswerText(question, myAnswer.getAnswerValue()));

			// When an image is available, the sized URL built from the path id is tried first,
			// under the key avatar@<pathId>. If buildSizedUrl returns null, the 205 web path is
			// used and the key switches to the decimal user id, so id 42 gives avatar@42. A cached
			// file is loaded from disk; otherwise the image is downloaded and saved under the same
			// key. Either way the bitmap is set through runOnUiThread so the view is changed only
			// on the UI thread.
			if (myInfo != null && myInfo.isImageAvailable()) {
				String url = MediaUrls.buildSizedUrl(myInfo.getPathId(), 6);
				String cacheKey = String.format(Locale.getDefault(), "avatar@%s", myInfo.getPathId());

				if (url == null) {
					url = myInfo.getWebPath205();
					cacheKey = String.format(Locale.getDefault(), "avatar@%s", Integer.toString(myInfo.getUserId()));
				}

				if (!imageCache.containsFile(cacheKey)) {
					// A final copy is needed because cacheKey is reassigned, so the anonymous
					// callback cannot capture it.
					final String key = cacheKey;
					loadAvatar(url, new BitmapCallback() {
						@Override
						public void onBitmapLoaded(final Bitmap bitmap) {
							imageCache.saveToDisk(key, bitmap);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									viewHolder.setMyImageBitmap(bitmap);
								}
							});
						}
					});
				} else {
					imageCache.load(cacheKey, new BitmapCache.BitmapCallback() {
						@Override
						public void onLoaded(final Bitmap bitmap) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									viewHolder.setMyImageBitmap(bitmap);
								}
							});
						}
					});
				}
			} else if (myInfo != null) {
				// Without an image, a gender placeholder is shown; any other gender value leaves
				// the image view showing whatever it had.
				switch (myInfo.getGender()) {
					case MALE:
						viewHolder.setMyImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
						break;
					case FEMALE:
						viewHolder.setMyImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
						break;
				}
			}

			// Same steps as for my avatar, using the other user's info and the user-side setters.
			if (userInfo != null && userInfo.isImageAvailable()) {
				String url = MediaUrls.buildSizedUrl(userInfo.getPathId(), 6);
				String cacheKey = String.format(Locale.getDefault(), "avatar@%s", userInfo.getPathId());

				if (url == null) {
					url = userInfo.getWebPath205();
					cacheKey = String.format(Locale.getDefault(), "avatar@%s", Integer.toString(userInfo.getUserId()));
				}

				if (!imageCache.containsFile(cacheKey)) {
					final String key = cacheKey;
					loadAvatar(url, new BitmapCallback() {
						@Override
						public void onBitmapLoaded(final Bitmap bitmap) {
							imageCache.saveToDisk(key, bitmap);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									viewHolder.setUserImageBitmap(bitmap);
								}
							});
						}
					});
				} else {
					imageCache.load(cacheKey, new BitmapCache.BitmapCallback() {
						@Override
						public void onLoaded(final Bitmap bitmap) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									viewHolder.setUserImageBitmap(bitmap);
								}
							});
						}
					});
				}
			} else if (userInfo != null) {
				switch (userInfo.getGender()) {
					case MALE:
						viewHolder.setUserImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
						break;
					case FEMALE:
						viewHolder.setUserImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
						break;
				}
			}

			viewHolder.setOnItemClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (questionClickListener != null) {
						// Answered rows follow a single header, so position 1 maps to index 0.
						questionClickListener.onQuestionClick(question, viewHolder.getAdapterPosition() - 1);
					}
				}
			});
		}
	}

	public void setOnQuestionClickListener(OnQuestionClickListener listener) {
		questionClickListener = listener;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
		LinearLayoutManager mLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
	}

	@Override
	public void onChangesApplied(boolean isFirst) {

	}

	/**
	 * Any two items of the same wrapper class count as the same item, and items of different
	 * classes never do. Whether a matched row changed is then decided by areContentsTheSame.
	 */
	@Override
	public boolean areItemsTheSame(Object oldItem, Object newItem) {
		if (oldItem instanceof HeaderItem && newItem instanceof HeaderItem) {
			return true;
		} else if (oldItem instanceof ButtonItem && newItem instanceof ButtonItem) {
			return true;
		} else if (oldItem instanceof AnsweredItem && newItem instanceof AnsweredItem) {
			return true;
		} else if (oldItem instanceof UnansweredItem && newItem instanceof UnansweredItem) {
			return true;
		}

		return false;
	}

	@Override
	public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {
		if (hasItemOfType(viewType, AnsweredItem.class)) {
			return new AnsweredQuestionHolder(inflater.inflate(R.layout.qagame_question_overview_item_answered, parent, false));
		} else if (hasItemOfType(viewType, UnansweredItem.class)) {
			return new QaGameUnansweredViewHolder(inflater.inflate(R.layout.qagame_question_overview_item_unanswered, parent, false));
		} else if (hasItemOfType(viewType, HeaderItem.class)) {
			return new SectionHeaderHolder(inflater.inflate(R.layout.qagame_question_overview_header, parent, false));
		} else if (hasItemOfType(viewType, ButtonItem.class)) {
			return new MoreButtonHolder(inflater.inflate(R.layout.qagame_answer_list_item_button, parent, false));
		}

		return null;
	}

	@Override
	public void bindItemView(BaseViewHolder holder, int position, ItemType type) {
		if (type != null) {
			if (type.matchesClass(AnsweredItem.class)) {
				bindAnsweredItem(holder, position);
			}

			if (type.matchesClass(UnansweredItem.class)) {
				bindUnansweredItem(holder, position);
			}

			if (type.matchesClass(HeaderItem.class)) {
				bindHeader(holder, position);
			}

			if (type.matchesClass(ButtonItem.class)) {
				bindButton(holder, position);
			}
		}
	}

	/**
	 * Linear scan that returns the first user with the given id, or null when none matches or the
	 * list is empty.
	 */
	private QuizData.UserInfo findUserInfo(int id, ArrayList<QuizData.UserInfo> userInfos) {
		for (int i = 0; i < userInfos.size(); ++i) {
			if (userInfos.get(i).getUserId() == id) {
				return userInfos.get(i);
			}
		}

		return null;
	}

	/**
	 * Returns the text of the first possibility whose value equals possibilityId, or null if none
	 * does.
	 */
	private String findAnswerText(QuizData.Question question, int possibilityId) {
		ArrayList<QuizData.Question.AnswerPossibility> possibilities = question.getAnswers();

		for (int i = 0; i < possibilities.size(); ++i) {
			if (possibilities.get(i).getValue() == possibilityId) {

				return possibilities.get(i).getText();
			}
		}

		return null;
	}

	/**
	 * On a request error, or when reading the body throws, the error is only logged and the image
	 * is left as is. The response is closed after the callback returns or throws.
	 */
	private void loadAvatar(String url, final BitmapCallback callback) {
		imageDownloader.fetch(url, new ApiClient.ResponseHandler() {
			@Override
			public void onResponse(Response response) {
				try {
					InputStream stream = response.body().byteStream();
					// BitmapFactory.decodeStream returns null for data it cannot decode, and the
					// callback then receives that null.
					callback.onBitmapLoaded(BitmapFactory.decodeStream(stream));
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					response.close();
				}
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Receives the tapped question and its zero-based index within its own section.
	 */
	public interface OnQuestionClickListener {
		void onQuestionClick(QuizData.Question question, int index);
	}

	private interface BitmapCallback {
		void onBitmapLoaded(Bitmap bitmap);
	}

	/**
	 * Separate wrapper classes give each question row its own item class, so the same Question
	 * type can be bound with two different layouts.
	 */
	private class AnsweredItem {
		private QuizData.Question question;

		public AnsweredItem(QuizData.Question question) {
			this.question = question;
		}

		public QuizData.Question getQuestion() {
			return question;
		}
	}

	private class UnansweredItem {
		private QuizData.Question question;

		public UnansweredItem(QuizData.Question question) {
			this.question = question;
		}

		public QuizData.Question getQuestion() {
			return question;
		}
	}

	private static class HeaderItem {
		private String title;

		private HeaderItem(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	private static class ButtonItem {
		private int count;

		private ButtonItem(int count) {
			this.count = count;
		}

		public int getCount() {
			return count;
		}
	}
}
