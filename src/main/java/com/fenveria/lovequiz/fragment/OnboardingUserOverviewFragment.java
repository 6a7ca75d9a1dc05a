/*
 * Shows a grid preview of users during onboarding and carries the collected signup data on to
 * registration. Outside code feeds it in two ways. addUsers merges ApiParams into one shared
 * params object that the grid adapter also holds. updateUsers gives the adapter a user list and
 * updates the title count. Tapping the register button turns that same params object into the
 * intent that starts RegisterActivity, so only data merged before the tap is sent.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.RegisterActivity;
import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.adapter.OnboardingAdapter;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.model.User;

import java.util.ArrayList;

public class OnboardingUserOverviewFragment extends BaseFragment3 implements View.OnClickListener {
    private Context context;
    private Activity activity;

    /**
     * Created in the constructor, so addUsers can merge into it even before the view exists. The
     * same instance is handed to the adapter.
     */
    private ApiParams params;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private OnboardingAdapter adapter;

    private Button registerButton;
    private TextView titleView;


    public static OnboardingUserOverviewFragment newInstance() {
        OnboardingUserOverviewFragment fragment = new OnboardingUserOverviewFragment();
        return fragment;
    }

    public OnboardingUserOverviewFragment() {
        super();
        params = new ApiParams();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View view  = inflater.inflate(R.layout.fragment_onboarding_user_preview, container, false);


        // Init Views
        titleView = (TextView) view.findViewById(R.id.onboarding_user_overview_title);

        recyclerView = (RecyclerView) view.findViewById(R.id.onboarding_preview_recycler);
        adapter = new OnboardingAdapter(context, recyclerView, params);

        // Three columns laid out vertically, so users fill rows of three from the top.
        layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Keeps up to 16 off-screen item views ready for reuse without rebinding, about five rows
        // of three plus one.
        recyclerView.setItemViewCacheSize(16);


        registerButton = (Button) view.findViewById(R.id.onboarding_register);
        registerButton.setOnClickListener(this);



        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.onboarding_register) {
            Intent intent = new Intent(activity, RegisterActivity.class);
            // The extra key "data" holds the params as a JSON string, reflecting every addUsers
            // call made so far.
            intent.putExtra("data", params.toJsonString());

            activity.startActivity(intent);

        }
    }


    public void updateUsers(final SparseArray<User> users) {


        adapter.setItems(users);

        // Only the title change is posted to the main thread. The format string receives
        // users.size() as its argument, so a list of 5 users passes 5.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                titleView.setText(String.format(context.getResources().getString(R.string.onboarding_user_overview_title), users.size()));

            }
        });

    }


    @Override
    public void addUsers(ArrayList<ApiParams> users) {

        // Null entries are skipped, and the rest are merged into params in list order.
        for (int i = 0; i < users.size(); i++) {
            if(users.get(i) != null) {
                params.putAll(users.get(i));
            }
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        this.context = activity;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // The cast requires the host to be an Activity; any other Context throws
        // ClassCastException here.
        this.activity = (Activity) context;

    }


    /**
     * The load callbacks do nothing, isRefreshing and isEnabled report false, and getParams
     * returns null instead of the params field.
     */
    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadEnd() {

    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public ApiParams getParams() {
        return null;
    }

    @Override
    public String getScreenName() {
        return "OnboardingUserOverview";
    }
}
