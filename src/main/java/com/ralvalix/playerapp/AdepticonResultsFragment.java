/*
 * Shows a dialog form for recording the result of one pairing between two sides: a points figure
 * and three yes/no soft scores for each side. When the view is built, it takes the Pairing posted
 * as a sticky EventBus event. It then fills the labels, points fields and check boxes from any
 * game already stored on that pairing, and wires the submit button. Submitting turns the form into
 * two result maps and hands them to the pairing's own async save. On success it swaps the main
 * content area to a PairingFragment for the event's current round and closes the dialog.
 */
package com.ralvalix.playerapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pairing and view fields are assigned only in onCreateView and are null before it runs; the
 * listener field is assigned in onAttach.
 */
public class AdepticonResultsFragment extends DialogFragment {

    /**
     * Set in onAttach to the host activity and cleared in onDetach, so it is non-null only while
     * the fragment is attached.
     */
    public OnFragmentInteractionListener mListener;

    /**
     * The pairing being scored, taken from the sticky event; the submit handler and the save
     * callback both read it.
     */
    public Pairing p;
    public EditText team1GamePoints;
    public EditText team2GamePoints;
    public TextView team1Label;
    public TextView team2Label;
    public CheckBox team1SlayTheWarlord;
    public CheckBox team2SlayTheWarlord;
    public CheckBox team1Linebreaker;
    public CheckBox team2Linebreaker;
    public CheckBox team1FirstBlood;
    public CheckBox team2FirstBlood;
    public Button submitButton;

    public AdepticonResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment AdepticonResultsFragment.
     */
    public static AdepticonResultsFragment newInstance() {
        // Passes no arguments bundle: the pairing reaches the dialog only through the sticky
        // event, so that event has to be posted before the dialog is shown.
        AdepticonResultsFragment fragment = new AdepticonResultsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_adepticon_results, container, false);

        // Reads the sticky Pairing, which must be posted before this view is first created; it stays
        // on the bus for a recreated view. Everything below reads p without a null check.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);

        team1Label = (TextView) view.findViewById(R.id.team1Label);
        team2Label = (TextView) view.findViewById(R.id.team2Label);
        team1GamePoints = (EditText) view.findViewById(R.id.team1GamePoints);
        team2GamePoints = (EditText) view.findViewById(R.id.team2GamePoints);
        team1SlayTheWarlord = (CheckBox) view.findViewById(R.id.team1SlayTheWarlord);
        team2SlayTheWarlord = (CheckBox) view.findViewById(R.id.team2SlayTheWarlord);
        team1Linebreaker = (CheckBox) view.findViewById(R.id.team1Linebreaker);
        team2Linebreaker = (CheckBox) view.findViewById(R.id.team2Linebreaker);
        team1FirstBlood = (CheckBox) view.findViewById(R.id.team1FirstBlood);
        team2FirstBlood = (CheckBox) view.findViewById(R.id.team2FirstBlood);

        submitButton = (Button) view.findViewById(R.id.submitButton);

        // A side with no team player gets a dashed placeholder label; this check affects only the
        // label, not the points field or boxes.
        if (p.teamPlayer1 != null) {
            team1Label.setText(p.teamPlayer1.name);
        } else {
            team1Label.setText("-------");
        }
        if (p.teamPlayer2 != null) {
            team2Label.setText(p.teamPlayer2.name);
        } else {
            team2Label.setText("-------");
        }

        // Prefill happens only when an earlier game exists for that side; otherwise the points
        // field and check boxes keep their layout defaults.
        if (p.player1Game != null) {
            team1GamePoints.setText(String.valueOf(p.player1Game.gamePoints));
            if (p.player1Game.softScores != null) {
                if (p.player1Game.softScores.containsKey("Warlord")) {
                    // A box is ticked only for a stored value above zero. With Warlord mapped to 2
                    // it is checked; with 0 nothing is set, and the box keeps whatever state it
                    // already had. A value that is null or not an Integer throws on the unboxing
                    // or the cast, and the catch unchecks the box instead.
                    try {
                        if ((Integer)p.player1Game.softScores.get("Warlord") > 0) {
                            team1SlayTheWarlord.setChecked(true);
                        }
                    } catch (Exception e) {
                        team1SlayTheWarlord.setChecked(false);
                    }
                } else {
                    team1SlayTheWarlord.setChecked(false);
                }
                // First Blood and Linebreaker follow the same rule as Warlord, each in its own
                // try, so one unreadable value does not stop the others from being read.
                if (p.player1Game.softScores.containsKey("First Blood")) {
                    try {
                        if ((Integer)p.player1Game.softScores.get("First Blood") > 0) {
                            team1FirstBlood.setChecked(true);
                        }
                    } catch (Exception e) {
                        team1FirstBlood.setChecked(false);
                    }
                } else {
                    team1FirstBlood.setChecked(false);
                }
                if (p.player1Game.softScores.containsKey("Linebreaker")) {
                    try {
                        if ((Integer)p.player1Game.softScores.get("Linebreaker") > 0) {
                            team1Linebreaker.setChecked(true);
                        }
                    } catch (Exception e) {
                        team1Linebreaker.setChecked(false);
                    }
                } else {
                    team1Linebreaker.setChecked(false);
                }
            }
        }

