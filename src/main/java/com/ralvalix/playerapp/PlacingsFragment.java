/*
 * Shows the placings of one event in a RecyclerView, taking its column count and event id from the
 * arguments set by newInstance. When the view is created it registers the list and itself with
 * PlacingsContent, starts the load, and binds an adapter over PlacingsContent.PLACINGS with a
 * header row. Destroying the view clears that shared data, and the hosting context must implement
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

public class PlacingsFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private int mColumnCount = 1;
    /**
     * Defaults, used only when the fragment is created without an arguments bundle.
     */
    private String eventId = "0";
    private OnListFragmentInteractionListener mListener;
    /**
     * Created, shown and dismissed by PlacingsContent's loading helpers, not by this class.
     */
    public ProgressDialog progress;

    public PlacingsFragment() {
    }

    @SuppressWarnings("unused")
    public static PlacingsFragment newInstance(int columnCount, String eventId) {
        PlacingsFragment fragment = new PlacingsFragment();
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
        View view = inflater.inflate(R.layout.fragment_placings_list, container, false);
        MyPlacingsRecyclerViewAdapter adapter;

        // Set the adapter
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // One column or fewer gives a plain vertical list; any higher count gives a grid with
            // that many columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // These registrations must come before the load, because the load shows a dialog on
            // this fragment and each delivery notifies this RecyclerView's adapter.
            PlacingsContent.setCaller(recyclerView);
            PlacingsContent.setFragment(this);
            PlacingsContent.loadFirebasePlacings(eventId);
            // The adapter holds the shared PLACINGS list itself, so later refills by
            // PlacingsContent appear after notifyDataSetChanged without a new adapter.
            adapter = new MyPlacingsRecyclerViewAdapter(PlacingsContent.PLACINGS, mListener, eventId);
            // Inflate the header view at position 0
            View headerView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_placings_list_header, container, false);
            adapter.addHeader(headerView);
            recyclerView.setAdapter(adapter);

        }
        return view;
    }

    @Override
    public void onDestroyView(){
        PlacingsContent.clearData();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attach fail at once rather than on a
        // later item interaction.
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
        // Cleared so the fragment holds no reference to the host it was detached from.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Placing item);
    }
}
