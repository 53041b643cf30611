package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The products of one shop, hosted by BCPShopFragment. A row tap goes to the activity, which
 * offers to redeem the product.
 */
public class BCPProductsListFragment extends Fragment {

    private static final String ARG_SHOP_ID = "shop-id";
    private String shopId;
    private OnListFragmentInteractionListener mListener;
    public ProgressDialog progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BCPProductsListFragment() {
    }

    public static BCPProductsListFragment newInstance(String shopId) {
        BCPProductsListFragment fragment = new BCPProductsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            shopId = getArguments().getString(ARG_SHOP_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Caller and fragment are registered before the load, which shows its dialog through
            // this fragment and notifies this view's adapter when done.
            ProductsContent.setCaller(recyclerView);
            ProductsContent.setFragment(this);
            recyclerView.setAdapter(new MyProductRecyclerViewAdapter(ProductsContent.PRODUCTS, mListener));
            ProductsContent.loadProducts(shopId);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPProduct item);
    }
}
