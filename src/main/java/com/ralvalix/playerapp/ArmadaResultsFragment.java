/*
 * Shows a score-entry screen for one pairing and turns the two entered army-point scores into game
 * points, a result and a margin of victory for each side. onCreateView reads the Pairing and a
 * submit-permission Boolean from the EventBus sticky events, fills the name labels and any stored
 * scores, and wires the submit button. The click handler checks the input, asks who won when the
 * scores tie, disables the button and calls calculateResults. calculateResults builds one map per
 * player and hands both to checkPlayer1PIN. mListener is set in onAttach and cleared in onDetach;
 * it supplies the dialog context and forwards interactions.
 */
package com.ralvalix.playerapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ArmadaResultsFragment extends ScoreFragment {

    /**
     * Creates the fragment with no arguments, so onCreate leaves teamScoring at the value it
     * already holds.
     */
    public static ArmadaResultsFragment newInstance() {
        ArmadaResultsFragment fragment = new ArmadaResultsFragment();

        return fragment;
    }

    /**
     * teamScoring is set on the instance and also stored in the arguments Bundle, so onCreate
     * restores the same value when the system recreates the fragment from its arguments.
     */
    public static ArmadaResultsFragment newInstance(boolean setTeamScoring) {
        ArmadaResultsFragment fragment = new ArmadaResultsFragment();
        fragment.teamScoring = setTeamScoring;
        Bundle args = new Bundle();
        args.putBoolean("teamScoring", setTeamScoring);
        fragment.setArguments(args);

        return fragment;
    }

    public ArmadaResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fragments made by the one-argument newInstance carry arguments; otherwise
        // teamScoring is left unchanged.
        if (getArguments() != null) {
            teamScoring = getArguments().getBoolean("teamScoring");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_armada_results, container, false);

        // grab our pairing object off the sticky bus and use it
        final Pairing pairing = p = EventBus.getDefault().getStickyEvent(Pairing.class);
        // A Boolean must have been posted sticky before this view is created. It stays on the bus,
        // so a recreated view reads the same one; each opener posts a new one first.
        Boolean canSubmit = EventBus.getDefault().getStickyEvent(Boolean.class);


        TextView player1Label = (TextView) rootView.findViewById(R.id.player1ScoreLabel);
        TextView player2Label = (TextView) rootView.findViewById(R.id.player2ScoreLabel);

        // In team scoring the labels show the team entries' names; otherwise they show each
        // player's full name. A missing side shows five dashes instead.
        if (teamScoring) {
            if (pairing.teamPlayer1 == null) {
                player1Label.setText("-----");
            } else {
                player1Label.setText(pairing.teamPlayer1.name);
            }

            if (pairing.teamPlayer2 == null) {
                player2Label.setText("-----");
            } else {
                player2Label.setText(pairing.teamPlayer2.name);
            }
        } else {
            if (pairing.player1 == null) {
                player1Label.setText("-----");
            } else {
                player1Label.setText(pairing.player1.getFullName());
            }

            if (pairing.player2 == null) {
                player2Label.setText("-----");
            } else {
                player2Label.setText(pairing.player2.getFullName());
            }
        }

        TextView player1ScoreLabel = (TextView) rootView.findViewById(R.id.player1ScoreValue);
        TextView player2ScoreLabel = (TextView) rootView.findViewById(R.id.player2ScoreValue);

        submitButton = (Button) rootView.findViewById(R.id.genericResultsSubmitButton);

        // canSubmit is unboxed here, so the sticky Boolean decides whether the button is shown;
        // INVISIBLE still keeps the button's layout space.
        if (!canSubmit) {
            submitButton.setVisibility(View.INVISIBLE);
        } else {
            submitButton.setVisibility(View.VISIBLE);
        }

        // Scores already stored on either game are shown as starting values; a side with no game
        // keeps the layout's default text.
        if (pairing.player1Game != null) {
            player1ScoreLabel.setText(Integer.toString(pairing.player1Game.WHArmyPoints));
        }

        if (pairing.player2Game != null) {
            player2ScoreLabel.setText(Integer.toString(pairing.player2Game.WHArmyPoints));
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The score fields are looked up from the button's grandparent, so the button must
                // stay two levels below a view that contains both fields.
                View view = (View) v.getParent().getParent();
                TextView player1Value = (TextView) view.findViewById(R.id.player1ScoreValue);
                TextView player2Value = (TextView) view.findViewById(R.id.player2ScoreValue);
                // Blank fields are rejected before parsing, and the button is re-enabled so the
                // user can correct the input and retry.
                if (player1Value.getText().toString().equals("") || player2Value.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                    return;
                }
                try {

                    // Non-numeric input throws NumberFormatException, which the catch below turns
                    // into a toast.
                    int player1Score = Integer.parseInt(player1Value.getText().toString());
                    int player2Score = Integer.parseInt(player2Value.getText().toString());

                    // Unequal scores always give one positive margin, so calculateResults never
                    // reads the player1Won flag on this path.
                    if (player1Score != player2Score) {
                        // The button is disabled before each calculateResults call so a second tap
                        // cannot submit again.
                        submitButton.setEnabled(false);
                        calculateResults(player1Score, player2Score, false); // the scores decide the winner here
                        return;
                    } else {
                        // Equal scores leave both margins at zero, so the winner must come from
                        // elsewhere: an absent side loses to the present one, and with both
                        // present the user picks from a dialog.
                        if (teamScoring == false) {
                            if (pairing.player1 == null) {
                                submitButton.setEnabled(false);
                                calculateResults(player1Score, player2Score, false);
                                return;
                            }
                            if (pairing.player2 == null) {
                                submitButton.setEnabled(false);
                                calculateResults(player1Score, player2Score, true);
                                return;
                            }

                            CharSequence[] alertItems = new CharSequence[2];
                            alertItems[0] = pairing.player1.getFullName();
                            alertItems[1] = pairing.player2.getFullName();

                            // The attached listener is cast to EventList to serve as the dialog's
                            // context, so the host activity must be an EventList.
                            AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
                            builder.setTitle("Which player won?");
                            builder.setItems(alertItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    boolean player1Won = true;
                                    // Item 0 is player1 and item 1 is player2, matching the order
                                    // of alertItems.
                                    switch(which){
                                        case(0):
                                            player1Won = true;
                                            break;
                                        case(1):
                                            player1Won = false;
                                            break;
                                    }
                                    submitButton.setEnabled(false);
                                    calculateResults(player1Score, player2Score, player1Won);
                                }
                            });
                            builder.show();
                            // Returning here leaves submission to the dialog; dismissing it
                            // without a choice submits nothing and leaves the button enabled.
                            return;
                        } else {
                            // Same tie handling as above, but using the team entries and their
                            // names.
                            if (pairing.teamPlayer1 == null) {
                                submitButton.setEnabled(false);
                                calculateResults(player1Score, player2Score, false);
                                return;
                            }
                            if (pairing.teamPlayer2 == null) {
                                submitButton.setEnabled(false);
                                calculateResults(player1Score, player2Score, true);
                                return;
                            }

                            CharSequence[] alertItems = new CharSequence[2];
                            alertItems[0] = pairing.teamPlayer1.name;
                            alertItems[1] = pairing.teamPlayer2.name;

                            AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
                            builder.setTitle("Which player won?");
                            builder.setItems(alertItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    boolean player1Won = true;
                                    switch(which){
                                        case(0):
                                            player1Won = true;
                                            break;
                                        case(1):
                                            player1Won = false;
                                            break;
                                    }
                                    submitButton.setEnabled(false);
                                    calculateResults(player1Score, player2Score, player1Won);
                                }
                            });
                            builder.show();
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any exception inside the try, including parse errors, ends with this toast
                    // and a re-enabled button.
                    Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                    return;
                }
            }
        });

        return rootView;
    }


    /**
     * Each margin is that side's score minus the other's, clamped to 0..400, then mapped to game
     * points in bands: 1–59 gives 6–5, 60–139 gives 7–4, 140–219 gives 8–3, 220–299 gives 9–2, and
     * 300 or more gives 10–1. For example, 1500 against 1350 gives margins 150 and 0, hence 8 and
     * 3 points. Equal scores give the 6–5 split to the side that player1Won names.
     */
    public void calculateResults(int player1Score, int player2Score, boolean player1Won) {
        int player1MOV = player1Score - player2Score;
        int player2MOV = player2Score - player1Score;

        //If the MOV is less than 0 or greater than 400, set it to 0 or 400
        if (player1MOV < 0) {
            player1MOV = 0;
        } else if (player1MOV > 400) {
            player1MOV = 400;
        }
        if (player2MOV < 0) {
            player2MOV = 0;
        } else if (player2MOV > 400) {
            player2MOV = 400;
        }

        int player1GamePoints;
        int player2GamePoints;
        int player1Result;
        int player2Result;


        if (player1MOV > 0) {
            if (player1MOV >= 60) {
                if (player1MOV < 140) {
                    player1GamePoints = 7;
                    player2GamePoints = 4;
                } else if (player1MOV < 220) {
                    player1GamePoints = 8;
                    player2GamePoints = 3;
                } else if (player1MOV < 300) {
                    player1GamePoints = 9;
                    player2GamePoints = 2;
                } else {
                    player1GamePoints = 10;
                    player2GamePoints = 1;
                }
            } else {
                player1GamePoints = 6;
                player2GamePoints = 5;
            }
        } else if (player2MOV > 0){
            if (player2MOV >= 60) {
                if (player2MOV < 140) {
                    player1GamePoints = 4;
                    player2GamePoints = 7;
                } else if (player2MOV < 220) {
                    player1GamePoints = 3;
                    player2GamePoints = 8;
                } else if (player2MOV < 300) {
                    player1GamePoints = 2;
                    player2GamePoints = 9;
                } else {
                    player1GamePoints = 1;
                    player2GamePoints = 10;
                }
            } else {
                player1GamePoints = 5;
                player2GamePoints = 6;
            }
        } else {
            // Tied scores: both margins are zero, so player1Won alone picks the 6–5 split.
            if (player1Won) {
                player1GamePoints = 6;
                player2GamePoints = 5;
            } else {
                player1GamePoints = 5;
                player2GamePoints = 6;
            }
        }

        // Every branch above gives points summing to 11, never equal, so the result follows the
        // higher game points.
        if (player1GamePoints > player2GamePoints) {
            player1Result = Game.GAME_RESULT_WIN;
            player2Result = Game.GAME_RESULT_LOSS;
        } else if (player2GamePoints > player1GamePoints) {
            player1Result = Game.GAME_RESULT_LOSS;
            player2Result = Game.GAME_RESULT_WIN;
        } else if (player1Won) {
            player1Result = Game.GAME_RESULT_WIN;
            player2Result = Game.GAME_RESULT_LOSS;
        } else {
            player1Result = Game.GAME_RESULT_LOSS;
            player2Result = Game.GAME_RESULT_WIN;
        }

        // One map per player with the same four keys; the raw scores are stored as WHArmyPoints
        // alongside the derived values.
        HashMap<String,Object> player1GameInfo = new HashMap<>();
        HashMap<String,Object> player2GameInfo = new HashMap<>();

        player1GameInfo.put("gamePoints", player1GamePoints);
        player2GameInfo.put("gamePoints", player2GamePoints);
        player1GameInfo.put("gameResult", player1Result);
        player2GameInfo.put("gameResult", player2Result);
        player1GameInfo.put("marginOfVictory", player1MOV);
        player2GameInfo.put("marginOfVictory", player2MOV);
        player1GameInfo.put("WHArmyPoints", player1Score);
        player2GameInfo.put("WHArmyPoints", player2Score);

        // Both maps are passed on to checkPlayer1PIN; nothing else here uses them.
        checkPlayer1PIN(player1GameInfo, player2GameInfo);
    }

    /**
     * Forwards the URI to the host only while a listener is attached; after onDetach it does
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
        // The host context must implement the listener interface; any other host fails at attach
        // time with a RuntimeException.
        if (context instanceof ScoreFragment.OnFragmentInteractionListener) {
            mListener = (ScoreFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener drops the reference to the detached host, so onButtonPressed
        // becomes a no-op.
        mListener = null;
    }
}
