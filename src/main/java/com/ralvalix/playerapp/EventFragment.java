/*
 * Shows one of EventContent's shared lists in a RecyclerView and starts the load that fills it.
 * Arguments set the column count, view type, search mode and datesViewed. datesViewed is -1 for an
 * untabbed instance, or one of the past, current or future tab values. An untabbed instance
 * registers its view and itself with EventContent, then starts a normal load or a search. A tab
 * instance only registers its view and shows its list, which a my-events load fills. The host
 * activity must implement OnListFragmentInteractionListener, which is handed to each adapter.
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

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class EventFragment extends Fragment {

    /**
     * Bundle keys written by the two factories and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_VIEW_TYPE = "view-type";
    private static final String ARG_SEARCH = "search";
    private static final String ARG_DATES_VIEWED = "dates-viewed";

    private int mColumnCount = 1;
    /**
     * Search range and text. They are filled from sticky EventBus events when those are present;
     * otherwise whatever they already hold is passed to the search.
     */
    public Date fromDate;
    public Date toDate;
    public String searchString;

    /**
     * Loading dialog that EventContent creates and dismisses during untabbed loads.
     */
    public ProgressDialog progress;

    /**
     * Kept when no arguments are set, together with one column, no search and the untabbed
     * datesViewed.
     */
    private int viewType = EventContent.VIEWTYPE_MYEVENTS;

    private int datesViewed = -1;

    private boolean search = false;

    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EventFragment() {
    }

    /**
     * Untabbed instance: datesViewed is fixed at -1, so it uses EVENTS and starts its own load.
     */
    public static EventFragment newInstance(int columnCount,int viewType,boolean search) {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putInt(ARG_VIEW_TYPE, viewType);
        args.putBoolean(ARG_SEARCH, search);
        args.putInt(ARG_DATES_VIEWED,-1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tab instance showing one DATES_VIEWED list, with one column, the my-events type and no
     * search.
     */
    public static Fragment getInstance(int datesViewed){
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, 1);
        args.putInt(ARG_VIEW_TYPE, EventContent.VIEWTYPE_MYEVENTS);
        args.putBoolean(ARG_SEARCH, false);
        args.putInt(ARG_DATES_VIEWED,datesViewed);
        EventFragment fragment = new EventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the field defaults stay in effect.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            viewType = getArguments().getInt(ARG_VIEW_TYPE);
            search = getArguments().getBoolean(ARG_SEARCH);
            datesViewed = getArguments().getInt(ARG_DATES_VIEWED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Nothing is wired up unless the inflated root is itself a RecyclerView; the view is
        // returned either way.
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        getActivity().setTitle("Events");

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }


            // The view is registered before any load starts, so the load's callback can reach it.
            // Tabs register only their own view; the untabbed instance also becomes the dialog
            // owner.
            switch(datesViewed){
                case EventContent.DATES_VIEWED_CURRENT:
                    EventContent.currentCaller = recyclerView;
                    break;
                case EventContent.DATES_VIEWED_FUTURE:
                    EventContent.futureCaller = recyclerView;
                    break;
                case EventContent.DATES_VIEWED_PAST:
                    EventContent.pastCaller = recyclerView;
                    break;
                default:
                    EventContent.setCaller(recyclerView);
                    EventContent.setFragment(this);
                    break;
            }




            if (search) {
                // Sticky events are removed as they are read, so a later view creation does not
                // repeat the same search. The text is read only when dates were posted.
                SearchDates dates = EventBus.getDefault().removeStickyEvent(SearchDates.class);
                if (dates != null) {
                    fromDate = dates.fromDate;
                    toDate = dates.toDate;

                    String strSearch = EventBus.getDefault().removeStickyEvent(String.class);
                    if (strSearch != null){
                        searchString = strSearch;
                    }
                }
                EventContent.loadEvents(viewType, fromDate, toDate, searchString);
            }else{

                // Tab instances start no load; their lists change only when a my-events load runs.
                switch(datesViewed){
                    case EventContent.DATES_VIEWED_CURRENT:

                        break;
                    case EventContent.DATES_VIEWED_FUTURE:

                        break;
                    case EventContent.DATES_VIEWED_PAST:

                        break;
                    default:
                        EventContent.loadEvents(viewType);
                        break;
                }
            }


            // Each adapter wraps the shared list object itself, so the rows EventContent adds show
            // up once that adapter is notified.
            switch(datesViewed){
                case EventContent.DATES_VIEWED_CURRENT:
                    recyclerView.setAdapter(new MyEventRecyclerViewAdapter(EventContent.EVENTS_CURRENT, mListener));
                    break;
                case EventContent.DATES_VIEWED_FUTURE:
                    recyclerView.setAdapter(new MyEventRecyclerViewAdapter(EventContent.EVENTS_FUTURE, mListener));
                    break;
                case EventContent.DATES_VIEWED_PAST:
                    recyclerView.setAdapter(new MyEventRecyclerViewAdapter(EventContent.EVENTS_PAST, mListener));
                    break;
                default:
                    recyclerView.setAdapter(new MyEventRecyclerViewAdapter(EventContent.EVENTS, mListener));
                    break;
            }


        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener fails at once with a RuntimeException.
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
     * Interface the host activity implements; it is given to each adapter along with an EventItem
     * list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(EventItem item);
    }
}
