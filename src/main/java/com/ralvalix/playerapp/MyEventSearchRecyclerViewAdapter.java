/*
 * Shows a list of EventItem rows after any number of header views, all in one RecyclerView.
 * Positions below the header count are headers, and later positions map to mValues by subtracting
 * that count, as getItemViewType, onBindViewHolder and getItemCount all assume. Header rows
 * describe the current search filters, held statically in EventSearchContent, and open a filter
 * dialog when tapped. Event rows are bound like the plain event list and pass the tapped item to
 * the listener.
 */
package com.ralvalix.playerapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyEventSearchRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes; they only need to differ from each other, and getItemViewType returns one
     * of the two for each position.
     */
    public static final int TYPE_SEARCH_HEADER = 111;
    public static final int TYPE_ITEM = 222;

    public class EventViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final TextView mLocationView;
        public final ImageView mImageView;
        public final TextView mGameType;
        public final TextView mDate;
        public EventItem mItem;

        public EventViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.txtEventName);
            mLocationView = (TextView) view.findViewById(R.id.location);
            mImageView = (ImageView) view.findViewById(R.id.eventImage);
            mGameType = (TextView) view.findViewById(R.id.gameSystem);
            mDate = (TextView) view.findViewById(R.id.eventDate);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    public class SearchHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public SearchHeaderViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * Header views supplied through addHeader, in display order; each one is placed into a
     * FrameLayout holder when bound.
     */
    private final List<View> search_headers = new ArrayList<>();
    private final List<EventItem> mValues;
    private final EventSearchFragment.OnListFragmentInteractionListener mListener;
    private ImageLoader imageLoader;

    public MyEventSearchRecyclerViewAdapter(List<EventItem> items, EventSearchFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The loader is replaced every time a holder is created, header or event, and prepareEvent
        // uses the latest one.
        imageLoader=new ImageLoader(parent.getContext());
        if (viewType == TYPE_SEARCH_HEADER) {
            // A header holder is an empty FrameLayout that receives its header view only at bind
            // time.
            FrameLayout v = new FrameLayout(parent.getContext());
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new SearchHeaderViewHolder(v);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event, parent, false);
            return new EventViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Example: with one header, position 0 binds that header and position 3 binds mValues
        // index 2.
        if (position < search_headers.size()) {
            View v = search_headers.get(position);
            prepareSearchHeader((SearchHeaderViewHolder)holder, v);
        } else {
            prepareEvent((EventViewHolder)holder, position - search_headers.size());
        }
    }

    /**
     * Adding the same view twice has no effect. The new header goes at the end of the header
     * block, which is the adapter position reported as inserted, so every event row shifts down by
     * one.
     */
    public void addHeader (View v) {
        if (!search_headers.contains(v)) {
            search_headers.add(v);
            notifyItemInserted(search_headers.size() - 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position < search_headers.size() ? TYPE_SEARCH_HEADER : TYPE_ITEM;
    }

    private void prepareSearchHeader(final SearchHeaderViewHolder holder, View v) {
        // Clearing the frame first leaves at most one header view in it. If that view still has
        // another parent, addView throws and the catch leaves the frame empty.
        try {
            ((FrameLayout)holder.mView).removeAllViews();
            ((FrameLayout)holder.mView).addView(v);
        } catch (Exception e){}

        // The header view must contain these three text views. The lookups run on v, not on the
        // holder's frame.
        TextView gameSystemTextView = (TextView)v.findViewById(R.id.txtGameSystem);
        TextView eventNameTextView = (TextView)v.findViewById(R.id.txtEventName);
        TextView dateRangeTextView = (TextView)v.findViewById(R.id.txtDateRange);

        // Each filter that is null reads as All.
        if (EventSearchContent.gameSystem == null) {
            gameSystemTextView.setText("All");
        } else {
            gameSystemTextView.setText(EventSearchContent.gameSystem.name);
        }

        if (EventSearchContent.searchString == null) {
            eventNameTextView.setText("All");
        } else {
            eventNameTextView.setText((EventSearchContent.searchString));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        // There are four cases for the date range: both null gives All, a missing start gives All
        // - end, a missing end gives start - All, and otherwise start - end, with each date
        // formatted month/day/year.
        if (EventSearchContent.startDate == null && EventSearchContent.endDate == null) {
            dateRangeTextView.setText("All");
        } else if (EventSearchContent.startDate == null) {
            dateRangeTextView.setText("All" + " - " + sdf.format(EventSearchContent.endDate));
        } else if (EventSearchContent.endDate == null) {
            dateRangeTextView.setText(sdf.format(EventSearchContent.startDate) + " - " + "All");
        } else {
            dateRangeTextView.setText(sdf.format(EventSearchContent.startDate) + " - " + sdf.format(EventSearchContent.endDate));
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a header opens the search filter dialog through the listener cast to
                // EventList, so the listener must be that activity.
                EventSearchFilterFragment dialogFragment = new EventSearchFilterFragment();
                dialogFragment.show(((EventList)mListener).getSupportFragmentManager(), "fragment_event_search_filter_dialog");
            }
        });
    }

    /**
     * Receives an index into mValues that is already adjusted for headers. Otherwise it binds the
     * same way as MyEventRecyclerViewAdapter, including the error text on any exception.
     */
    private void prepareEvent(final EventViewHolder holder, final int position) {
        try {
            holder.mItem = mValues.get(position);
            holder.mContentView.setText(mValues.get(position).eventName);
            holder.mLocationView.setText(mValues.get(position).eventLocation);
            if (!mValues.get(position).sponsored) {
                holder.mImageView.setImageResource(0);
            }else{
                holder.mImageView.setImageResource(R.drawable.sponsored_flag);
            }
            if (mValues.get(position).eventLocation .equals("")) {
                holder.mLocationView.setVisibility(View.INVISIBLE);
            } else {
                holder.mLocationView.setVisibility(View.VISIBLE);
            }

            imageLoader.DisplayImage(mValues.get(position).imageLocation, holder.mImageView);

            holder.mDate.setText(mValues.get(position).date);
            if(mValues.get(position).date == ""){
                holder.mDate.setVisibility(View.INVISIBLE);
            } else {
                holder.mDate.setVisibility(View.VISIBLE);
            }

            holder.mGameType.setText(mValues.get(position).gameSystem);
            if(mValues.get(position).gameSystem == ""){
                holder.mGameType.setVisibility(View.INVISIBLE);
            } else {
                holder.mGameType.setVisibility(View.VISIBLE);
            }
            // A click listener is added only when eventId is non-empty, and it reads holder.mItem
            // when tapped.
            if(!mValues.get(position).eventId.equals("")){
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(holder.mItem);
                        }
                    }
                });

            }
        }catch (Exception e){
            holder.mContentView.setText("Error: Event not found.");
            holder.mLocationView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts headers and events together; with two events and one header this gives three.
        return mValues.size() + search_headers.size();
    }
}
