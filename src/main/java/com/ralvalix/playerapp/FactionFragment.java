/*
 * Dialog that lists the factions of one game system and lets the user confirm one for player 1 or
 * 2. Column count, game system code and player number arrive through the arguments bundle.
 * onCreateView registers this fragment and its RecyclerView with FactionContent, binds an adapter
 * to the shared FactionContent.FACTIONS list and then calls loadFactions for the chosen system.
 * The confirm button reads the static FactionContent.selectedArmy and passes it, with the player
 * number, to FactionContent.playerFrag.setFaction.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Dialog for picking a faction (army) of a game system for player 1 or 2 of a new casual game.
 * The confirm button hands FactionContent.selectedArmy back to the creation form.
 */
public class FactionFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_GAME_SYSTEM_CODE = "game-system-code";
    private static final String ARG_PLAYER_NUMBER = "player-number";
    /**
     * Public, and not used inside this class.
     */
    public ProgressDialog progress;
    /**
     * One or less gives a single-column list; anything above gives a grid with that many columns.
     */
    private int mColumnCount = 1;
    /**
     * Used as the lookup key into BCPGameSystem.ALL_GAME_SYSTEMS when the load starts.
     */
    private int gameSystemCode;
    /**
     * Defaults stay only when there are no arguments.
     */
    private int playerNumber = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FactionFragment() {
    }

    /**
     * Values travel in the arguments bundle, so a fragment recreated by the fragment manager reads
     * the same settings again.
     */
    public static FactionFragment newInstance(int columnCount, int gameSystemCode, int playerNumber) {
        FactionFragment fragment = new FactionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putInt(ARG_GAME_SYSTEM_CODE, gameSystemCode);
        args.putInt(ARG_PLAYER_NUMBER, playerNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the defaults stay: one column, game system code 0, player 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            gameSystemCode = getArguments().getInt(ARG_GAME_SYSTEM_CODE);
            playerNumber = getArguments().getInt(ARG_PLAYER_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faction_list, container, false);

        Button btnSaveFaction = (Button) view.findViewById(R.id.btnSaveFaction);
        btnSaveFaction.setOnClickListener(this);

        // Set the adapter
        View caller = view.findViewById(R.id.list);
        // If R.id.list is not a RecyclerView, no adapter is set and no load starts; only the
        // confirm button works.
        if (caller instanceof RecyclerView) {
            Context context = caller.getContext();
            RecyclerView recyclerView = (RecyclerView) caller;
            // For example, columnCount 0 or 1 gives a LinearLayoutManager, and columnCount 3 gives
            // a three-column grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Both are static registrations on FactionContent, made before loadFactions is called.
            FactionContent.setFragment(this);
            FactionContent.setCaller(recyclerView);
            // The adapter gets the shared FACTIONS list itself, not a copy of it, and the host
            // listener that onAttach stored earlier.
            recyclerView.setAdapter(new MyFactionRecyclerViewAdapter(FactionContent.FACTIONS, mListener));
            FactionContent.loadFactions(BCPGameSystem.ALL_GAME_SYSTEMS.get(gameSystemCode));
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the confirm button is wired to this listener.
        if (view.getId() == R.id.btnSaveFaction) {
            // Nothing in this class clears selectedArmy, so a choice made in an earlier opening of
            // the dialog still passes this check.
            if (FactionContent.selectedArmy != null) {
                FactionContent.playerFrag.setFaction(playerNumber, FactionContent.selectedArmy);
                dismiss();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "You must select a faction to save.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so the dialog cannot
        // run without one.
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
        void onListFragmentInteraction(FactionEntry item);
    }
}
