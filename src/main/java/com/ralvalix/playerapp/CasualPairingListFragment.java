/*
 * Shows the casual games in a recycler view and offers a button that starts a new game by moving
 * to game system selection. onCreateView finds the first RecyclerView among the layout's direct
 * children and picks a linear or grid layout from the column count in the arguments. It then
 * registers the view and this fragment with CasualPairingContent, starts the load, and attaches an
 * adapter built on CasualPairingContent.PAIRINGS and the host's listener.
 */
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

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class CasualPairingListFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to 1, a single-column list, when the fragment has no arguments.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    public ProgressDialog progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CasualPairingListFragment() {
    }

    public static CasualPairingListFragment newInstance(int columnCount) {
        CasualPairingListFragment fragment = new CasualPairingListFragment();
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
        View view = inflater.inflate(R.layout.fragment_casual_pairing_list_list, container, false);

        Button btnNewGame = (Button) view.findViewById(R.id.btnNewGame);
        btnNewGame.setOnClickListener(this);

        getActivity().setTitle("Casual Games");

        // Set the adapter
        View caller = null;
        // Only direct children are scanned and the first RecyclerView wins; with none, no load
        // starts and no adapter is set.
        for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if(((ViewGroup) view).getChildAt(i) instanceof RecyclerView) {
                caller = ((ViewGroup) view).getChildAt(i);
                break;
            }
        }
        if (caller instanceof RecyclerView) {
            Context context = caller.getContext();
            RecyclerView recyclerView = (RecyclerView) caller;
            // Example: a count of 1, as the creation screen passes, gives a vertical list; 0 or
            // less also gives a list, and 3 gives a three-column grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The view and this fragment are handed to CasualPairingContent before
            // loadCasualPairings is called.
            CasualPairingContent.setCaller(recyclerView);
            CasualPairingContent.setFragment(this);
            CasualPairingContent.loadCasualPairings(getContext());
            recyclerView.setAdapter(new MyCasualPairingListRecyclerViewAdapter(CasualPairingContent.PAIRINGS, mListener));
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the interface throws; mListener is set here before
        // onCreateView hands it to the adapter.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnNewGame) {
            //Select game system
            GameSystemFragment gsFrag = GameSystemFragment.newInstance(1);
            // Uses the same back stack name, "eventList", as the creation screen's success
            // transaction.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, gsFrag).addToBackStack("eventList").commit();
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
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPCasualPairing item);
    }
}
