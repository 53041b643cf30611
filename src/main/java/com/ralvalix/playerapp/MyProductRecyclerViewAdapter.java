package com.ralvalix.playerapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link BCPProduct} and makes a call to the
 * specified {@link BCPProductsListFragment.OnListFragmentInteractionListener}.
 */
public class MyProductRecyclerViewAdapter extends RecyclerView.Adapter<MyProductRecyclerViewAdapter.ViewHolder> {

    /**
     * One row per product, in list order.
     */
    private final List<BCPProduct> mValues;
    private final BCPProductsListFragment.OnListFragmentInteractionListener mListener;
    private ImageLoader imageLoader;

    public MyProductRecyclerViewAdapter(List<BCPProduct> items, BCPProductsListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_product, parent, false);
        // A new loader is made each time a holder is created. All later binds use the most recent
        // one.
        imageLoader = new ImageLoader(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is set first because every click handler below reports the item through the
        // holder.
        holder.mItem = mValues.get(position);

        imageLoader.DisplayImage(mValues.get(position).profilePicUrl, holder.productImage);
        holder.productTitle.setText(mValues.get(position).name);
        // The cost is shown with a suffix. For example, a pointsCost of 500 shows "500 pts".
        holder.productCost.setText(mValues.get(position).pointsCost + " pts");

        // The row, title, cost and image each get the same handler, so a tap on any of them
        // reports the same item. Each handler is skipped when no listener was supplied.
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
        holder.productTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
        holder.productCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
        holder.productImage.setOnClickListener(new View.OnClickListener() {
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

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView productTitle;
        public final ImageView productImage;
        public final TextView productCost;
        public BCPProduct mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            productImage = (ImageView) view.findViewById(R.id.productImage);
            productTitle = (TextView) view.findViewById(R.id.productName);
            productCost = (TextView) view.findViewById(R.id.productCost);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + productTitle.getText() + "'";
        }
    }
}
