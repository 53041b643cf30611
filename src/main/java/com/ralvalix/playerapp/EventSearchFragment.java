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
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class EventSearchFragment extends Fragment
{

    // the fragment initialization parameters
    private static final String ARG_COLUMN_COUNT = "column-count";
    ProgressDialog progress;
    /**
     * The grid defaults to one column when no argument was supplied.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EventSearchFragment()
    {
    }

    @SuppressWarnings("unused")
    public static EventSearchFragment newInstance( int columnCount )
    {
        EventSearchFragment fragment = new EventSearchFragment();
        Bundle args = new Bundle();
        args.putInt( ARG_COLUMN_COUNT, columnCount );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        if ( getArguments() != null )
        {
            mColumnCount = getArguments().getInt( ARG_COLUMN_COUNT );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState )
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_eventsearch_list, container, false );
        getActivity().setTitle( "Event Search" );

        // Set the adapter
        if ( view instanceof RecyclerView )
        {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // A count of 1 or less uses a vertical list. Any larger count uses a grid with that
            // many columns.
            if ( mColumnCount <= 1 )
            {
                recyclerView.setLayoutManager( new LinearLayoutManager( context ) );
            }
            else
            {
                recyclerView.setLayoutManager( new GridLayoutManager( context, mColumnCount ) );
            }

            // set the caller for asynch load until loaded on display.

            EventSearchContent.setCaller( recyclerView );
            // The RecyclerView and this fragment are registered statically. Asynchronous search
            // results can then refresh the list and reach a context once loading finishes.
            EventSearchContent.setFragment( this );
            // The adapter wraps the shared EVENTS list, so changes to that list show up after a
            // notify.
            MyEventSearchRecyclerViewAdapter adapter = new MyEventSearchRecyclerViewAdapter( EventSearchContent.EVENTS, mListener );
            // The header is inflated without being attached. The adapter places it above the rows.
            // container must be non-null here.
            View header = LayoutInflater.from( container.getContext() ).inflate( R.layout.fragment_event_search_filter_header, container, false );

            adapter.addHeader( header );

            recyclerView.setAdapter( adapter );

            if(EventSearchContent.showFilter){
                // The flag is cleared before the dialog is shown, so recreating this view does not
                // open the filter a second time.
                EventSearchContent.showFilter = false;
                DialogFragment fragment = new EventSearchFilterFragment();
                // This cast assumes the listener activity is an EventList. Any other host fails
                // here.
                EventList main = ((EventList)mListener);
                fragment.show(main.getSupportFragmentManager(), "fragment_event_search_filter_dialog");

            }

        }
        return view;
    }


    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        if ( context instanceof OnListFragmentInteractionListener )
        {
            mListener = (OnListFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException( context.toString()
                    + " must implement OnListFragmentInteractionListener" );
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener
    {
        void onListFragmentInteraction( EventItem item );
    }
}
