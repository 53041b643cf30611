/*
 * Lists the team pairings of one event round in a RecyclerView with a header row. newInstance
 * stores the column count, event id and round in the arguments, and onCreate reads them back.
 * onCreateView works only if the inflated root is a RecyclerView: it picks a list or grid layout,
 * points the static TeamPairingsContent at this event, view and fragment, starts
 * loadFirebasePairings for the round and attaches an adapter over TeamPairingsContent.PAIRINGS.
 * Row interactions go to the host activity, which must implement
 * OnListFragmentInteractionListener.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of team pairings.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class TeamPairingFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private static final String ARG_EVENT_ROUND = "event-round";

    public ProgressDialog progress;

    private int mColumnCount = 1;
    /**
     * These defaults apply only when the fragment is created without arguments.
     */
    private String eventId = "0";
    private String round = "1";

    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TeamPairingFragment() {
    }

    @SuppressWarnings("unused")
    public static TeamPairingFragment newInstance(int columnCount, String eventId, String round) {
        TeamPairingFragment fragment = new TeamPairingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        args.putString(ARG_EVENT_ROUND, round);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
            // Bundle.getString returns null for an absent key, and the parse below then falls back
            // to round 1.
            round = getArguments().getString(ARG_EVENT_ROUND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_teampairing_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            int roundInt = 1;
            // The round is kept as a String and parsed here: "3" gives 3, while null or "abc"
            // leaves the default of 1.
            try{roundInt = Integer.parseInt(round);}catch(Exception e){}

            // Call to load team pairings
            TeamPairingsContent.setEventId(eventId);
            TeamPairingsContent.setCaller(recyclerView);
            TeamPairingsContent.setFragment(this);

            // The event id, caller and fragment are set on the shared content class before the
            // load starts, and the adapter below is built on its PAIRINGS list.
            TeamPairingsContent.loadFirebasePairings(roundInt);

            MyTeamPairingRecyclerViewAdapter adapter = new MyTeamPairingRecyclerViewAdapter(TeamPairingsContent.PAIRINGS, mListener);

            // Add the header
            View adapterHeader = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_teampairing_list_header, container, false);
            // The header is inflated with the container's context and added before the adapter is
            // set on the view.
            adapter.addHeader(adapterHeader);

            // Set the adapter
            recyclerView.setAdapter(adapter);

        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching throws at once if the host does not implement the listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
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
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPPairingListModel item, boolean eventHasStartedOrIsClosed);
    }
}
