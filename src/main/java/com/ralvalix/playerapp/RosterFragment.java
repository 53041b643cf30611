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
 * A fragment representing a list of roster entries.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class RosterFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private int mColumnCount = 1;
    /**
     * Used when the fragment is created without arguments.
     */
    private String eventId = "0";
    private OnListFragmentInteractionListener mListener;

    public ProgressDialog progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RosterFragment() {
    }

    public static RosterFragment newInstance(int columnCount, String eventId) {
        RosterFragment fragment = new RosterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_roster_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            // Only reached when the layout root is a RecyclerView; otherwise no roster is loaded.
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // A column count of 1 or below gives a single-column list.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // These static hooks must be set before loading, because the loader shows its dialog
            // through this fragment and notifies this view.
            RosterContent.setCaller(recyclerView);
            RosterContent.setFragment(this);

            // Loading starts before the adapter is attached. The adapter wraps the same shared
            // list, so rows added by the callbacks show up once they notify.
            RosterContent.loadPlayers(eventId);

            recyclerView.setAdapter(new MyRosterRecyclerViewAdapter(RosterContent.DISPLAYED_PLAYERS, mListener));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Empties the shared list that the adapter also holds, so the next view starts blank.
        RosterContent.clearPlayers();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that is not a listener fails immediately.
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
        void onListFragmentInteraction(Player item);
    }
}
