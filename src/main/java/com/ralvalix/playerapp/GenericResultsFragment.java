/*
 * Lets two sides enter plain point scores for one pairing and submits the derived results. The
 * pairing and a flag for showing the submit button come from EventBus sticky events. The labels
 * show team names or player full names depending on teamScoring, and game points already recorded
 * are filled in. On submit, the two scores are compared to produce a win, loss or tie and a margin
 * for each side, and both maps go to checkPlayer1PIN with the button disabled.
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
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link ScoreFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class GenericResultsFragment extends ScoreFragment {


    public GenericResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Writes teamScoring to the field and to the arguments Bundle; onCreate reads the Bundle back,
     * so the flag survives recreation by the fragment manager.
     */
    public static GenericResultsFragment newInstance(boolean teamScoring) {
        GenericResultsFragment fragment = new GenericResultsFragment();
        fragment.teamScoring = teamScoring;
        Bundle args = new Bundle();
        args.putBoolean("teamScoring", teamScoring);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets only the field and no arguments, so onCreate leaves teamScoring as set here.
     */
    public static GenericResultsFragment newInstance() {
        GenericResultsFragment fragment = new GenericResultsFragment();
        fragment.teamScoring=false;
        return fragment;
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
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_generic_results, container, false);
        // The sticky events are read, not removed. A Pairing and a Boolean must both be posted
        // before this view is created, and a recreated view reads the same pair again.
        final Pairing pairing = p = EventBus.getDefault().getStickyEvent(Pairing.class);
        Boolean showSubmit = EventBus.getDefault().getStickyEvent(Boolean.class);
        TextView player1Label = view.findViewById(R.id.player1ScoreLabel);
        TextView player2Label = view.findViewById(R.id.player2ScoreLabel);

        // In team mode the labels use team names, otherwise each player's full name; a missing
        // side shows "----- Score:" in either mode.
        if(teamScoring)
        {
            if (pairing.teamPlayer1 != null ) {
                player1Label.setText(pairing.teamPlayer1.name + " Score:");
            } else {
                player1Label.setText("----- Score:");
            }
            if (pairing.teamPlayer2 != null ) {
                player2Label.setText(pairing.teamPlayer2.name + " Score:");
            } else {
                player2Label.setText("----- Score:");
            }
        }
        else {
            if (pairing.player1 != null) {
                player1Label.setText(pairing.player1.getFullName() + " Score:");
            } else {
                player1Label.setText("----- Score:");
            }

            if (pairing.player2 != null) {
                player2Label.setText(pairing.player2.getFullName() + " Score:");
            } else {
                player2Label.setText("----- Score:");
            }
        }

        TextView player1Value = view.findViewById(R.id.player1ScoreValue);
        TextView player2Value = view.findViewById(R.id.player2ScoreValue);

        submitButton = view.findViewById(R.id.genericResultsSubmitButton);

        // INVISIBLE hides the button but keeps its space in the layout, so the score fields do not
        // shift.
        if(!showSubmit)
        {
            submitButton.setVisibility(View.INVISIBLE);
        }
        else {
            submitButton.setVisibility(View.VISIBLE);
        }

        // Scores already recorded for a side are filled in; a side with no game keeps whatever the
        // layout shows.
        if(pairing.player1Game != null) {
            player1Value.setText(Integer.toString(pairing.player1Game.gamePoints));
        }

        if(pairing.player2Game != null) {
            player2Value.setText(Integer.toString(pairing.player2Game.gamePoints));
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The score fields are found from the button's grandparent, so the button must
                // stay two levels below a view that contains both fields.
                View parent = (View) v.getParent().getParent();
                TextView player1Value = parent.findViewById(R.id.player1ScoreValue);
                TextView player2Value = parent.findViewById(R.id.player2ScoreValue);
                HashMap<String, Object> player1Data = new HashMap<>();
                HashMap<String, Object> player2Data = new HashMap<>();
                // Only a completely empty field counts as missing here; text such as a single
                // space passes this check and is then rejected by parsing below.
                if(player1Value.getText().toString().equals("") || player2Value.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                }
                else {
                    // Example: 7 and 3 give player 1 a win with margin 4 and player 2 a loss with
                    // margin -4; 5 and 5 give both sides a tie with margin 0.
                    try {
                        int player1Points = Integer.parseInt(player1Value.getText().toString());
                        int player2Points = Integer.parseInt(player2Value.getText().toString());
                        int player1Result = Game.GAME_RESULT_TIE;
                        int player2Result = Game.GAME_RESULT_TIE;
                        if (player1Points > player2Points) {
                            player1Result = Game.GAME_RESULT_WIN;
                            player2Result = Game.GAME_RESULT_LOSS;
                        } else if (player2Points > player1Points) {
                            player1Result = Game.GAME_RESULT_LOSS;
                            player2Result = Game.GAME_RESULT_WIN;
                        }

                        player1Data.put("gamePoints", player1Points);
                        player2Data.put("gamePoints", player2Points);
                        player1Data.put("gameResult", player1Result);
                        player2Data.put("gameResult", player2Result);
                        player1Data.put("marginOfVictory", player1Points - player2Points);
                        player2Data.put("marginOfVictory", player2Points - player1Points);
                        // Disabled before checkPlayer1PIN so a second tap cannot send the same
                        // scores again; the error branches enable it again.
                        submitButton.setEnabled(false);
                        checkPlayer1PIN(player1Data, player2Data);
                    }
                    catch (Exception e) {
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                        submitButton.setEnabled(true);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Forwards the URI to the host activity only while one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement OnFragmentInteractionListener, so the listener
        // is non-null while the fragment is attached.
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

}
