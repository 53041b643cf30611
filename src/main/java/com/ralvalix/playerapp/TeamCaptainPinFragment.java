package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TeamCaptainPinFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TeamCaptainPinFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TeamCaptainPinFragment extends DialogFragment {

    TextView txtPin;

    private OnFragmentInteractionListener mListener;

    TeamPlayer teamPlayer;

    ProgressDialog progress;


    public TeamCaptainPinFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment TeamCaptainPinFragment.
     */
    public static TeamCaptainPinFragment newInstance(String param1, String param2) {
        TeamCaptainPinFragment fragment = new TeamCaptainPinFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_team_captain_pin, container, false);

        try {
            EventBus bus = EventBus.getDefault();
            // The sticky event is read, not removed, so a recreated view finds the player again.
            teamPlayer = bus.getStickyEvent(TeamPlayer.class);
        }catch(Exception e){
            teamPlayer = null;
        }

        txtPin = (TextView) myView.findViewById(R.id.eventPassword);

        // Kept so the callback can dismiss this dialog from inside the anonymous classes.
        final TeamCaptainPinFragment currentFragment = this;

        Button saveButton = (Button) myView.findViewById(R.id.teamCaptainPINSaveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new progress dialog is made on each tap and stored in the field, so the
                // callback dismisses the latest one.
                TeamCaptainPinFragment.this.progress = new ProgressDialog(TeamCaptainPinFragment.this.getContext());

                TeamCaptainPinFragment.this.progress.setTitle("Saving");
                TeamCaptainPinFragment.this.progress.setMessage("Saving your PIN...");
                // Not cancelable, so the user waits for the save result. Both callback branches
                // dismiss it.
                TeamCaptainPinFragment.this.progress.setCancelable(false);
                TeamCaptainPinFragment.this.progress.show();

                teamPlayer.changeTeamCaptainPassword(txtPin.getText().toString(), new BCPStringCallback<String>() {
                    @Override
                    public void done(String responseObject, Exception e) {

                        if(e == null) {
                            Toast.makeText(TeamCaptainPinFragment.this.getActivity().getApplicationContext(), "Save successful!", Toast.LENGTH_SHORT).show();
                            TeamCaptainPinFragment.this.progress.dismiss();
                            // Only a successful save closes the PIN dialog. On error it stays open
                            // for another try.
                            currentFragment.dismiss();
                        }else{
                            Toast.makeText(TeamCaptainPinFragment.this.getActivity().getApplicationContext(), "An error occured while saving your PIN.", Toast.LENGTH_SHORT).show();
                            TeamCaptainPinFragment.this.progress.dismiss();
                        }

                    }
                });

            }
        });

        return myView;

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host cannot receive interaction events.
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
