/*
 * Displays player profile metrics as a list, inflating one metric row per item and copying that
 * item's value, name and description into the row's text views; the item count is simply the list
 * size.
 */
package com.ralvalix.playerapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link PlayerProfileMetricsItem}.
 */
public class MyPlayerProfileMetricsRecyclerViewAdapter extends RecyclerView.Adapter<MyPlayerProfileMetricsRecyclerViewAdapter.ViewHolder> {

    private final List<PlayerProfileMetricsItem> mValues;
    private final PlayerProfile.OnListFragmentInteractionListener mListener;

    public MyPlayerProfileMetricsRecyclerViewAdapter(List<PlayerProfileMetricsItem> items, PlayerProfile.OnListFragmentInteractionListener listener) {
        // The list is kept by reference, so changes made to it elsewhere show up once the adapter
        // is notified.
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_player_profile_metric, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem records which item the recycled holder now shows; the three setText calls
        // overwrite whatever a previous bind left.
        holder.mItem = mValues.get(position);
        holder.value.setText(holder.mItem.value);
        holder.name.setText(holder.mItem.name);
        holder.description.setText(holder.mItem.description);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView value;
        public final TextView name;
        public final TextView description;
        public PlayerProfileMetricsItem mItem;

        /**
         * Views are looked up once per inflated row and reused on every rebind.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            value = (TextView) view.findViewById(R.id.value);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
        }
    }
}
