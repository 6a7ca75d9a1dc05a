/*
 * Hosts the photo match matches list. It hands the work to a PhotoMatchMatchesController, built
 * from the host context and the inflated view once the activity is created.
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
import com.fenveria.lovequiz.ui.PhotoMatchMatchesController;

public class PhotoMatchMatchesFragment extends Fragment {

    private Context context;
    private View view;

    private PhotoMatchMatchesController presenter;


    public static PhotoMatchMatchesFragment newInstance() {
        PhotoMatchMatchesFragment fragment = new PhotoMatchMatchesFragment();

        return fragment;
    }

    public PhotoMatchMatchesFragment() {
        // Required empty public constructor
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_photo_match_matches, container, false);

        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because the view and context are both set by now.
        // Each recreation creates a new controller and calls loadFirstPage again.
        presenter = new PhotoMatchMatchesController(context, view);

        presenter.loadFirstPage();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both overloads record the same host as context.
        this.context = context;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.context = activity;
    }
}
