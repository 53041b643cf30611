package com.ralvalix.playerapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * The "Redeem" screen: the user's store points above the products of the shop. The shop is the
 * first BCPShop found; its objectId is handed to BCPProductsListFragment.
 */
public class BCPShopFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private TextView txtStorePoints;

    public BCPShopFragment() {
        // Required empty public constructor
    }

    public static BCPShopFragment newInstance() {
        BCPShopFragment fragment = new BCPShopFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bcp_shop, container, false);
        getActivity().setTitle("Redeem");

        txtStorePoints = (TextView) view.findViewById(R.id.txtStorePoints);
        showPoints();

        // The balance is refreshed from the server, so points spent or earned elsewhere show.
        User.getCurrentUser().refresh(new BCPStringCallback<String>() {
            @Override
            public void done(String response, Exception e) {
                if (e == null) {
                    showPoints();
                }
            }
        });

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("BCPShop");
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> shops, ParseException e) {
                // The view may be gone by the time the shop arrives.
                if (!isAdded()) {
                    return;
                }
                if (e == null && shops.size() > 0) {
                    BCPProductsListFragment products = BCPProductsListFragment.newInstance(shops.get(0).getObjectId());
                    getChildFragmentManager().beginTransaction().replace(R.id.productsContent, products).commitAllowingStateLoss();
                } else {
                    Toast.makeText(getActivity(), "No rewards are available right now.", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /** Shows the current user's points; ProductsContent calls it again once a reload has refreshed the user. */
    public void showPoints() {
        if (txtStorePoints != null) {
            txtStorePoints.setText(User.getCurrentUser().storePoints + " pts");
        }
    }

    @Override
    public void onDestroyView() {
        txtStorePoints = null;
        super.onDestroyView();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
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
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
