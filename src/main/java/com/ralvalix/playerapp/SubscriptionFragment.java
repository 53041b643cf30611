/*
 * Offers three subscription options, each on a button that buys one SkuDetails, plus a label shown
 * only to users who are already subscribed. onCreate creates a BillingImpl and passes it the
 * activity and this fragment. updateSkusForBilling fills the SkuDetails fields and button prices
 * by matching the ids 1mo, 6mo and 12mo. A click passes the matching SkuDetails to
 * billingImpl.purchase, and purchaseSuccessful, userCancelled and otherError turn purchase
 * outcomes into toasts. The buttons are assigned in onCreateView, so updateSkusForBilling needs
 * the view to exist first.
 */
package com.ralvalix.playerapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SubscriptionFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SubscriptionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SubscriptionFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    TextView twelveMoDesc;
    TextView sixMoDesc;
    TextView oneMoDesc;
    Button button1;
    Button button2;
    Button button3;

    BillingImpl billingImpl;
    /**
     * Each field stays null until updateSkusForBilling sees its id, so a tap before then passes
     * null to purchase.
     */
    SkuDetails oneMonth;
    SkuDetails sixMonth;
    SkuDetails oneYear;

    public SubscriptionFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SubscriptionFragment.
     */
    public static SubscriptionFragment newInstance() {
        SubscriptionFragment fragment = new SubscriptionFragment();
        return fragment;
    }

    /**
     * A null list is ignored and unknown ids are skipped; if the same id appears twice, the later
     * entry wins.
     */
    public void updateSkusForBilling(List<SkuDetails> skuDetails) {
        if(skuDetails != null){
            for (SkuDetails sku : skuDetails) {

                switch (sku.getSku()) {
                    case "1mo":
                        this.oneMonth = sku;
                        // The button text becomes the formatted price string from the SkuDetails.
                        button1.setText(sku.getPrice());
                        break;
                    case "6mo":
                        this.sixMonth = sku;
                        button2.setText(sku.getPrice());
                        break;
                    case "12mo":
                        this.oneYear = sku;
                        String title = sku.getTitle();
                        String price = sku.getPrice();
                        button3.setText(sku.getPrice());
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up billing stuff
        billingImpl = new BillingImpl();
        // Billing is set up in onCreate, which runs before onCreateView assigns the buttons.
        billingImpl.initialize(this.getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        button1 =(Button)view.findViewById(R.id.subscriptionButton1);
        button1.setOnClickListener(this);
        button2 =(Button)view.findViewById(R.id.subscriptionButton2);
        button2.setOnClickListener(this);
        button3 =(Button)view.findViewById(R.id.subscriptionButton3);
        button3.setOnClickListener(this);
        TextView subscriberLabel = (TextView) view.findViewById(R.id.isSubscriber);

        oneMoDesc = (TextView)view.findViewById(R.id.textView1stChoice);
        sixMoDesc = (TextView)view.findViewById(R.id.textView2ndChoice);
        twelveMoDesc = (TextView)view.findViewById(R.id.textView3rdChoice);

        this.getActivity().setTitle("Subscription");
        // The current user's subscribed flag is read once when the view is built; nothing in this
        // fragment refreshes the label after a purchase.
        if (User.getCurrentUser().subscribed) {
            subscriberLabel.setVisibility(View.VISIBLE);
        }
        else {
            subscriberLabel.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Open purchase dialog for appropriate skuDetails
        switch (view.getId()) {
            // Buttons map to options in order: button 1 is one month, button 2 six months, button
            // 3 twelve months.
            case R.id.subscriptionButton1:
                billingImpl.purchase(getActivity(), oneMonth);
                break;
            case R.id.subscriptionButton2:
                billingImpl.purchase(getActivity(),sixMonth);
                break;
            case R.id.subscriptionButton3:
                billingImpl.purchase(getActivity(), oneYear);
                break;
        }

    }

    /**
     * Each outcome method shows a long toast on the hosting activity.
     */
    public void purchaseSuccessful() {
        Toast.makeText(getActivity(), "Thanks for your support! Your subscription has been successfully purchased.", Toast.LENGTH_LONG).show();
    }

    public void userCancelled() {
        Toast.makeText(getActivity(), "You cancelled your subscription purchase.", Toast.LENGTH_LONG).show();
    }

    public void otherError(int responseCode){
        // 7 is the billing response code for an item that is already owned
        if (responseCode != 7) {
            Toast.makeText(getActivity(), "Your purchase attempt failed.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "You already have a subscription.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching throws if the host does not implement the listener.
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

    @Override
    public void onDestroy(){
        super.onDestroy();
        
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