        // The second side repeats the first side's prefill step for step, against player2Game and
        // the team2 views.
        if (p.player2Game != null) {
            team2GamePoints.setText(String.valueOf(p.player2Game.gamePoints));
            if (p.player2Game.softScores != null) {
                if (p.player2Game.softScores.containsKey("Warlord")) {
                    try {
                        if ((Integer)p.player2Game.softScores.get("Warlord") > 0) {
                            team2SlayTheWarlord.setChecked(true);
                        }
                    } catch (Exception e) {
                        team2SlayTheWarlord.setChecked(false);
                    }
                } else {
                    team2SlayTheWarlord.setChecked(false);
                }
                if (p.player2Game.softScores.containsKey("First Blood")) {
                    try {
                        if ((Integer)p.player2Game.softScores.get("First Blood") > 0) {
                            team2FirstBlood.setChecked(true);
                        }
                    } catch (Exception e) {
                        team2FirstBlood.setChecked(false);
                    }
                } else {
                    team2FirstBlood.setChecked(false);
                }
                if (p.player2Game.softScores.containsKey("Linebreaker")) {
                    try {
                        if ((Integer)p.player2Game.softScores.get("Linebreaker") > 0) {
                            team2Linebreaker.setChecked(true);
                        }
                    } catch (Exception e) {
                        team2Linebreaker.setChecked(false);
                    }
                } else {
                    team2Linebreaker.setChecked(false);
                }
            }
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every submission sends all three soft-score keys for both sides, as 1 for a
                // ticked box and 0 otherwise; a box that was never found is counted as 0 rather
                // than failing. For example, with only team 1's Warlord box ticked, team1Scores
                // becomes Warlord=1, First Blood=0, Linebreaker=0, and team 2 gets all zeros.
                HashMap<String, Integer> team1Scores = new HashMap<String, Integer>();
                HashMap<String, Integer> team2Scores = new HashMap<String, Integer>();
                if (team1SlayTheWarlord != null && team1SlayTheWarlord.isChecked()) {
                    team1Scores.put("Warlord", 1);
                } else {
                    team1Scores.put("Warlord", 0);
                }
                if (team2SlayTheWarlord != null && team2SlayTheWarlord.isChecked()) {
                    team2Scores.put("Warlord", 1);
                } else {
                    team2Scores.put("Warlord", 0);
                }
                if (team1FirstBlood != null && team1FirstBlood.isChecked()) {
                    team1Scores.put("First Blood", 1);
                } else {
                    team1Scores.put("First Blood", 0);
                }
                if (team2FirstBlood != null && team2FirstBlood.isChecked()) {
                    team2Scores.put("First Blood", 1);
                } else {
                    team2Scores.put("First Blood", 0);
                }
                if (team1Linebreaker != null && team1Linebreaker.isChecked()) {
                    team1Scores.put("Linebreaker", 1);
                } else {
                    team1Scores.put("Linebreaker", 0);
                }
                if (team2Linebreaker != null && team2Linebreaker.isChecked()) {
                    team2Scores.put("Linebreaker", 1);
                } else {
                    team2Scores.put("Linebreaker", 0);
                }
                // Both point fields must hold integer text. A field stays empty when its side had no
                // earlier game, and an empty field is refused here.
                if (team1GamePoints.getText().toString().equals("") || team2GamePoints.getText().toString().equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Parsing runs only after the empty check has passed, so fields holding "7" and
                // "3" become 7 and 3, which the maps below store as boxed Integers.
                int team1Points = Integer.parseInt(team1GamePoints.getText().toString());
                int team2Points = Integer.parseInt(team2GamePoints.getText().toString());

                // The key list names the two entries each result map carries, in the order
                // gamePoints then softScores, and goes to the save call along with both maps.
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("gamePoints");
                keys.add("softScores");

                // Each side's map pairs its parsed points with that side's own soft-score map;
                // team 1's map is passed as the first argument to the save and team 2's as the
                // second.
                HashMap<String, Object> results1Map = new HashMap<String, Object>();
                results1Map.put("gamePoints", team1Points);
                results1Map.put("softScores", team1Scores);

                HashMap<String, Object> results2Map = new HashMap<String, Object>();
                results2Map.put("gamePoints", team2Points);
                results2Map.put("softScores", team2Scores);

                // The outcome arrives later through done, which is where success and failure are
                // handled; nothing after this call waits on the result.
                p.saveTeamAsync(results1Map, results2Map, keys, getContext(), new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        // The user may have left the form before the answer came.
                        if (!isAdded()) {
                            return;
                        }
                        if (e == null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();

                            // start new PairingFragment
                            PairingFragment pairingFragment = PairingFragment.newInstance(1, p.event.eventId, String.valueOf(p.event.currentRound));
                            // The replacement is committed through the activity's fragment manager
                            // before dismiss runs, while getActivity is still usable. The new
                            // PairingFragment gets 1, the event id and the current round as a
                            // string, so round 3 is passed as "3".
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, pairingFragment).commit();
                            dismiss();
                        } else {
                            // On failure the dialog stays open with its entries intact, so the
                            // user can submit again; the toast shows the exception's message.
                            Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        return view;
    }

    /**
     * Forwards the given URI to the host only while attached; after onDetach the call does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException naming that host, rather than later when a callback is needed.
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
        // Dropping the reference keeps this fragment from holding on to or calling the old
        // activity once it is detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The host's single callback; within this class it is reached only through
         * onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
