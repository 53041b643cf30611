/*
 * Binds a flat list of game system entries to a RecyclerView: an entry with no game system is a
 * header row, and an entry with one is a selectable item. getItemViewType chooses the row type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder passes the holder to
 * prepareHeader or prepareGameSystem. The selection is kept in the static
 * GameSystemContent.selectedGameSystem: item clicks set it and header clicks clear it. Every bound
 * holder is remembered in viewHolders so that a click can restyle the visible rows immediately.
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

public class MyGameSystemRecyclerViewAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries in display order, held by reference; the adapter reads them by position and sees a
     * change only after it is notified.
     */
    private final List<GameSystemEntry> mValues;
    private final GameSystemFragment.OnListFragmentInteractionListener mListener;
    /**
     * View type codes; onCreateViewHolder inflates the item layout for every value other than
     * TYPE_HEADER.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_ITEM = 222;

    public MyGameSystemRecyclerViewAdapter(List<GameSystemEntry> items, GameSystemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_gamesystem_header, parent, false);
            return new GameSystemViewHolder(view);
        } else {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_gamesystem, parent, false);
            return new GameSystemViewHolder(view);
        }
    }

    /**
     * A null game system marks a header, the same test onBindViewHolder uses, so the inflated
     * layout always matches the prepare method chosen.
     */
    public int getItemViewType(int position) {
        if (mValues.get(position).gameSystem == null) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private void prepareGameSystem(final GameSystemViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(mValues.get(position).gameSystem.name);
        // A recycled holder keeps the style of the row it showed before, so both are set here.
        if (holder.mItem.gameSystem == GameSystemContent.selectedGameSystem) {
            holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.darkgreen));
            holder.mContentView.setTypeface(holder.mContentView.getTypeface(), Typeface.ITALIC);
        } else {
            holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
            // Starting from Typeface.DEFAULT drops any italic typeface left on the view by an
            // earlier selected row, which deriving from the current typeface would keep.
            holder.mContentView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }

        // set click listeners.

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is saved before restyling, so prepareGameSystem redraws this row
                // as selected when it is rebound.
                GameSystemContent.selectedGameSystem = holder.mItem.gameSystem;
                // All remembered item holders are reset to white and normal style, and then only
                // the tapped row is highlighted; header holders are skipped because their entry
                // has no game system.
                for (int i = 0; i < viewHolders.size(); i++) {
                    if (viewHolders.get(i).mItem.gameSystem != null) {
                        viewHolders.get(i).mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                        viewHolders.get(i).mContentView.setTypeface(holder.mContentView.getTypeface(), Typeface.NORMAL);
                    }
                }
                holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.darkgreen));
                holder.mContentView.setTypeface(holder.mContentView.getTypeface(), Typeface.ITALIC);
            }
        });
    }

    private void prepareHeader(final GameSystemViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(holder.mItem.header);

        // set click listeners.

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A header tap clears the game system selection; the header toggle runs only when
                // a listener exists.
                GameSystemContent.selectedGameSystem = null;
                if (null != mListener) {
                    GameSystemContent.openCloseGameSystemHeader(holder.mItem);
                }
            }
        });
    }

    /**
     * Filled by onBindViewHolder and walked by the item click handler, so rows already on screen
     * lose their highlight without being rebound.
     */
    private List<GameSystemViewHolder> viewHolders = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder incomingHolder, final int position) {
        viewHolders.add((GameSystemViewHolder) incomingHolder);
        final GameSystemViewHolder holder = (GameSystemViewHolder)incomingHolder;
        GameSystemEntry item = mValues.get(position);
        if (item == null || item.gameSystem == null) {
            prepareHeader(holder, position);
        } else {
            prepareGameSystem(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the TextView found by R.id.gamesystemName; mItem is reassigned on each bind, so the
     * click handlers read the entry the row shows at tap time.
     */
    public class GameSystemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public GameSystemEntry mItem;

        public GameSystemViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.gamesystemName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
