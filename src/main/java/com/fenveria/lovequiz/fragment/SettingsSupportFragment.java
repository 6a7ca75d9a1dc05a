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
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.HelpArticlesAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.Story;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.ArrayList;

/**
 * A fragment that displays a list of support articles
 */
public class SettingsSupportFragment extends Fragment {

    // Server communication
    private ApiClient api = ApiClient.getInstance();

    // Various States
    private Context context;

    // Views & Adapter
    private RecyclerView recycler;
    /**
     * Created in onCreate and attached to the recycler in onCreateView.
     */
    private HelpArticlesAdapter adapter;
    /**
     * Created in onCreateView; loadArticles uses it, so articles load only after the view exists.
     */
    private DelayedProgress loaderHelper;

    /**
     * Constructs the support fragment
     */
    public SettingsSupportFragment() {
        // The returned instance is not kept; only the call's own effect matters here.
        AuthHelper.getInstance();
    }


    /**
     * Creates a new instance of the support settings fragment
     * @return Returns an instance of SettingsSupportFragment
     */
    public static SettingsSupportFragment newInstance() {
        return new SettingsSupportFragment();
    }


    /**
     * Called when the host activity has been created
     * @param savedInstance The saved state of this fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Runs after onCreateView, so loaderHelper and the recycler are ready.
        loadArticles();
    }


    /**
     * Called when the fragment is created and linked to the context object
     * @param context The context this fragment is currently linked to
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        Activity activity = (Activity)context;
    }


    /**
     * Called when the fragment is initially created
     * @param savedInstance The fragment's saved state
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        // onAttach has already set context. The adapter is created once per fragment, not once per
        // view.
        super.onCreate(savedInstance);

        // Create the help articles adapter
         adapter = new HelpArticlesAdapter(context);
    }


    /**
     * Inflates the fragment's view
     * @param container The view group holding the fragment
     * @param savedInstance The instance state
     * @return Returns the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstance) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings_detail_support, container, false);

        // Setup layout manager
        LinearLayoutManager manager = new EnhancedLinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        // Setup recycler view
        recycler = (RecyclerView)fragmentView.findViewById(R.id.settings_detail_article_recycler);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);

        // Setup loader helper
        ProgressBar loader = (ProgressBar)fragmentView.findViewById(R.id.support_list_loader);
        loaderHelper = new DelayedProgress(context, loader);
        return fragmentView;
    }


    /**
     * Called when the fragment is created and linked to the context object
     * @param activity The activity this fragment is currently linked to
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older platforms call this overload instead of onAttach(Context); it sets the same
        // context.
        this.context = activity;
    }


    /**
     * Loads support articles from the server
     */
    private void loadArticles() {
        loaderHelper.show();
        ApiParams params = new ApiParams();
        // Only articles with category id 7 are requested; the value is fixed here.
        params.addParam("cat_id", 7);

        // Load articles from the server
        api.sendAsync(ApiEndpoint.HELP_LIST_ARTICLES, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Only a successful response replaces the articles. Articles keep the server's
                // order.
                if (response.isSuccess()) {
                    JsonNode articlesJson = response.getBody().get("articles");
                    ArrayList<Story> articles = new ArrayList<>();

                    // Create all articles from their json
                    for (int i = 0; i < articlesJson.size(); i++) {
                        articles.add(new Story(articlesJson.get(i)));
                    }
                    adapter.setArticles(articles);
                    loaderHelper.hide();
                }
            }

            @Override
            public void onTimeout(Exception ex) {
                // Timeouts and errors hide the loader and keep whatever articles are already
                // shown.
                loaderHelper.hide();
            }

            @Override
            public void onError(Exception ex) {
                loaderHelper.hide();
            }
        });
    }
}
