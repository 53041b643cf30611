/*
 * Shows game systems in a list or grid and lets the user pick one before moving on to pairing
 * creation. onCreate reads the column count that newInstance stored in the arguments. onCreateView
 * then sets up the RecyclerView's layout manager, hands the RecyclerView and this fragment to
 * GameSystemContent, loads the systems and attaches an adapter over GameSystemContent.GAMESYSTEMS
 * with the host's listener. The host activity must implement OnListFragmentInteractionListener,
 * because onAttach throws otherwise. The save button reads the static
 * GameSystemContent.selectedGameSystem and swaps in CasualPairingCreationFragment for that
 * system's code.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class GameSystemFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    public ProgressDialog progress;
    /**
     * Stays 1 when no arguments are set, which gives a single-column linear list.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach; handed to the adapter so item interactions reach
     * the host activity.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GameSystemFragment() {
    }

    /**
     * The count goes into the arguments Bundle rather than only a field, so onCreate can read it
     * again when the framework recreates the fragment through the empty constructor.
     */
    @SuppressWarnings("unused")
    public static GameSystemFragment newInstance(int columnCount) {
        GameSystemFragment fragment = new GameSystemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gamesystem_list, container, false);

        Button btnSaveGamesystem = (Button) view.findViewById(R.id.btnSaveGamesystem);
        //using onClickListener interface
        btnSaveGamesystem.setOnClickListener(this);

        // Set the adapter
        View caller = null;
        // Only direct children of the root are searched, and the first RecyclerView found wins;
        // the root must be a ViewGroup for these casts. If no RecyclerView is found, no layout
        // manager or adapter is set.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        {
            View nextChild = ((ViewGroup) view).getChildAt(i);
            if (nextChild instanceof RecyclerView) {
                caller = nextChild;
                break;
            }
        }

        if (caller instanceof RecyclerView) {
            Context context = caller.getContext();
            RecyclerView recyclerView = (RecyclerView) caller;
            // Example: a count of 0 or 1 gives a vertical LinearLayoutManager, while 3 gives a
            // three-column GridLayoutManager.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // The RecyclerView and this fragment are handed to GameSystemContent before
            // loadGameSystems runs, and the adapter is built afterwards over the same static
            // GAMESYSTEMS collection.
            GameSystemContent.setCaller(recyclerView);
            GameSystemContent.setFragment(this);
            GameSystemContent.loadGameSystems();
            recyclerView.setAdapter(new MyGameSystemRecyclerViewAdapter(GameSystemContent.GAMESYSTEMS, mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host cannot receive item interactions.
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

    @Override
    public void onClick(View view) {
        //respond to clicks
        if (view.getId()== R.id.btnSaveGamesystem)
        {
            // selectedGameSystem is static state in GameSystemContent, so a selection stays in
            // place until something there changes it.
            if(GameSystemContent.selectedGameSystem != null) {
                CasualPairingCreationFragment newFragment = CasualPairingCreationFragment.newInstance(GameSystemContent.selectedGameSystem.code);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Replaces whatever flContent holds and records the step under the back-stack name
                // "eventList", so Back returns to this list.
                transaction.replace(R.id.flContent, newFragment).addToBackStack("eventList").commit();
            }
            else {
                Toast.makeText(getActivity().getApplicationContext(), "You must select a game system to save.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the GameSystemEntry the user interacted with.
         */
        void onListFragmentInteraction(GameSystemEntry item);
    }


}
