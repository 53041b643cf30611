/*
 * Dialog that lists the players of SeatedPairingContent.toScore and saves their results.
 * onCreateView finds the first RecyclerView child, attaches an adapter over
 * SeatedPairingScoringContent.PLAYERS, registers the view with setCaller and only then loads the
 * players. The save button is hidden unless scoring or pinless scoring is enabled. With pinless
 * scoring it saves at once; otherwise it asks each player for a PIN and saves only when at least
 * two PINs pass. The host must implement OnListFragmentInteractionListener and, for the PIN
 * prompt, must also be an EventList.
 */
package com.ralvalix.playerapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A fragment representing a list of players to score.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SeatedPairingScoringFragment extends DialogFragment {

    /**
     * Argument key for the column count: a value of 1 or less gives a vertical list, a larger
     * value gives a grid with that many columns.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private Button saveButton;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SeatedPairingScoringFragment() {
    }


    /**
     * The column count travels in the arguments Bundle, so it is still there when the fragment
     * manager recreates the fragment through the empty constructor.
     */
    @SuppressWarnings("unused")
    public static SeatedPairingScoringFragment newInstance(int columnCount) {
        SeatedPairingScoringFragment fragment = new SeatedPairingScoringFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.fragment_seated_pairing_scoring_list, container, false);

        saveButton = (Button) view.findViewById(R.id.btnSave);

        // The button is hidden only when both flags are false; either flag alone keeps it visible.
        if (!SeatedPairingScoringContent.scoringEnabled && !SeatedPairingScoringContent.pinlessScoring){
            saveButton.setVisibility(View.GONE);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that a second tap cannot start another save; the PIN path
                // enables it again when its Save handler returns.
                SeatedPairingScoringFragment.this.saveButton.setEnabled(false);
                // Pinless scoring skips the PIN prompt and sends the results straight away.
                if (SeatedPairingScoringContent.pinlessScoring){

                    SeatedPairingScoringContent.saveScores(SeatedPairingScoringFragment.this.getContext(), new BCPStringCallback<String>() {
                        @Override
                        public void done(String responseObject, Exception e) {
                            if (e==null) {

                                // Toasts are posted through runOnUiThread so that they show on the
                                // UI thread, whatever thread runs this callback.
                                SeatedPairingScoringFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SeatedPairingScoringFragment.this.getActivity(), "Results saved.", Toast.LENGTH_LONG).show();
                                    }
                                });

                                // The dialog closes only on success; on failure it stays open with
                                // the entered results still in it.
                                SeatedPairingScoringFragment.this.dismiss();
                            }else{

                                SeatedPairingScoringFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SeatedPairingScoringFragment.this.getActivity(), "An error occured while saving your results: " + e.getMessage() + ".", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                }else {
                    // The host activity, held in mListener, is cast to EventList and used as the
                    // dialog's context, so a host of any other type fails at this line.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(((EventList) mListener));
                    alertDialogBuilder.setTitle("Please enter two or more PINs to score this game.");

                    // Set up the input
                    LinearLayout linearLayout = new LinearLayout(((EventList) mListener));
                    linearLayout.setOrientation(LinearLayout.VERTICAL); //1 is for vertical orientation

                    final ArrayList<EditText> passwords = new ArrayList<EditText>();

                     // One masked field is created per player, in PLAYERS order; index x links
                     // each field to the player at the same index when the PINs are checked.
                     for (int x = 0; x < SeatedPairingScoringContent.PLAYERS.size(); x++) {
                         EditText input = new EditText(((EventList) mListener));
                         input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                         input.setHint(SeatedPairingScoringContent.PLAYERS.get(x).playerName + " PIN");

                         passwords.add(input);

                         linearLayout.addView(input);

                     }

                    // Set up the buttons
                    alertDialogBuilder.setView(linearLayout);
                    alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            int validPasswords = 0;
                            ArrayList<String> incorrectlyEnteredPINFor = new ArrayList<String>();
                            // Blank fields and players with no attached Player object are skipped
                            // and count neither way; only a non-blank PIN that fails
                            // passwordIsValid adds the player's name to the incorrect list.
                            for (int x = 0; x < passwords.size(); x++) {
                                Player p = SeatedPairingScoringContent.PLAYERS.get(x).player;

                                if (passwords.get(x).getText().toString() != null && !passwords.get(x).getText().toString().equals("") && SeatedPairingScoringContent.PLAYERS.get(x).player != null) {

                                    if (SeatedPairingScoringContent.PLAYERS.get(x).player.passwordIsValid(passwords.get(x).getText().toString())) {
                                        validPasswords++;
                                    } else {
                                        incorrectlyEnteredPINFor.add(SeatedPairingScoringContent.PLAYERS.get(x).playerName);
                                    }
                                }
                            }

                            // For example, with three players where A enters a correct PIN, B a
                            // wrong one and C none, validPasswords is 1, so the save is refused
                            // and the toast names B.
                            if (validPasswords >= 2) {
                                SeatedPairingScoringContent.saveScores(SeatedPairingScoringFragment.this.getContext(), new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String responseObject, Exception e) {
                                        if (e==null) {

                                            SeatedPairingScoringFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(SeatedPairingScoringFragment.this.getActivity(), "Results saved.", Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            SeatedPairingScoringFragment.this.dismiss();
                                        }else{

                                            SeatedPairingScoringFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(SeatedPairingScoringFragment.this.getActivity(), "An error occured while saving your results: " + e.getMessage() + ".", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {

                                String failMessage = "You must enter at least two correct PINs to score this game.";
                                if (incorrectlyEnteredPINFor.size() > 0) {
                                    // Names are joined with a comma and a space, as in "Ann, Bo";
                                    // the first flag keeps a separator from appearing before the
                                    // first name.
                                    failMessage += " Incorrect PINs were entered for the following players: ";

                                    boolean first = true;
                                    for (String p : incorrectlyEnteredPINFor) {
                                        if (first) first = false;
                                        else failMessage += ", ";
                                        failMessage += p;
                                    }
                                }


                                Toast.makeText(SeatedPairingScoringFragment.this.getActivity(), failMessage, Toast.LENGTH_LONG).show();

                            }

                            // Runs when the handler returns, after either the refusal toast or the
                            // start of saveScores, so the save button can be pressed again.
                            SeatedPairingScoringFragment.this.saveButton.setEnabled(true);
                        }
                    });



                    alertDialogBuilder.show();
                }
            }
        });

        // Use the first RecyclerView child of the layout
        View recycler = null;
        // Only direct children of the root are searched; if no RecyclerView is found, no adapter
        // is set and no players are loaded.
        for(int x=0;x<((ViewGroup) view).getChildCount();x++){

            if (((ViewGroup) view).getChildAt(x) instanceof RecyclerView) { recycler=((ViewGroup) view).getChildAt(x); break; }

        }

        // Set the adapter
        if (recycler instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) recycler;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // The adapter gets the PLAYERS list itself, so when loadPlayers refills that list and
            // notifies the adapter, the rows update.
            recyclerView.setAdapter(new MySeatedPairingScoringRecyclerViewAdapter(SeatedPairingScoringContent.PLAYERS, mListener));

            // The adapter must be set before setCaller and loadPlayers, because loadPlayers
            // notifies this view's adapter.
            SeatedPairingScoringContent.setCaller(recyclerView);
            SeatedPairingScoringContent.loadPlayers(SeatedPairingContent.toScore);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching throws at once if the host does not implement the listener.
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
        // Dropped on detach; the PIN prompt casts this field, so it depends on the fragment still
        // being attached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPSeatedPairingPlayerModel item);
    }
}
