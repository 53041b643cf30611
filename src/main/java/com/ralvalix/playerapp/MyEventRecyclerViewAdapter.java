/*
 * Binds EventItem records into event rows that show name, location, date, game system and a
 * sponsored flag, and loads each row's image through ImageLoader. Tapping a row with a non-empty
 * eventId passes the bound item to the listener. Any exception while binding turns the row into an
 * error message instead.
 */
package com.ralvalix.playerapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyEventRecyclerViewAdapter extends RecyclerView.Adapter<MyEventRecyclerViewAdapter.ViewHolder> {

    private final List<EventItem> mValues;
    private final EventFragment.OnListFragmentInteractionListener mListener;
    /**
     * Replaced on each onCreateViewHolder call, so binding uses the loader made for the most
     * recently created row. RecyclerView creates a holder before binding it, so the loader is set
     * before the first bind.
     */
    private ImageLoader imageLoader;

    public MyEventRecyclerViewAdapter(List<EventItem> items, EventFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event, parent, false);
        imageLoader=new ImageLoader(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            holder.mItem = mValues.get(position);
            holder.mContentView.setText(mValues.get(position).eventName);
            holder.mLocationView.setText(mValues.get(position).eventLocation);
            // Non-sponsored rows clear the image resource with 0, so a reused row does not keep
            // the sponsored flag. Sponsored rows get the flag drawable before the image load below
            // targets the same view.
            if (!mValues.get(position).sponsored) {
                holder.mImageView.setImageResource(0);
            }else{
                holder.mImageView.setImageResource(R.drawable.sponsored_flag);
            }
            // An empty location is hidden with INVISIBLE, which keeps the row's layout space.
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
            // Only rows with a non-empty eventId get a click listener. The handler reads
            // holder.mItem, which is the item bound most recently.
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
            // Reached when a value used above is null; for example, a null eventLocation makes
            // equals throw. The row then shows this text with the location hidden.
            holder.mContentView.setText("Error: Event not found.");
            holder.mLocationView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final TextView mLocationView;
        public final ImageView mImageView;
        public final TextView mGameType;
        public final TextView mDate;
        public EventItem mItem;

        public ViewHolder(View view) {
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
}
