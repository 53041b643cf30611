/*
 * Displays and submits the result of one game between two sides of a pairing, either two players
 * or two teams. A `Pairing` and a `Boolean` permission are read from sticky EventBus events in
 * onCreateView, together with fields inherited from ScoreFragment (`p`, `teamScoring`,
 * `submitButton`, `submitted`, `mListener`). onCreateView labels each side and decides which
 * points-destroyed, PIN and submit views are shown. It fills in any saved game values and attaches
 * the submit handler. The handler validates the input, checks PINs, derives win, loss or tie and
 * the margin, and passes two result maps to saveResults or saveTeamResults. `teamScoring` travels
 * through the arguments bundle so that onCreate can restore it when the fragment is recreated.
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

import com.google.android.material.textfield.TextInputLayout;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class GWGameResultsFragment extends ScoreFragment {
    TextInputLayout player1PINHint;
    TextInputLayout player2PINHint;
    TextView player1PIN;
    TextView player2PIN;
    TextView player1PDLabel;
    TextView player2PDLabel;
    TextView player1PDScore;
    TextView player2PDScore;
    /**
     * Set in onCreateView when the signed-in user owns either player's user object. The submit
     * handler reads it to refuse passwordless scoring by anyone else.
     */
    boolean userIsPlayer = false;

    /**
     * Sets no arguments, so onCreate leaves the inherited `teamScoring` value untouched.
     */
    public static GWGameResultsFragment newInstance() {
        GWGameResultsFragment fragment = new GWGameResultsFragment();

        return fragment;
    }

    /**
     * The flag is set on the field for immediate use and also written to the arguments. The
     * arguments copy is what onCreate reads back after the fragment is rebuilt through the empty
     * constructor.
     */
    public static GWGameResultsFragment newInstance(boolean isTeamScoring) {
        GWGameResultsFragment fragment = new GWGameResultsFragment();
        fragment.teamScoring = isTeamScoring;
        Bundle args = new Bundle();
        args.putBoolean("teamScoring", isTeamScoring);
        fragment.setArguments(args);

        return fragment;
    }

    public GWGameResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            teamScoring = getArguments().getBoolean("teamScoring");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gwgame_results_with_pin, container, false);

        // A Pairing and a Boolean must be posted sticky before the view is first created; they stay
        // on the bus for a recreated view. The Boolean is unboxed further down, so it must not be null.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);
        Boolean canScoreMatchups = EventBus.getDefault().getStickyEvent(Boolean.class);

        player1PDLabel = (TextView) v.findViewById(R.id.player1PDLabel);
        player2PDLabel = (TextView) v.findViewById(R.id.player2PDLabel);
        TextView player1GRLabel = (TextView) v.findViewById(R.id.player1GRLabel);
        TextView player2GRLabel  = (TextView) v.findViewById(R.id.player2GRLabel);

        player1PIN = (TextView) v.findViewById(R.id.playerOnePINvalue);
        player1PINHint = (TextInputLayout) v.findViewById(R.id.playerOnePIN);

        player2PIN = (TextView) v.findViewById(R.id.playerTwoPINvalue);
        player2PINHint = (TextInputLayout) v.findViewById(R.id.playerTwoPIN);

        // Only runs when a user is signed in. A match on either side is enough, and
        // player1/player2 are checked even in team mode.
        if (User.getCurrentUser() != null) {
            String userID = User.getCurrentUser().parseSelf.getObjectId();

            if (p.player1 != null && p.player1.user.parseSelf.getObjectId().equals(userID)) {
                userIsPlayer = true;
            }

            if (p.player2 != null && p.player2.user.parseSelf.getObjectId().equals(userID)) {
                userIsPlayer = true;
            }
        }

        // Team mode labels sides by team name, individual mode by full player name. A missing side
        // gets "----" placeholders and hidden PIN views. Those PIN visibilities are overwritten by
        // the permission block further down, which sets all four PIN views together.
        if (teamScoring) {
            if (p.teamPlayer1 != null) {
                player1PDLabel.setText(p.teamPlayer1.name + " Pts Destroyed:");
                player1GRLabel.setText(p.teamPlayer1.name + " Game Result");
                player1PINHint.setHint(p.teamPlayer1.name + " PIN");
            } else {
                player1PDLabel.setText("---- Pts Destroyed:");
                player1GRLabel.setText("---- Game Result");
                player1PINHint.setVisibility(View.GONE);
                player1PIN.setVisibility(View.GONE);
            }

            if (p.teamPlayer2 != null) {
                player2PDLabel.setText(p.teamPlayer2.name + " Pts Destroyed:");
                player2GRLabel.setText(p.teamPlayer2.name + " Game Result");
                player2PINHint.setHint(p.teamPlayer2.name + " PIN");
            } else {
                player2PDLabel.setText("---- Pts Destroyed:");
                player2GRLabel.setText("---- Game Result");
                player2PINHint.setVisibility(View.GONE);
                player2PIN.setVisibility(View.GONE);
            }
        } else {
            if (p.player1 != null) {
                player1PDLabel.setText(p.player1.getFullName() + " Pts Destroyed:");
                player1GRLabel.setText(p.player1.getFullName() + " Game Result");
                player1PINHint.setHint(p.player1.getFullName() + " PIN");
            } else {
                player1PDLabel.setText("---- Pts Destroyed:");
                player1GRLabel.setText("---- Game Result");
                player1PINHint.setVisibility(View.GONE);
                player1PIN.setVisibility(View.GONE);
            }

            if (p.player2 != null) {
                player2PDLabel.setText(p.player2.getFullName() + " Pts Destroyed:");
                player2GRLabel.setText(p.player2.getFullName() + " Game Result");
                player2PINHint.setHint(p.player2.getFullName() + " PIN");
            } else {
                player2PDLabel.setText("---- Pts Destroyed:");
                player2GRLabel.setText("---- Game Result");
                player2PINHint.setVisibility(View.GONE);
                player2PIN.setVisibility(View.GONE);
            }
        }

        player1PDScore = (TextView) v.findViewById(R.id.player1PDValue);
        player2PDScore = (TextView) v.findViewById(R.id.player2PDValue);

        TextView player1GRValue = (TextView) v.findViewById(R.id.player1GRText);
        TextView player2GRValue = (TextView) v.findViewById(R.id.player2GRText);

        submitButton = (Button) v.findViewById(R.id.genericResultsSubmitButton);

        // Find out whether or not to show PD
        boolean showPD = true;

        boolean placingMetricsDefined = false;
        if (p.event.placingMetrics != null) {
            showPD = false;
            placingMetricsDefined = true;

            for (int i = 0; i < p.event.placingMetrics.size(); i++) {
                HashMap<String, Object> tScoreMetric = p.event.placingMetrics.get(i);

                // An entry without an "isOn" key counts as off.
                if (tScoreMetric.containsKey("key") && ((String) tScoreMetric.get("key")).equals("WHArmyPoints")) {
                    if (tScoreMetric.containsKey("isOn") && ((Boolean) tScoreMetric.get("isOn"))) {
                        showPD = true;
                    }
                }
            }
        }

        if (p.event.pairingMetrics != null) {
            // Only resets when placing metrics were absent, so a true set by the placing list is
            // not undone here.
            if (!placingMetricsDefined)
                showPD = false;

            for (int i = 0; i < p.event.pairingMetrics.size(); i++) {
                HashMap<String, Object> tScoreMetric = p.event.pairingMetrics.get(i);

                if (tScoreMetric.containsKey("key") && ((String) tScoreMetric.get("key")).equals("WHArmyPoints")) {
                    if (tScoreMetric.containsKey("isOn") && ((Boolean) tScoreMetric.get("isOn"))) {
                        showPD = true;
                    }
                }
            }
        }

        if (!showPD) {
            player1PDLabel.setVisibility(View.GONE);
            player2PDLabel.setVisibility(View.GONE);

            player1PDScore.setVisibility(View.GONE);
            player2PDScore.setVisibility(View.GONE);
        } else {
            player1PDLabel.setVisibility(View.VISIBLE);
            player2PDLabel.setVisibility(View.VISIBLE);

            player1PDScore.setVisibility(View.VISIBLE);
            player2PDScore.setVisibility(View.VISIBLE);
        }

        // Without permission, the submit button and every PIN view are hidden. With permission,
        // PIN views are shown unless the event scores without passwords.
        if (!canScoreMatchups) {
            submitButton.setVisibility(View.GONE);
            player1PINHint.setVisibility(View.GONE);
            player1PIN.setVisibility(View.GONE);
            player2PINHint.setVisibility(View.GONE);
            player2PIN.setVisibility(View.GONE);
        } else {
            submitButton.setVisibility(View.VISIBLE);

            if (p.event.passwordlessScoring) {
                player1PINHint.setVisibility(View.GONE);
                player1PIN.setVisibility(View.GONE);
                player2PINHint.setVisibility(View.GONE);
                player2PIN.setVisibility(View.GONE);
            } else {
                player1PINHint.setVisibility(View.VISIBLE);
                player1PIN.setVisibility(View.VISIBLE);
                player2PINHint.setVisibility(View.VISIBLE);
                player2PIN.setVisibility(View.VISIBLE);
            }
        }

        // Prefills saved values. A side with no saved game keeps the layout's initial text.
        if (p.player1Game != null) {
            player1GRValue.setText(Integer.toString(p.player1Game.gamePoints));
            player1PDScore.setText(Integer.toString(p.player1Game.WHArmyPoints));
        }

        if (p.player2Game != null) {
            player2GRValue.setText(Integer.toString(p.player2Game.gamePoints));
            player2PDScore.setText(Integer.toString(p.player2Game.WHArmyPoints));
        }

        // An effectively final copy of showPD so the anonymous click listener can capture it.
        final boolean showingPD = showPD;

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Climbs two parents from the button to reach a view that contains the score
                // fields. Changing how deep the button sits in the layout makes the findViewById
                // calls below return null.
                View vRoot = (View) v.getParent().getParent();
                int tPlayer1PD = 0;
                int tPlayer2PD = 0;

                // In passwordless events, membership in the pairing replaces the PIN check.
                if (p.event.passwordlessScoring && userIsPlayer == false) {
                    Toast.makeText(getActivity().getApplicationContext(), "Sorry, only players of this game can score it.", Toast.LENGTH_SHORT).show();

                    return;
                }

                final TextView tPlayer1GR = (TextView) vRoot.findViewById(R.id.player1GRText);
                final TextView tPlayer2GR = (TextView) vRoot.findViewById(R.id.player2GRText);

                // When points destroyed are hidden, both values stay 0 and are still sent as
                // "WHArmyPoints".
                if (showingPD) {
                    if (player1PDScore.getText().toString().equals("") || player2PDScore.getText().toString().equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();

                        return;
                    } else {
                        TextView player1PD = (TextView) vRoot.findViewById(R.id.player1PDValue);
                        TextView player2PD = (TextView) vRoot.findViewById(R.id.player2PDValue);
                        tPlayer1PD = Integer.parseInt(player1PD.getText().toString());
                        tPlayer2PD = Integer.parseInt(player2PD.getText().toString());
                    }
                }

                // Both game results are required, and both PINs unless the event is passwordless.
                if (tPlayer1GR.getText().toString().equals("") || tPlayer2GR.getText().toString().equals("") || (player1PIN.getText().toString().equals("") && !p.event.passwordlessScoring) || (player2PIN.getText().toString().equals("") && !p.event.passwordlessScoring)) {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);

                    return;
                }

                // Non-numeric game results throw here and reach the catch below, which shows a
                // toast and enables the button again.
                try {
                    int tP1GR = Integer.parseInt(tPlayer1GR.getText().toString());
                    int tP2GR = Integer.parseInt(tPlayer2GR.getText().toString());
                    int tP1Res = Game.GAME_RESULT_TIE;
                    int tP2Res = Game.GAME_RESULT_TIE;

                    // The higher game points win. For example, 15 against 9 gives player 1 WIN and
                    // player 2 LOSS, and equal points give TIE to both.
                    if (tP1GR == tP2GR) {
                        tP1Res = Game.GAME_RESULT_TIE;
                        tP2Res = Game.GAME_RESULT_TIE;
                    } else if (tP1GR > tP2GR) {
                        tP1Res = Game.GAME_RESULT_WIN;
                        tP2Res = Game.GAME_RESULT_LOSS;
                    } else {
                        tP1Res = Game.GAME_RESULT_LOSS;
                        tP2Res = Game.GAME_RESULT_WIN;
                    }

                    String tP1PIN = player1PIN.getText().toString();
                    String tP2PIN = player2PIN.getText().toString();

                    // Player and team captain PINs are skipped for passwordless events. A side with
                    // no player is not checked.
                    if (teamScoring == false) {
                        // The first side with a wrong PIN stops the submission. The button is
                        // still enabled at this point because it is only disabled after every
                        // check passes.
                        if (p.player1 != null && !p.player1.passwordIsValid(tP1PIN) && !p.event.passwordlessScoring) {
                            Toast.makeText(getActivity().getApplicationContext(), p.player1.getFullName() + " event PIN is incorrect. You can change your PIN from the Player Details button on the Event screen.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (p.player2 != null && !p.player2.passwordIsValid(tP2PIN) && !p.event.passwordlessScoring) {
                            Toast.makeText(getActivity().getApplicationContext(), p.player2.getFullName() + " event PIN is incorrect. You can change your PIN from the Player Details button on the Event screen.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        if (p.teamPlayer1 != null && !p.teamPlayer1.passwordIsValid(tP1PIN) && !p.event.passwordlessScoring) {
                            Toast.makeText(getActivity().getApplicationContext(), p.teamPlayer1.name + " Team Captain PIN is incorrect. You can change your PIN from the Event screen.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (p.teamPlayer2 != null && !p.teamPlayer2.passwordIsValid(tP2PIN) && !p.event.passwordlessScoring) {
                            Toast.makeText(getActivity().getApplicationContext(), p.teamPlayer2.name + " Team Captain PIN is incorrect. You can change your PIN from the Event screen.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // One map per side, keyed by the field names the save methods store.
                    HashMap<String, Object> tPlayer1Results = new HashMap<String, Object>();
                    HashMap<String, Object> tPlayer2Results = new HashMap<String, Object>();

                    tPlayer1Results.put("gamePoints", tP1GR);
                    tPlayer2Results.put("gamePoints", tP2GR);

                    tPlayer1Results.put("gameResult", tP1Res);
                    tPlayer2Results.put("gameResult", tP2Res);

                    // The margin is signed per side. With 15 against 9, player 1 gets 6 and player
                    // 2 gets -6.
                    tPlayer1Results.put("marginOfVictory", tP1GR-tP2GR);
                    tPlayer2Results.put("marginOfVictory", tP2GR-tP1GR);

                    tPlayer1Results.put("WHArmyPoints", tPlayer1PD);
                    tPlayer2Results.put("WHArmyPoints", tPlayer2PD);

                    // Disabled before saving so a second tap cannot submit twice. The callback
                    // dismisses the dialog, or enables the button again after a failed save.
                    submitButton.setEnabled(false);

                    // `submitted` is the inherited callback that receives the save outcome.
                    if (teamScoring == false) {
                        saveResults(tPlayer1Results, tPlayer2Results, submitted);
                    } else {
                        saveTeamResults(tPlayer1Results, tPlayer2Results, submitted);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                }
            }
        });

        return v;
    }

    // For communicating back to calling activity
    public void onButtonPressed(Uri uri) {
        // Does nothing once onDetach has cleared the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws.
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
        // After this, onButtonPressed is ignored until the fragment is attached again.
        mListener = null;
    }
}
