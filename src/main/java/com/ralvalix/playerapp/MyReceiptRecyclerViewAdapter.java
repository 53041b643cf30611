/*
 * Shows a list of receipts, one row per BCPProductReceipt, with the product's picture, the
 * product's name and a button. onCreateViewHolder inflates each row and also creates the image
 * loader that onBindViewHolder later uses to fetch the picture. A tap on the row's button hands
 * the row's current receipt to the listener.
 */
package com.ralvalix.playerapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyReceiptRecyclerViewAdapter extends RecyclerView.Adapter<MyReceiptRecyclerViewAdapter.ViewHolder> {

    /**
     * The constructor keeps the caller's list reference, so later changes to that list appear here
     * once the adapter is notified.
     */
    private final List<BCPProductReceipt> mValues;
    private final ReceiptFragment.OnListFragmentInteractionListener mListener;
    /**
     * This field is replaced with a new loader each time a row view is created, so every bind uses
     * the loader from the most recent onCreateViewHolder call.
     */
    private ImageLoader imageLoader;

    public MyReceiptRecyclerViewAdapter(List<BCPProductReceipt> items, ReceiptFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_receipt, parent, false);
        imageLoader = new ImageLoader(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is set before the null check, so even a null entry becomes the holder's item.
        holder.mItem = mValues.get(position);
        if(mValues.get(position) != null)
        {
            // An empty URL skips loading. The product and its URL must be non-null here because
            // their members are dereferenced directly.
            if(!mValues.get(position).product.profilePicUrl.equals(""))
                imageLoader.DisplayImage(mValues.get(position).product.profilePicUrl, holder.productImage);

            holder.description.setText(mValues.get(position).product.name);
            // The click reads holder.mItem when the tap happens, not when the row is bound, so a
            // recycled holder reports the receipt it currently shows.
            holder.resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != mListener)
                        mListener.onListFragmentInteraction(holder.mItem);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView productImage;
        public final TextView description;
        public final Button resendButton;
        public BCPProductReceipt mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            productImage = (ImageView) view.findViewById(R.id.productImage);
            description = (TextView) view.findViewById(R.id.productName);
            resendButton = (Button)view.findViewById(R.id.resendEmailButton);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
