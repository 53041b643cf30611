package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Home screen: the my-events tabs CURRENT / UPCOMING / PAST. The tabs only display
 * EventContent's lists; this fragment starts the my-events load that fills them.
 */
public class EventListTabFragment extends Fragment {

    /**
     * Shown and hidden by EventContent while the my-events load runs.
     */
    public ProgressDialog progress;

    private OnFragmentInteractionListener mListener;

    /**
     * Public so EventList can create the start screen by reflection.
     */
    public EventListTabFragment() {
    }

    public static EventListTabFragment newInstance() {
        EventListTabFragment fragment = new EventListTabFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list_tab, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Child fragment manager, so the tab fragments belong to this fragment.
        viewPager.setAdapter(new EventListViewPagerAdapter(getChildFragmentManager()));
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // tabFrag must be set before the load, which reaches the activity through it.
        EventContent.tabFrag = this;
        EventContent.loadEvents(EventContent.VIEWTYPE_MYEVENTS);

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
