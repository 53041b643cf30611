package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

/**
 * The roster of my team in a team event. EventInfo posts the team as a sticky TeamPlayer before
 * opening it. The add button opens PlayerRegistrationFragment for a new team player.
 */
public class TeamRosterFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private int mColumnCount = 1;
    private String eventId = "0";
    private TeamPlayer teamPlayer;
    private OnListFragmentInteractionListener mListener;
    public ProgressDialog progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TeamRosterFragment() {
    }

    public static TeamRosterFragment newInstance(int columnCount, String eventId) {
        TeamRosterFragment fragment = new TeamRosterFragment();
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
        // Removing the sticky event consumes it; the team is kept for later reloads of the view.
        teamPlayer = EventBus.getDefault().removeStickyEvent(TeamPlayer.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_roster_list, container, false);

        Button btnAddPlayer = (Button) view.findViewById(R.id.btnAddPlayer);
        btnAddPlayer.setOnClickListener(this);

        // Set the adapter
        View caller = view.findViewById(R.id.list);
        if (caller instanceof RecyclerView) {
            Context context = caller.getContext();
            RecyclerView recyclerView = (RecyclerView) caller;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            TeamRosterContent.setCaller(recyclerView);
            TeamRosterContent.setFragment(this);
            recyclerView.setAdapter(new MyTeamRosterRecyclerViewAdapter(TeamRosterContent.PLAYERS, mListener));
            TeamRosterContent.loadPlayers(eventId, teamPlayer);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddPlayer) {
            // No sticky Player is posted, so the dialog creates a new player for the team.
            PlayerRegistrationFragment registration = PlayerRegistrationFragment.newInstance();
            registration.show(getActivity().getSupportFragmentManager(), "fragment_player_registration");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        void onListFragmentInteraction(Player item, boolean isTeam);
    }
}
