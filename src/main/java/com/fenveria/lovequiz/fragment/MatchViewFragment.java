package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AppState;
import com.fenveria.lovequiz.Helper.BaseFragment2;
import com.fenveria.lovequiz.ui.MatchViewController;

/**
 * A fragment showing the match view
 */
public class MatchViewFragment extends BaseFragment2 {

    // Match controller
    private MatchViewController matchController;

    // Misc
    private Context context;
    /**
     * Kept from onCreateView so onActivityCreated can hand it to the controller.
     */
    private View view;


    /**
     * Creates a new instance of the match view fragment
     * @return Returns a new instance of the match view fragment
     */
    public static MatchViewFragment newInstance() {
        return new MatchViewFragment();
    }


    @Override
    public void onMenuItemSelected(MenuItem item) {

    }


    /**
     * Called when all views have been created
     * @param savedInstance The fragment's saved state
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        // The controller needs both the context from onAttach and the view from onCreateView, and
        // both are set by this point. Click listeners are bound before the first refresh draws the
        // view.
        super.onActivityCreated(savedInstance);

        // Create the match controller
        matchController = new MatchViewController(context, view);
        matchController.bindClickListeners();

        // Display the view
        matchController.refresh();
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
        super.onCreate(savedInstance);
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
        view = inflater.inflate(R.layout.fragment_match_view, container, false);
        return view;
    }


    /**
     * Called when the fragment has been destroyed
     */
    @Override
    public void onDestroy() {
        if (matchController != null) AppState.getInstance().removeBadgeListener(matchController);
        super.onDestroy();
    }


    /**
     * Called when the fragment is detached from the context
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Called when this fragment is resumed
     */
    @Override
    public void onResume() {
        // matchController is created in onActivityCreated, which the framework calls before
        // onResume, so it is non-null here. Each resume refreshes the questions and the teaser
        // state.
        super.onResume();

        // Refresh the questions if needed
        matchController.refreshQuestions();
        matchController.updateTeaserState();
    }


    /**
     * Called when the user returns from an activity in this tab
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data Result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * Called to save instance state to a bundle
     * @param out The bundle to place the state information
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Resets the fragment's transient state
     */
    @Override
    public void resetState() {
    }



    /**
     * Called when the tab selection changes
     * @param index The tab index
     */
    @Override
    public void onTabChanged(int index) {

    }

    @Override
    public boolean canSwipe() {
        // This view never blocks swiping between tabs.
        return true;
    }

    /** Returns the view name */
    @Override
    public String getViewName() {
        // The fixed name reported for this fragment is "Home".
        return "Home";
    }


    /**
     * Called when the fragment is created and linked to the context object
     * @param activity The activity this fragment is currently linked to
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On older platforms this overload supplies the context that the controller later
        // receives.
        this.context = activity;
    }
}
