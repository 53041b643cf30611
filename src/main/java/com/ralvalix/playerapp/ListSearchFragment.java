package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Search of submitted army lists. The header shows the current filter and opens the filter dialog;
 * the rows are the events found, each followed by its placings.
 */
public class ListSearchFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    public ProgressDialog progress;
    private int mColumnCount = 1;
    /**
     * The filter dialog opens on the first view only, not when the view is rebuilt on Back.
     */
    private boolean filterShown = false;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ListSearchFragment() {
    }

    public static ListSearchFragment newInstance(int columnCount) {
        ListSearchFragment fragment = new ListSearchFragment();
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
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_search_list, container, false);
        getActivity().setTitle("List Search");

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // The search parameters keep their values between visits; the defaults are set once.
            if (ListSearchContent.startDate == null) {
                ListSearchContent.setDefaults();
            }
            ListSearchContent.setCaller(recyclerView);
            ListSearchContent.setFragment(this);

            MyListSearchRecyclerViewAdapter adapter = new MyListSearchRecyclerViewAdapter(ListSearchContent.LISTS, mListener);
            // The header is inflated without being attached. The adapter places it above the rows.
            View header = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_list_search_header, container, false);
            adapter.addHeader(header);
            recyclerView.setAdapter(adapter);

            if (!filterShown) {
                filterShown = true;
                DialogFragment fragment = new ListSearchFilterFragment();
                fragment.show(getActivity().getSupportFragmentManager(), "fragment_list_search_filter_dialog");
            }
        }
        return view;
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
        void onListFragmentInteraction(ListSearchEntry item);
    }
}
