/*
 * Shows the user's ignore list as a paged RecyclerView. onCreateView sets up a vertical layout
 * manager, an endless-scroll listener that calls loadPage for further pages, the empty-state view
 * and a delayed loading spinner. onActivityCreated then creates the adapter and requests page 1.
 * Each successful page appends its users to the adapter and updates the empty state; failures only
 * hide the spinner.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;
import com.fenveria.lovequiz.adapter.IgnoreListAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.ArrayList;

public class IgnoreListFragment extends Fragment
implements View.OnClickListener
{

	private Context context;
	private RecyclerView recyclerView;
	private IgnoreListAdapter adapter;
	/**
	 * Calls onLoadMore as the list scrolls toward its end and is told after each page how many
	 * items arrived.
	 */
	private EndlessScrollListener endlessScroll;
	/**
	 * Shown only for the first page; later pages load without it.
	 */
	private DelayedProgress loadingIndicator;
	private ApiClient api = ApiClient.getInstance();
	private EmptyView emptyState;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter must exist before loadPage(1), because the success callback appends to it.
		adapter = new IgnoreListAdapter(context);
		recyclerView.setAdapter(adapter);

		loadPage(1);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		final Activity activity = (Activity) context;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_settings_detail_ignore_list, container, false);

		this.recyclerView = view.findViewById(R.id.ignore_view_recycler);

		// context is already set by onAttach, which runs before onCreateView.
		final LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager(context);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		endlessScroll = new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page) {
				loadPage(page);
			}
		};
		recyclerView.addOnScrollListener(endlessScroll);

		this.emptyState = new EmptyView(context, view);
		emptyState.setImageResource(R.drawable.visitors_no_visitors);
		emptyState.setTitleResource(R.string.ignored_no_items_heading);
		emptyState.setDescriptionResource(R.string.ignored_no_items_description);
		// A null text leaves the empty state without an action button.
		emptyState.setButtonText(null);

		loadingIndicator = new DelayedProgress(context, (ProgressBar) view.findViewById(R.id.ignore_list_loader));

		return view;
	}

	public static IgnoreListFragment newInstance() {
		return new IgnoreListFragment();
	}

	private void loadPage(final int page) {

		if (page == 1) loadingIndicator.show();

		final ApiParams params = new ApiParams();
		params.addParam("page", page);
		// Pages hold 20 users each; the page number comes from the caller, 1 for the first load.
		params.addParam("per_page", 20);

		api.sendAsync(ApiEndpoint.GET_IGNORE_LIST, params, new ApiClient.ApiCallback() {

			@Override
			public void onSuccess(final ApiResponse response) {

				JsonNode body = response.getBody();
				JsonNode usersJson = body.get("users");
				body.get("total").asInt();

				// The offset advances by the received count even when it is zero.
				endlessScroll.addScrollOffset(usersJson.size());

				if (usersJson.size() > 0) {
					ArrayList<User> users = new ArrayList<>();
					for (int i = 0; i < usersJson.size(); i++) {
						// Each JSON element becomes a User in server order, so appended pages keep
						// the list order.
						users.add(i, new User(usersJson.get(i)));
					}
					adapter.addItems(users);
				}

				// Recomputed after every successful page, so the empty state shows only when no
				// page so far returned users.
				emptyState.setVisible(adapter.getItemCount() == 0);
				loadingIndicator.hide();
			}

			@Override
			public void onTimeout(Exception e) {
				// A timeout or error leaves the list and empty state unchanged; nothing retries
				// the page.
				loadingIndicator.hide();
			}

			@Override
			public void onError(Exception e) {
				loadingIndicator.hide();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context  = activity;
	}
}
