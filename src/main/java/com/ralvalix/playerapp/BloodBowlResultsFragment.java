/*
 * Shows and collects the result of one Blood Bowl match for a pairing. The view takes the current
 * Pairing and a submit flag from sticky EventBus events. It labels the two sides with team names
 * or player names depending on teamScoring, and fills touchdowns, casualties and fouls from any
 * games already on the pairing. The submit button is visible only when the flag is true. Pressing
 * it reads the six fields, derives each side's result, game points and margin from touchdowns
 * alone, and passes both result maps to checkPlayer1PIN. The hosting activity must implement
 * OnFragmentInteractionListener, which onAttach enforces.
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

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * A simple {@link ScoreFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ScoreFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BloodBowlResultsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BloodBowlResultsFragment extends ScoreFragment {

    /**
     * Sets no arguments bundle, so teamScoring stays false and onCreate has nothing to restore.
     */
    public static BloodBowlResultsFragment newInstance() {
        BloodBowlResultsFragment fragment = new BloodBowlResultsFragment();
        fragment.teamScoring = false;
        return fragment;
    }

    /**
     * Stores teamScoring in the arguments as well as in the field, so the value survives
     * recreation of the fragment because onCreate reads it back.
     */
    public static BloodBowlResultsFragment newInstance(boolean teamScoring) {
        BloodBowlResultsFragment fragment = new BloodBowlResultsFragment();
        fragment.teamScoring = teamScoring;
        Bundle args = new Bundle();
        args.putBoolean("teamScoring", teamScoring);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are missing only after the no-argument factory; teamScoring then keeps its
        // existing value.
        if (getArguments() != null) {
            teamScoring = getArguments().getBoolean("teamScoring");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bloodbowl_results, container, false);

        // Both sticky events must be posted before the view is created. They stay on the bus, so a
        // recreated view reads them again. p and submit are then used without null checks.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);
        Boolean submit = EventBus.getDefault().getStickyEvent(Boolean.class);


        TextView player1Label = (TextView) view.findViewById(R.id.playerOneLabel);
        TextView player2Label = (TextView) view.findViewById(R.id.playerTwoLabel);
        // With team scoring the sides are labelled with the pairing's team names, otherwise with
        // the players' full names; a missing side shows dashes.
        if (teamScoring) {
            if (p.teamPlayer1 != null) {
                player1Label.setText(p.teamPlayer1.name + " Score:");
            } else {
                player1Label.setText("----- Score:");
            }
            if (p.teamPlayer2 != null) {
                player2Label.setText(p.teamPlayer2.name + " Score:");
            } else {
                player2Label.setText("----- Score:");
            }
        } else {
            if (p.player1 != null) {
                player1Label.setText(p.player1.getFullName() + " Score:");
            } else {
                player1Label.setText("----- Score:");
            }
            if (p.player2 != null) {
                player2Label.setText(p.player2.getFullName() + " Score:");
            } else {
                player2Label.setText("----- Score:");
            }
        }
        final TextView player1touchdowns = (TextView) view.findViewById(R.id.player1Touchdowns);
        final TextView player2touchdowns = (TextView) view.findViewById(R.id.player2Touchdowns);
        final TextView player1casualties = (TextView) view.findViewById(R.id.player1Casualties);
        final TextView player2casualties = (TextView) view.findViewById(R.id.player2Casualties);
        final TextView player1fouls = (TextView) view.findViewById(R.id.player1Fouls);
        final TextView player2fouls = (TextView) view.findViewById(R.id.player2Fouls);
        submitButton = (Button) view.findViewById(R.id.genericResultsSubmitButton);
        // Unboxing makes the Boolean event mandatory; false hides the button, so nothing on this
        // screen can be submitted.
        if (!submit) {
            submitButton.setVisibility(View.GONE);
        } else {
            submitButton.setVisibility(View.VISIBLE);
        }

        // Prefills each side from its stored game; a side without a game keeps whatever the layout
        // shows, and blank fields are rejected at submit.
        if (p.player1Game != null) {
            player1touchdowns.setText(String.valueOf(p.player1Game.bloodBowlTouchDowns));
            player1casualties.setText(String.valueOf(p.player1Game.bloodBowlCasualties));
            player1fouls.setText(String.valueOf(p.player1Game.bloodBowlFouls));
        }

        if (p.player2Game != null) {
            player2touchdowns.setText(String.valueOf(p.player2Game.bloodBowlTouchDowns));
            player2casualties.setText(String.valueOf(p.player2Game.bloodBowlCasualties));
            player2fouls.setText(String.valueOf(p.player2Game.bloodBowlFouls));
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the six fields up again from the view two levels above the button, which
                // only works while the button sits exactly two levels below a view that contains
                // all of them.
                View topView = (View) v.getParent().getParent();
                TextView player1touchdowns = (TextView) topView.findViewById(R.id.player1Touchdowns);
                TextView player2touchdowns = (TextView) topView.findViewById(R.id.player2Touchdowns);
                TextView player1casualties = (TextView) topView.findViewById(R.id.player1Casualties);
                TextView player2casualties = (TextView) topView.findViewById(R.id.player2Casualties);
                TextView player1fouls = (TextView) topView.findViewById(R.id.player1Fouls);
                TextView player2fouls = (TextView) topView.findViewById(R.id.player2Fouls);
                // Any blank field stops submission with a toast before parsing is tried.
                if (player1touchdowns.getText().toString().equals("") || player2touchdowns.getText().toString().equals("") || player1casualties.getText().toString().equals("") ||
                        player2casualties.getText().toString().equals("") || player1fouls.getText().toString().equals("") || player2fouls.getText().toString().equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();

                } else {
                    // parseInt throws on non-numeric or out-of-range text. The catch wraps the
                    // whole block, checkPlayer1PIN included, so an exception there also shows the
                    // invalid-scores toast.
                    try {
                        int p1touchdowns = Integer.parseInt(player1touchdowns.getText().toString());
                        int p2touchdowns = Integer.parseInt(player2touchdowns.getText().toString());
                        int p1casualties = Integer.parseInt(player1casualties.getText().toString());
                        int p2casualties = Integer.parseInt(player2casualties.getText().toString());
                        int p1fouls = Integer.parseInt(player1fouls.getText().toString());
                        int p2fouls = Integer.parseInt(player2fouls.getText().toString());

                        // Game result: 2 = win, 1 = tie, 0 = loss
                        int p1gameResult = Game.GAME_RESULT_TIE;
                        int p1points = 0;
                        int p2gameResult = Game.GAME_RESULT_TIE;
                        int p2points = 0;

                        // Only touchdowns decide points, while casualties and fouls are just
                        // recorded. A draw gives both sides 30. For a 1-0 win the winner gets 60
                        // plus 10 for the shutout, which is 70, and the loser gets 10 plus 5 for
                        // the one-touchdown margin, which is 15. A 3-1 win gives 65 and 10. A 4-0
                        // win gives 60+10+10=80 and 10.
                        if (p1touchdowns == p2touchdowns) {
                            p1points = p2points = 30;
                        }

                        // The three touchdown comparisons are mutually exclusive, so at most one
                        // of them adds points.
                        if (p1touchdowns > p2touchdowns) {
                            p1gameResult = Game.GAME_RESULT_WIN;
                            p1points += 60;
                            p2points += 10;
                            if (p1touchdowns - p2touchdowns == 1) {
                                p2points += 5;
                            }
                            if (p1touchdowns - p2touchdowns == 2) {
                                p1points += 5;
                            }
                            if (p1touchdowns - p2touchdowns > 2) {
                                p1points += 10;
                            }
                            if (p2touchdowns == 0) {
                                p1points += 10;
                            }
                            p2gameResult = Game.GAME_RESULT_LOSS;
                        }

                        // Mirrors the branch above with the sides swapped.
                        if (p2touchdowns > p1touchdowns) {
                            p2gameResult = Game.GAME_RESULT_WIN;
                            p2points += 60;
                            p1points += 10;
                            if (p2touchdowns - p1touchdowns == 1) {
                                p1points += 5;
                            }
                            if (p2touchdowns - p1touchdowns == 2) {
                                p2points += 5;
                            }
                            if (p2touchdowns - p1touchdowns > 2) {
                                p2points += 10;
                            }
                            if (p1touchdowns == 0) {
                                p2points += 10;
                            }
                            p1gameResult = Game.GAME_RESULT_LOSS;
                        }

                        // Keys use the same names as the Game fields read when the view was
                        // prefilled.
                        HashMap<String, Object> player1Results = new HashMap<>();
                        HashMap<String, Object> player2Results = new HashMap<>();

                        player1Results.put("bloodBowlTouchDowns", p1touchdowns);
                        player2Results.put("bloodBowlTouchDowns", p2touchdowns);

                        player1Results.put("bloodBowlCasualties", p1casualties);
                        player2Results.put("bloodBowlCasualties", p2casualties);

                        player1Results.put("bloodBowlFouls", p1fouls);
                        player2Results.put("bloodBowlFouls", p2fouls);

                        player1Results.put("gamePoints", p1points);
                        player2Results.put("gamePoints", p2points);

                        player1Results.put("gameResult", p1gameResult);
                        player2Results.put("gameResult", p2gameResult);

                        // Margins are signed and opposite, so a 3-1 score gives 2 to player one
                        // and -2 to player two.
                        player1Results.put("marginOfVictory", p1touchdowns - p2touchdowns);
                        player2Results.put("marginOfVictory", p2touchdowns - p1touchdowns);

                        // Submission carries on in checkPlayer1PIN with both maps; this listener
                        // saves nothing itself.
                        checkPlayer1PIN(player1Results, player2Results);
                    } catch (Exception ex) {
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });


        return view;
    }

    /**
     * Forwards a URI to the host activity and does nothing once onDetach has cleared mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the listener fails here with a RuntimeException, at attach time.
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
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
    }
}
