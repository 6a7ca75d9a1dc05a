/*
 * Hosts the photo match screen. It inflates the layout and hands the view and the host context to
 * a PhotoMatchPresenter, which sets up its widgets.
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
import com.fenveria.lovequiz.ui.PhotoMatchPresenter;

public class PhotoMatchFragment extends Fragment {

    private Context context;
    private View view;

    private PhotoMatchPresenter presenter;


    public static PhotoMatchFragment newInstance() {
        PhotoMatchFragment fragment = new PhotoMatchFragment();

        return fragment;
    }

    public PhotoMatchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_photo_match, container, false);

        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs in onActivityCreated because both inputs exist by then: context from onAttach and
        // view from onCreateView. The presenter is built again each time this runs.
        presenter = new PhotoMatchPresenter(context, view);
        presenter.initViews();
    }


    /**
     * Nothing extra is saved; after recreation the presenter is built afresh in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.context = activity;
    }


    /**
     * Either overload leaves context as the host, so the presenter gets it whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

    }

}
