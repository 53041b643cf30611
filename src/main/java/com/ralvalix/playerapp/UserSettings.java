/*
 * Builds the profile screen from User.getCurrentUser, showing the signed-in user's names and
 * email. Its buttons open that user's web profile in a browser, request a password-reset email for
 * the address in the email field, and save edited names and email back through User.save. Each
 * backend answer checks isAdded before using the activity, and a successful save closes the
 * screen. The host activity must implement OnFragmentInteractionListener, which onAttach enforces
 * and onDetach releases.
 */
package com.ralvalix.playerapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link UserSettings.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link UserSettings#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class UserSettings extends Fragment {

    /**
     * Host activity, held only between onAttach and onDetach; onButtonPressed forwards to it when
     * it is set.
     */
    private OnFragmentInteractionListener mListener;

    public UserSettings() {
        // Required empty public constructor
    }
    /**
     * Takes no arguments, so nothing goes into a bundle and all data comes from
     * User.getCurrentUser when the view is created.
     */
    public static UserSettings newInstance() {
        return new UserSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_settings, container, false);
        final TextView firstNameText = (TextView)view.findViewById(R.id.firstName);
        final TextView lastNameText = (TextView)view.findViewById(R.id.lastName);
        final TextView emailText = (TextView)view.findViewById(R.id.email);
        final TextView appVersionText = (TextView)view.findViewById(R.id.appversion);
        // The version label shows the fixed text "production" rather than a value read at run
        // time.
        appVersionText.setText("production");
        getActivity().setTitle("User Profile");

        // Without a signed-in user the fields stay blank and none of the three buttons gets a
        // click handler.
        User aUser = User.getCurrentUser();
        if (aUser != null) {
            firstNameText.setText(aUser.firstName);
            lastNameText.setText(aUser.lastName);
            emailText.setText(aUser.email);
            Button btnSaveChanges = (Button)view.findViewById(R.id.btnSaveChanges);
            Button btnPasswordChange = (Button)view.findViewById(R.id.btnPasswordChange);
            Button btnViewUserInfo = (Button)view.findViewById(R.id.btnViewUserInfo);

            btnViewUserInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Builds the address from the object id of the current user at click time,
                        // not from aUser captured above. Any failure to build or start the intent
                        // is only printed.
                        i.setData(Uri.parse("http://www.tournament-app.example/user/" + User.getCurrentUser().parseSelf.getObjectId()));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            btnPasswordChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes two levels up from the button to the layout holding the fields, so this
                    // relies on the button sitting two parents below them.
                    View thisView = (View)v.getParent().getParent();
                    // Uses the trimmed email currently typed, so a reset can be asked for an
                    // address other than the stored one. A blank field stops before any network
                    // call.
                    String currentEmail = ((TextView) thisView.findViewById(R.id.email)).getText().toString().trim();
                    if (currentEmail.equals("")) {
                        Toast.makeText(UserSettings.this.getActivity().getApplicationContext(), "Please enter an email address.", Toast.LENGTH_SHORT).show();
                    } else {
                        // The raw callback type has two done forms, String with Exception and
                        // Object with Throwable, and both are overridden with the same guard and
                        // toasts.
                        User.forgotPasswordForEmail(currentEmail, new BCPStringCallback() {
                            @Override
                            public void done(String object, Exception e) {
                                // The screen may be gone by the time the answer arrives.
                                if (!isAdded()) {
                                    return;
                                }
                                if (e == null) {
                                    Toast.makeText(UserSettings.this.getActivity().getApplicationContext(), "Password reset email sent.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(UserSettings.this.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void done(Object object, Throwable e) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (e == null) {
                                    Toast.makeText(UserSettings.this.getActivity().getApplicationContext(), "Password reset email sent.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(UserSettings.this.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });

            btnSaveChanges.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View thisView = (View)v.getParent().getParent();
                    TextView currentFirstName = (TextView)thisView.findViewById(R.id.firstName);
                    TextView currentLastName = (TextView)thisView.findViewById(R.id.lastName);
                    TextView currentEmail = (TextView)thisView.findViewById(R.id.email);

                    // This check is untrimmed, so a field holding only spaces passes, unlike the
                    // trimmed email test of the reset button.
                    if(currentFirstName.getText().toString().equals("") || currentLastName.getText().toString().equals("") || currentEmail.getText().toString().equals("")) {
                        Toast.makeText(UserSettings.this.getActivity().getApplicationContext(), "You must enter values for all page fields.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    User aUser = User.getCurrentUser();
                    if (aUser != null) {
                        // Changes the shared User in memory before the save, so these edits stay
                        // on currentUser even if the save fails.
                        aUser.firstName = currentFirstName.getText().toString();
                        aUser.lastName = currentLastName.getText().toString();
                        aUser.email = currentEmail.getText().toString();
                        aUser.save(new BCPStringCallback<String>() {
                            public void done(String object, Exception e) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (e == null) {
                                    Toast.makeText(UserSettings.this.getActivity().getApplicationContext(), "Save Successful!", Toast.LENGTH_SHORT).show();
                                    // Closes the screen after the toast on success and on failure
                                    // alike.
                                    getFragmentManager().popBackStack();
                                } else {
                                    Toast.makeText(UserSettings.this.getActivity().getApplicationContext(), "An error occured while saving your information: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    getFragmentManager().popBackStack();
                                }
                            }
                        });
                    }
                }
            });
        }
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once with a
        // RuntimeException.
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
        // Dropped on detach so the fragment no longer references the activity it has left.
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
