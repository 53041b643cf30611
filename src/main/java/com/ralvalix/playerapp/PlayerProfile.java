/*
 * Dialog that shows one player's placing at an event and a list of that player's metrics.
 * newInstance stores the player and event ids as arguments, and onCreate reads them back.
 * onCreateView fills the header from the static PlayerProfileContent.placing, which must be set
 * before the view is built. It then registers its recycler view and itself with
 * PlayerProfileContent and starts the metrics load. The adapter works on the shared
 * PlayerProfileContent.METRICS list, which the load fills and then refreshes through the
 * registered recycler view. The host must implement OnListFragmentInteractionListener.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PlayerProfile extends DialogFragment {

    private static final String ARG_PLAYER_ID = "playerId";
    private static final String ARG_EVENT_ID = "eventId";
    /**
     * Null when the fragment was created without arguments; passed straight to loadMetrics.
     */
    private String mPlayerId;
    private String mEventId;

    /**
     * Handed to the metrics adapter, which reports item interactions to the host through it.
     */
    private OnListFragmentInteractionListener mListener;
    private OnListFragmentInteractionListener mListener2;

    private TextView txtPlacing;
    private TextView playerName;
    public TextView playerArmy;
    /**
     * Created and dismissed by PlayerProfileContent while the metrics load.
     */
    public ProgressDialog progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlayerProfile() {
    }

    /**
     * The ids go into the argument bundle so they come back in onCreate after the fragment is
     * recreated.
     */
    public static PlayerProfile newInstance(String playerId, String eventId) {
        PlayerProfile fragment = new PlayerProfile();
        Bundle args = new Bundle();
        args.putString(ARG_PLAYER_ID, playerId);
        args.putString(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so it applies when the dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPlayerId = getArguments().getString(ARG_PLAYER_ID);
            mEventId = getArguments().getString(ARG_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_profile, container, false);

        txtPlacing = (TextView) view.findViewById(R.id.txtPlacing);
        playerName = (TextView) view.findViewById(R.id.playerName);
        playerArmy = (TextView) view.findViewById(R.id.playerArmy);

        // Without a placing or its player, placeholder text is shown and the army line is hidden
        // but keeps its space.
        if (PlayerProfileContent.placing == null || PlayerProfileContent.placing.player == null) {
            txtPlacing.setText("?");
            playerName.setText("Player Not Found");
            playerArmy.setVisibility(View.INVISIBLE);
        } else {
            // The placing value is truncated to a whole number, so 3.0 shows "3" and 2.7 shows
            // "2".
            txtPlacing.setText(String.valueOf(new Double(PlayerProfileContent.placing.placing).intValue()));
            playerName.setText(PlayerProfileContent.placing.player.name);
            // Army and team are joined with a dash, e.g. "Orcs - Red".
            playerArmy.setText(PlayerProfileContent.placing.player.armyName + " - " + PlayerProfileContent.placing.player.teamName);
        }

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.metricsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Registered before loadMetrics runs, because its callback refreshes this view's adapter
        // and the progress dialog is shown on the registered fragment.
        PlayerProfileContent.setMetricsCaller(recyclerView);
        PlayerProfileContent.setFragment(this);
        PlayerProfileContent.loadMetrics(mPlayerId, mEventId);
        // The adapter holds the shared METRICS list itself, so the items loadMetrics adds later
        // appear once it notifies.
        recyclerView.setAdapter(new MyPlayerProfileMetricsRecyclerViewAdapter(PlayerProfileContent.METRICS, mListener));

        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binds the host as listener and fails fast when it does not implement the interface.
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
        // Cleared on detach; an adapter built earlier still holds the reference it was given.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called for a metric row, while the other overload is for a pairing row.
         */
        void onListFragmentInteraction(PlayerProfileMetricsItem item);
        void onListFragmentInteraction(BCPPairingListModel item);
    }
}
