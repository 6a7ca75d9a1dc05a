/*
 * Hosts the list of photo match likes. It inflates its layout and, once the activity is created,
 * builds a PhotoMatchLikesPresenter from the host context and the view and asks it to refresh the
 * likes.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.ui.PhotoMatchLikesPresenter;

public class PhotoMatchLikesFragment extends Fragment {

    private Context context;
    private View view;

    private PhotoMatchLikesPresenter presenter;


    public static PhotoMatchLikesFragment newInstance() {
        PhotoMatchLikesFragment fragment = new PhotoMatchLikesFragment();

        return fragment;
    }

    public PhotoMatchLikesFragment() {
        // Required empty public constructor
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_photo_match_likes, container, false);

        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Context comes from onAttach and view from onCreateView, both earlier in the lifecycle,
        // so both are set here. Each time this runs, a new presenter is built and the likes are
        // fetched again.
        presenter = new PhotoMatchLikesPresenter(context, view);
        presenter.refreshLikes();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.context = activity;
    }
}
