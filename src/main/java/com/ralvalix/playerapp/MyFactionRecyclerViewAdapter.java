/*
 * Binds a flat list of faction entries to a RecyclerView: an entry with no army is drawn as a
 * header row, and an entry with an army is drawn as a selectable item. getItemViewType chooses the
 * row type, which tells onCreateViewHolder which layout to inflate. onBindViewHolder then hands
 * the holder to prepareHeader or prepareFaction. The selection lives in the static
 * FactionContent.selectedArmy: item clicks set it and header clicks clear it. Each bound holder is
 * also kept in viewHolders so that a click can restyle rows already on screen.
 */
package com.ralvalix.playerapp;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MyFactionRecyclerViewAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries in display order, held by reference and read by position; a change to this list
     * reaches the screen only once the adapter is notified.
     */
    private final List<FactionEntry> mValues;
    private final FactionFragment.OnListFragmentInteractionListener mListener;
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder inflates the item layout for
     * any value other than TYPE_HEADER.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_ITEM = 222;

    public MyFactionRecyclerViewAdapter(List<FactionEntry> items, FactionFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_faction_header, parent, false);
            return new FactionViewHolder(view);
        } else {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_faction, parent, false);
            return new FactionViewHolder(view);
        }
    }

    /**
     * A null army marks a header row, the same test onBindViewHolder uses to pick prepareHeader,
     * so the created layout and the binding agree.
     */
    public int getItemViewType(int position) {
        if (mValues.get(position).army == null) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private void prepareFaction(final FactionViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(mValues.get(position).army.name);
        // A reused holder may carry another row's highlight, so the style follows the selection.
        boolean selected = mValues.get(position).army == FactionContent.selectedArmy;
        holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(selected ? R.color.darkgreen : R.color.white));
        holder.mContentView.setTypeface(Typeface.create(holder.mContentView.getTypeface(), selected ? Typeface.ITALIC : Typeface.NORMAL));

        // set click listeners.

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new selection is stored first, so a later rebind through prepareFaction
                // draws this same row highlighted.
                FactionContent.selectedArmy = holder.mItem.army;
                // Every remembered holder that shows an army is reset to white and normal style,
                // and then only the clicked row gets dark green and italic; header holders are
                // skipped because their entry has no army.
                for (int i = 0; i < viewHolders.size(); i++) {
                    if (viewHolders.get(i).mItem.army != null) {
                        viewHolders.get(i).mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                        viewHolders.get(i).mContentView.setTypeface(holder.mContentView.getTypeface(), Typeface.NORMAL);
                    }
                }
                holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.darkgreen));
                holder.mContentView.setTypeface(holder.mContentView.getTypeface(), Typeface.ITALIC);
            }
        });
    }

    private void prepareHeader(final FactionViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(holder.mItem.factionHeader);

        // set click listeners.

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a header clears the army selection; the header toggle runs only when a
                // listener was supplied.
                FactionContent.selectedArmy = null;
                if (null != mListener) {
                    FactionContent.openCloseFactionHeader(holder.mItem);
                }
            }
        });
    }

    /**
     * Holders collected in onBindViewHolder, in bind order; the item click handler walks this list
     * to clear the old highlight from rows already drawn.
     */
    private List<FactionViewHolder> viewHolders = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder incomingHolder, final int position) {
        viewHolders.add((FactionViewHolder)incomingHolder);
        final FactionViewHolder holder = (FactionViewHolder)incomingHolder;
        FactionEntry item = mValues.get(position);
        if (item == null || item.army == null) {
            prepareHeader(holder, position);
        } else {
            prepareFaction(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the TextView found by R.id.factionName; mItem is set again on every bind and read by
     * the click handlers, so the handlers act on the entry the row currently shows.
     */
    public class FactionViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public FactionEntry mItem;

        public FactionViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.factionName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
