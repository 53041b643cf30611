/*
 * Lists events, binding each row to the event's name and image: sponsored events get a flag
 * drawable, then the photo at photoUrl is handed to the image loader. A tap forwards the bound
 * event to the listener, but only rows with a non-empty eventId get a click handler. A failure
 * while binding leaves the row showing an error message.
 */
package com.ralvalix.playerapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link com.ralvalix.playerapp.FullEvent} and makes a call to the
 * specified {@link PodFragment.OnListFragmentInteractionListener}.
 */
public class MyPodRecyclerViewAdapter extends RecyclerView.Adapter<MyPodRecyclerViewAdapter.ViewHolder> {

    private final List<FullEvent> mValues;
    private final PodFragment.OnListFragmentInteractionListener mListener;
    private ImageLoader imageLoader;


    public MyPodRecyclerViewAdapter(List<FullEvent> items, PodFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_pod, parent, false);
        // A single loader field serves every bind, and it is replaced whenever a new holder is
        // created, so binds use the most recently created loader.
        imageLoader = new ImageLoader(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            holder.mItem = mValues.get(position);
            holder.mContentView.setText(mValues.get(position).eventName);
            // Resource 0 clears the image view, so a recycled row does not keep a previous event's
            // sponsored flag.
            if (!mValues.get(position).sponsored) {
                holder.mImageView.setImageResource(0);
            } else {
                holder.mImageView.setImageResource(R.drawable.sponsored_flag);
            }
            imageLoader.DisplayImage(mValues.get(position).photoUrl, holder.mImageView);

            if (!mValues.get(position).eventId.equals("")) {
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
        } catch (Exception e){
            // Any exception during the bind lands here; for example, a null eventId makes equals
            // throw NullPointerException. The name then reads as an error, while fields set before
            // the failure keep their values.
            holder.mContentView.setText("Error: Event not found.");
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public FullEvent mItem;

        public final TextView mContentView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.txtEventName);
            mImageView = (ImageView) view.findViewById(R.id.eventImage);


        }




        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
