/*
 * Shows a dialog where the two players of a pairing enter game points, objective (control point)
 * and secondary counts, confirm them with their event PINs, and submit the result. The Pairing and
 * a flag for the submit button come in as sticky EventBus events read in onCreateView, and any
 * games already on the pairing prefill the fields. Submitting runs a fixed chain: all six fields
 * are parsed, then collectPlayer1Info checks player 1's PIN and optional sportsmanship rating,
 * then collectPlayer2Info does the same for player 2. Finally saveResults decides win, loss or tie
 * and saves both games and then the pairing through nested asynchronous callbacks. The attached
 * activity is both the listener and, cast to EventList, the Context of every prompt dialog.
 */
package com.ralvalix.playerapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Holds the pairing and the progress dialog as state shared between the submit handler in
 * onCreateView and the nested save callbacks. The games written onto the pairing are what a later
 * submission reads to choose between creating and updating.
 */
public class KillTeamResultsFragment extends DialogFragment {

    /**
     * Set in onAttach to the host activity and cleared in onDetach. Besides serving
     * onButtonPressed, it is cast to EventList and used as the Context for each PIN and
     * sportsmanship dialog, so the host must be an EventList as well as implement the listener
     * interface.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The pairing being scored. saveResults reads its players and existing games, and writes the
     * saved games and the isDone flag back onto this same object before saving it.
     */
    private Pairing p;

    /**
     * Replaced by each saveResults call and shown as non-cancelable. Each save callback that ends
     * the chain dismisses it, unless the fragment is no longer added, in which case the callback
     * returns first.
     */
    private ProgressDialog progress;

    /**
     * Builds the results form: it labels the two players, shows or hides the submit button, and
     * prefills each player's three fields from an existing game. It then wires the button to
     * validate input and start the PIN chain. The view is inflated without attaching it to the
     * container.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_kill_team_results, container, false);

        // Reads the Pairing from the sticky events without removing it. A sticky Pairing must be
        // posted before every showing of this dialog; a recreated view reads the same one again.
        this.p = EventBus.getDefault().getStickyEvent(Pairing.class);

        // Also read from the sticky events and unboxed below, so a sticky Boolean has to be
        // posted alongside the Pairing. It only shows or hides the submit button; the score fields
        // stay editable either way.
        Boolean showSubmitButton = EventBus.getDefault().getStickyEvent(Boolean.class);

        // Both labels use the players' full names, so p.player1 and p.player2 must be non-null
        // here; the same names title the two PIN prompts later.
        TextView player1Label = (TextView) view.findViewById(R.id.playerOneLabel);
        TextView player2Label = (TextView) view.findViewById(R.id.playerTwoLabel);

        player1Label.setText(p.player1.getFullName());
        player2Label.setText(p.player2.getFullName());

        // These references serve only the prefill below; the click handler looks the fields up
        // again itself.
        final EditText player1ScoreInput = (EditText) view.findViewById(R.id.player1ScoreValue);
        final EditText player1ControlPointsInput = (EditText) view.findViewById(R.id.player1ObjectivesValue);
        final EditText player1SecondariesInput = (EditText) view.findViewById(R.id.player1SecondariesValue);

        final EditText player2ScoreInput = (EditText) view.findViewById(R.id.player2ScoreValue);
        final EditText player2ControlPointsInput = (EditText) view.findViewById(R.id.player2ObjectivesValue);
        final EditText player2SecondariesInput = (EditText) view.findViewById(R.id.player2SecondariesValue);

        Button doneButton = (Button) view.findViewById(R.id.genericResultsSubmitButton);

        // Unboxing the Boolean throws if no sticky Boolean was posted. INVISIBLE keeps the
        // button's space in the layout, unlike GONE.
        if (!showSubmitButton) {
            doneButton.setVisibility(View.INVISIBLE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
        }

        // Prefill uses the game's stored values, so reopening a scored pairing shows the last
        // submission. When a player has no game yet, that player's three fields keep whatever the
        // layout gives them.
        if (this.p.player1Game != null) {
            player1ScoreInput.setText(Integer.toString(this.p.player1Game.gamePoints));
            // WHControlPoints fills the objectives field, and saveResults writes the objectives
            // value back into the same field, so the two stay paired.
            player1ControlPointsInput.setText(Integer.toString(this.p.player1Game.WHControlPoints));
            player1SecondariesInput.setText(Integer.toString(this.p.player1Game.numberOfSecondaries));
        }
        // Player 2's game is checked separately, since one player can have a game while the other
        // does not, for example after player 2's save failed in saveResults.
        if (this.p.player2Game != null) {
            player2ScoreInput.setText(Integer.toString(this.p.player2Game.gamePoints));
            player2ControlPointsInput.setText(Integer.toString(this.p.player2Game.WHControlPoints));
            player2SecondariesInput.setText(Integer.toString(this.p.player2Game.numberOfSecondaries));
        }

        doneButton.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {

                // Walks two levels up from the button and searches from there. The button must
                // therefore sit two levels below a view that contains all six inputs; a different
                // nesting makes these lookups return null.
                View parent = (View) v.getParent().getParent();

                final EditText player1ScoreInput = (EditText) parent.findViewById(R.id.player1ScoreValue);
                final EditText player1ControlPointsInput = (EditText) parent.findViewById(R.id.player1ObjectivesValue);
                final EditText player1SecondariesInput = (EditText) parent.findViewById(R.id.player1SecondariesValue);


                final EditText player2ScoreInput = (EditText) parent.findViewById(R.id.player2ScoreValue);
                final EditText player2ControlPointsInput = (EditText) parent.findViewById(R.id.player2ObjectivesValue);
                final EditText player2SecondariesInput = (EditText) parent.findViewById(R.id.player2SecondariesValue);

                // Stays true unless something inside the try block throws.
                boolean isCorrectFormat = true;

                // Blank fields are checked first so they get their own message; anything non-empty
                // goes on to parsing. For example "7" passes both steps, "7.5" or "-" passes this
                // check and then fails parsing, and a signed value such as "-3" parses.
                if (!player1ScoreInput.getText().toString().equals("") && !player2ScoreInput.getText().toString().equals("") &&
                        !player1ControlPointsInput.getText().toString().equals("") && !player2ControlPointsInput.getText().toString().equals("") &&
                        !player1SecondariesInput.getText().toString().equals("") && !player2SecondariesInput.getText().toString().equals("")) {
                    try {
                        // All six values are parsed before collectPlayer1Info runs, so a bad value
                        // in any field stops the submission before a PIN is asked.
                        int player1ScoreValue = Integer.parseInt(player1ScoreInput.getText().toString());
                        int player2ScoreValue = Integer.parseInt(player2ScoreInput.getText().toString());
                        int player1ControlPointsValue = Integer.parseInt(player1ControlPointsInput.getText().toString());
                        int player2ControlPointsValue = Integer.parseInt(player2ControlPointsInput.getText().toString());
                        int player1SecondariesValue = Integer.parseInt(player1SecondariesInput.getText().toString());
                        int player2SecondariesValue = Integer.parseInt(player2SecondariesInput.getText().toString());
                        // Opens the first PIN prompt and returns at once; the rest of the flow
                        // continues in dialog callbacks. Anything thrown while that prompt is set
                        // up also lands in the catch below.
                        collectPlayer1Info(player1ScoreValue, player2ScoreValue,
                                player1ControlPointsValue, player2ControlPointsValue,
                                player1SecondariesValue, player2SecondariesValue);
                    } catch (Exception e) {
                        isCorrectFormat = false;
                    }

                    if (!isCorrectFormat) {
                        // Uses the application context for the toast rather than this dialog's
                        // view.
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Shown when any one of the six fields is blank; nothing is parsed in that
                    // case.
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter scores for all fields.",
                            Toast.LENGTH_SHORT).show();
                }
            }

        });
        return view;
    }

    /**
     * Asks for player 1's event PIN in a masked prompt and, once it is valid, optionally for
     * player 1's rating of player 2's sportsmanship, then hands everything to collectPlayer2Info.
     * The six score values only pass through. A wrong PIN shows a toast and ends the chain,
     * because the prompt closes on Submit; the player must press the submit button again.
     */
    public void collectPlayer1Info(final int player1ScoreValue, final int player2ScoreValue,
                                   final int player1ObjectivesValue, final int player2ObjectivesValue,
                                   final int player1SecondariesValue, final int player2SecondariesValue){

        final AlertDialog.Builder p1Builder = new AlertDialog.Builder(((EventList) mListener));
        // Only this title tells the two PIN prompts apart.
        p1Builder.setTitle(this.p.player1.getFullName() + " Event PIN:");

        // Set up the input
        final EditText p1Pwd = new EditText(((EventList) mListener));
        // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The PIN field is the prompt's only content.
        p1Builder.setView(p1Pwd);

        // Set up the buttons
        p1Builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p1Password = p1Pwd.getText().toString();
                // Checked through player 1's passwordIsValid. On failure nothing further is asked
                // and no values are saved.
                if (!p.player1.passwordIsValid(p1Password)){
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    //Handle sports
                    if (PairingsContent.currentEvent.usingSports) {
                        // Asked only when the current event uses sportsmanship. Player 1 rates the
                        // opponent here, so the choice becomes player 2's sports value: list
                        // position 0 maps to positive, 1 to average and any other position to
                        // negative.
                        final CharSequence[] items = {"Positive","Average","Negative"};
                        // With a plain item list, tapping an item both picks it and closes the
                        // list.
                        AlertDialog.Builder builder = new AlertDialog.Builder(((EventList) KillTeamResultsFragment.this.mListener));
                        builder.setTitle("How was your opponent's sportsmanship?");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The starting value is replaced in every branch below.
                                int p2SportsSelected = Game.GAME_SPORTS_NEGATIVE;
                                if (item == 0) {
                                    p2SportsSelected = Game.GAME_SPORTS_POSITIVE;
                                } else if (item == 1) {
                                    p2SportsSelected = Game.GAME_SPORTS_AVERAGE;
                                } else {
                                    p2SportsSelected = Game.GAME_SPORTS_NEGATIVE;
                                }
                                // The rating travels on as p2Sports and ends up as
                                // sportsThumbResult on player 2's game.
                                KillTeamResultsFragment.this.collectPlayer2Info(player1ScoreValue, player2ScoreValue,
                                        player1ObjectivesValue, player2ObjectivesValue,
                                        player1SecondariesValue, player2SecondariesValue, p2SportsSelected);
                            }
                        });
                        builder.show();
                    } else {
                        // Without sportsmanship, 0 is passed as player 2's rating.
                        KillTeamResultsFragment.this.collectPlayer2Info(player1ScoreValue, player2ScoreValue,
                                player1ObjectivesValue, player2ObjectivesValue,
                                player1SecondariesValue, player2SecondariesValue, 0);
                    }
                }
            }
        });
        p1Builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling ends the chain; nothing is saved and the results dialog stays open
                // with its inputs.
                dialog.cancel();
            }
        });

        // show returns immediately, and the Submit and Cancel handlers carry the chain on.
        p1Builder.show();

    }

    /**
     * Repeats the PIN and rating steps for player 2, then calls saveResults. p2Sports carries
     * player 1's earlier rating of player 2 through unchanged. Here player 2 rates player 1, so
     * the choice becomes p1Sports. For example Positive from player 1 and Average from player 2
     * reach saveResults as p1Sports=GAME_SPORTS_AVERAGE and p2Sports=GAME_SPORTS_POSITIVE.
     */
    public void collectPlayer2Info(final int player1ScoreValue, final int player2ScoreValue,
                                   final int player1ObjectivesValue, final int player2ObjectivesValue,
                                   final int player1SecondariesValue, final int player2SecondariesValue, final int p2Sports){

        final AlertDialog.Builder p2Builder = new AlertDialog.Builder(((EventList) mListener));
        p2Builder.setTitle(this.p.player2.getFullName() + " Event PIN:");

        // Set up the input
        final EditText p2Pwd = new EditText(((EventList) mListener));
        // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        p2Builder.setView(p2Pwd);

        // Set up the buttons
        p2Builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p2Password = p2Pwd.getText().toString();
                // A wrong PIN here ends the chain even though player 1's PIN was accepted; the
                // next attempt starts again from player 1.
                if (!p.player2.passwordIsValid(p2Password)){
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    //Handle sports
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive","Average","Negative"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(((EventList) KillTeamResultsFragment.this.mListener));
                        builder.setTitle("How was your opponent's sportsmanship?");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                int p1SportsSelected = Game.GAME_SPORTS_NEGATIVE;
                                if (item == 0) {
                                    p1SportsSelected = Game.GAME_SPORTS_POSITIVE;
                                } else if (item == 1) {
                                    p1SportsSelected = Game.GAME_SPORTS_AVERAGE;
                                } else {
                                    p1SportsSelected = Game.GAME_SPORTS_NEGATIVE;
                                }
                                // Player 1's rating, given by player 2, comes before player 2's
                                // rating, matching the order of saveResults' parameters.
                                KillTeamResultsFragment.this.saveResults(player1ScoreValue, player2ScoreValue,
                                        player1ObjectivesValue, player2ObjectivesValue,
                                        player1SecondariesValue, player2SecondariesValue,
                                        p1SportsSelected, p2Sports);
                            }
                        });
                        builder.show();
                    } else {
                        // Both ratings are passed as 0 when no rating prompt is shown.
                        KillTeamResultsFragment.this.saveResults(player1ScoreValue, player2ScoreValue,
                                player1ObjectivesValue, player2ObjectivesValue,
                                player1SecondariesValue, player2SecondariesValue,0,0);
                    }
                }
            }
        });
        p2Builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        p2Builder.show();

    }

    /**
     * Saves both players' games, then the pairing. Player 1's game is created or updated first and
     * player 2's second. Only after player 2's game has saved is the pairing linked to both games
     * and saved. Player 2's game is still attempted when player 1's save fails, and then the
     * pairing is not marked done.
     */
    public void saveResults(int player1ScoreValue, int player2ScoreValue,
                            int player1ObjectivesValue, int player2ObjectivesValue,
                            int player1SecondariesValue, int player2SecondariesValue, int p1Sports, final int p2Sports) {

        // Created from getContext before any save starts and made non-cancelable, so it stays up
        // until a save callback dismisses it.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        // Win, loss or tie comes from game points, and only on equal points from the objective
        // values; secondaries never decide the result. For example 15 to 15 with objectives 4 to 3
        // gives player 1 a win and player 2 a loss, while 15 to 15 with 3 to 3 gives both a tie.
        int p1Result = Game.GAME_RESULT_LOSS;
        int p2Result = Game.GAME_RESULT_LOSS;

        if (player1ScoreValue > player2ScoreValue) {
            p1Result = Game.GAME_RESULT_WIN;
            p2Result = Game.GAME_RESULT_LOSS;
        } else if (player1ScoreValue < player2ScoreValue) {
            p1Result = Game.GAME_RESULT_LOSS;
            p2Result = Game.GAME_RESULT_WIN;
        } else {
            if (player1ObjectivesValue > player2ObjectivesValue) {
                p1Result = Game.GAME_RESULT_WIN;
                p2Result = Game.GAME_RESULT_LOSS;
            } else if (player1ObjectivesValue < player2ObjectivesValue) {
                p1Result = Game.GAME_RESULT_LOSS;
                p2Result = Game.GAME_RESULT_WIN;
            } else {
                p1Result = Game.GAME_RESULT_TIE;
                p2Result = Game.GAME_RESULT_TIE;
            }
        }

        // Final copies so the anonymous callbacks can read the results.
        final int finalp1Result = p1Result;
        final int finalp2Result = p2Result;

        // Values for a game created from scratch; the update branches set the same six fields by
        // hand on an existing Game instead. marginOfVictory is signed and mirrored, so 15 to 12
        // gives player 1 +3 and player 2 -3.
        HashMap<String, Object> player1GameValues = new HashMap<String, Object>();

        player1GameValues.put("gamePoints", player1ScoreValue);
        player1GameValues.put("gameResult", p1Result);
        player1GameValues.put("sportsThumbResult", p1Sports);
        player1GameValues.put("marginOfVictory", player1ScoreValue - player2ScoreValue);
        player1GameValues.put("WHControlPoints", player1ObjectivesValue);
        player1GameValues.put("numberOfSecondaries", player1SecondariesValue);

        // Same keys for player 2, with the margin taken the other way round. Neither map is
        // reassigned, which lets the callbacks below capture it.
        HashMap<String, Object> player2GameValues = new HashMap<String, Object>();

        player2GameValues.put("gamePoints", player2ScoreValue);
        player2GameValues.put("gameResult", p2Result);
        player2GameValues.put("sportsThumbResult", p2Sports);
        player2GameValues.put("marginOfVictory", player2ScoreValue - player1ScoreValue);
        player2GameValues.put("WHControlPoints", player2ObjectivesValue);
        player2GameValues.put("numberOfSecondaries", player2SecondariesValue);

        // Snapshots of the pairing's games when submit was pressed. They decide create versus
        // update for each player, even after a callback below writes a new game onto the pairing.
        final Game g1 = this.p.player1Game;
        final Game g2 = this.p.player2Game;

        // Kept so a callback can dismiss this dialog after a full success.
        final KillTeamResultsFragment currentFragment = this;

        //Create games as needed and save
        if (this.p.player1 != null) {
            // Four paths follow from whether each player already has a game. In every path player
            // 2's game is saved only from inside player 1's callback, so the two saves never
            // overlap, and the pairing save always comes last.
            if (g1 == null) {
                // Another final copy of player 2's result for this branch's callbacks; it holds
                // the same value as finalp2Result.
                final int finalp2Result1 = p2Result;
                // Creates player 1's game with the pairing and player 1 attached; the callback
                // receives the saved game or an exception.
                Game.createNewGameWithPairing(this.p, player1GameValues, this.p.player1,
                        new BCPGameCallback<Game>() {
                            @Override
                            public void done(final Game savedGame1, Exception e) {
                                // Kept now, so a submit after a failure below updates this game.
                                KillTeamResultsFragment.this.p.player1Game = savedGame1;

                                // On success player 2's game is created or updated next. isDone is
                                // set true, and the pairing saved, only after that also succeeds.
                                if (e == null) //successfully created P1 game
                                {
                                    //Create P2's game, if applicable
                                    if (g2 == null) //player 2's game doesn't exist yet, and p1's saved correctly
                                    {
                                        // Player 2's game is created only now, after player 1's
                                        // succeeded, with the pairing and player 2 attached.
                                        Game.createNewGameWithPairing(KillTeamResultsFragment.this.p, player2GameValues, KillTeamResultsFragment.this.p.player2, new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(final Game player2Game, Exception e) {
                                                // Both games are saved at this point; the pairing is
                                                // linked to them next.
                                                if (e == null) {
                                                    //P2's game was created. Tie it to the pairing
                                                    KillTeamResultsFragment.this.p.isDone = true;
                                                    // Repeats the assignment made at the top of the
                                                    // outer callback, so both slots are set just before
                                                    // the pairing is saved.
                                                    KillTeamResultsFragment.this.p.player1Game = savedGame1;
                                                    KillTeamResultsFragment.this.p.player2Game = player2Game;
                                                    // Saved last, so the stored pairing only refers to
                                                    // games whose saves have already completed.
                                                    KillTeamResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String result, Exception e) {
                                                            // Nothing to show once this dialog is gone (e.g. a recreated activity).
                                                            if (!isAdded()) return;
                                                            if (e == null) {
                                                                //success
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                // The progress dialog closes on every outcome, but
                                                                // the results dialog closes only on full success,
                                                                // which leaves the inputs in place for another try.
                                                                progress.dismiss();
                                                                //Close the fragment
                                                                currentFragment.dismiss();

                                                            } else {
                                                                //error
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    //Failed to create the new game (for player 2)
                                                    if (!isAdded()) return;
                                                    // Player 1's new game is on the in-memory pairing,
                                                    // but player 2's is not and the pairing is not
                                                    // saved. A retry from this dialog therefore takes
                                                    // the update path for player 1 and the create path
                                                    // for player 2.
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    } else //player 2's game exists... we just need to update it
                                    {
                                        // Player 2 already has a game, so its six fields are
                                        // overwritten in place with this submission's values and
                                        // saved, rather than a second game being created.
                                        g2.gamePoints = player2ScoreValue;
                                        g2.gameResult = finalp2Result1;
                                        g2.sportsThumbResult = p2Sports;
                                        g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                        g2.WHControlPoints = player2ObjectivesValue;
                                        g2.numberOfSecondaries = player2SecondariesValue;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(final String result, Exception e) {
                                                if (e == null) {
                                                    // isDone becomes true only once both games have
                                                    // saved.
                                                    KillTeamResultsFragment.this.p.isDone = true;
                                                    KillTeamResultsFragment.this.p.player1Game = savedGame1;
                                                    // g2 is the object just saved, now holding the new
                                                    // values.
                                                    KillTeamResultsFragment.this.p.player2Game = g2;
                                                    KillTeamResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String result, Exception e) {
                                                            if (!isAdded()) return;
                                                            if (e == null) {
                                                                //success
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                                //close this fragment
                                                                currentFragment.dismiss();

                                                            } else {
                                                                //error
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    //failed
                                                    if (!isAdded()) return;
                                                    // Player 2's update failed after player 1's game was
                                                    // created; the pairing is not saved and isDone is
                                                    // left as it was.
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    }
                                } else {

                                    // Player 1's game failed. Its message is kept so the final
                                    // toast can report it even when every later step succeeds.
                                    final String initialError = e.getMessage();
                                    //Make sure we still need to create player 2's game
                                    if (g2 == null) {
                                        //Create the new game
                                        Game.createNewGameWithPairing(KillTeamResultsFragment.this.p, player2GameValues, KillTeamResultsFragment.this.p.player2, new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(final Game player2Game, Exception e) {
                                                if (e == null) {
                                                    //P2's game was created. Tie it to the pairing
                                                    KillTeamResultsFragment.this.p.isDone = false;
                                                    // Whatever the failed create passed back is written
                                                    // onto the pairing, and isDone is false, so the
                                                    // pairing is saved as not finished.
                                                    KillTeamResultsFragment.this.p.player1Game = savedGame1;
                                                    KillTeamResultsFragment.this.p.player2Game = player2Game;
                                                    // The pairing is still saved so player 2's game gets
                                                    // linked; the toast then shows player 1's original
                                                    // error, never a success message.
                                                    KillTeamResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String result, Exception e) {
                                                            if (!isAdded()) return;
                                                            if (e == null) {
                                                                //pairing saved, but player 1's game failed
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                //error
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                            // Progress closes but the results dialog stays open,
                                                            // since the submission is incomplete.
                                                            progress.dismiss();
                                                        }
                                                    });
                                                } else {
                                                    //Failed to create the new game (for player 2)
                                                    if (!isAdded()) return;
                                                    // Both games failed in this case. Only player 2's
                                                    // error is shown, and player 1's message is not
                                                    // used.
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    } else //player 2's game exists... we just need to update it
                                    {
                                        // Updates player 2's existing game after player 1's
                                        // creation failed, setting the same fields as the success
                                        // branch.
                                        g2.gamePoints = player2ScoreValue;
                                        g2.gameResult = finalp2Result1;
                                        g2.sportsThumbResult = p2Sports;
                                        g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                        g2.WHControlPoints = player2ObjectivesValue;
                                        g2.numberOfSecondaries = player2SecondariesValue;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(final String result, Exception e) {
                                                if (e == null) {
                                                    // isDone is set false explicitly, whatever it held
                                                    // before.
                                                    KillTeamResultsFragment.this.p.isDone = false;
                                                    KillTeamResultsFragment.this.p.player1Game = savedGame1;
                                                    KillTeamResultsFragment.this.p.player2Game = g2;
                                                    KillTeamResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String result, Exception e) {
                                                            if (!isAdded()) return;
                                                            if (e == null) {
                                                                //pairing saved, but player 1's game failed
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                //error
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                            progress.dismiss();
                                                        }
                                                    });
                                                } else {
                                                    //failed
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                );
            } else //player 1 game exists, so we just need to update it
            {
                // Player 1 already has a game. Its six fields are overwritten with the same values
                // the create map would hold, and it is saved in place.
                g1.gamePoints = player1ScoreValue;
                g1.gameResult = finalp1Result;
                g1.sportsThumbResult = p1Sports;
                g1.marginOfVictory = player1ScoreValue - player2ScoreValue;
                g1.WHControlPoints = player1ObjectivesValue;
                g1.numberOfSecondaries = player1SecondariesValue;
                // Copy of player 2's result for this branch's callbacks.
                final int finalp2Result2 = p2Result;
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(final String result, Exception e) {
                        // The four sub-paths from here mirror those of the create branch above,
                        // with g1 in place of the newly saved game.
                        if (e == null) {
                            //Now we need to create player 2's game
                            //But let's make sure we haven't already
                            if (g2 == null) {
                                //Create the game
                                Game.createNewGameWithPairing(KillTeamResultsFragment.this.p, player2GameValues, KillTeamResultsFragment.this.p.player2, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {
                                            //P2's game was created. Tie it to the pairing
                                            KillTeamResultsFragment.this.p.isDone = true;
                                            // g1 was already the pairing's game; it is set again
                                            // so both slots are filled just before the pairing
                                            // save.
                                            KillTeamResultsFragment.this.p.player1Game = g1;
                                            KillTeamResultsFragment.this.p.player2Game = player2Game;
                                            KillTeamResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String result, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        //success
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        //close this fragment
                                                        currentFragment.dismiss();

                                                    } else {
                                                        //error
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            //Failed to create the new game (for player 2)
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            } else //player 2's game exists... we just need to update it
                            {
                                // Both games existed, so this is a resubmission that overwrites
                                // both players' values.
                                g2.gamePoints = player2ScoreValue;
                                g2.gameResult = finalp2Result2;
                                g2.sportsThumbResult = p2Sports;
                                g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                g2.WHControlPoints = player2ObjectivesValue;
                                g2.numberOfSecondaries = player2SecondariesValue;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(final String result, Exception e) {
                                        if (e == null) {
                                            // Marked done again only after both updates have
                                            // saved.
                                            KillTeamResultsFragment.this.p.isDone = true;
                                            KillTeamResultsFragment.this.p.player1Game = g1;
                                            KillTeamResultsFragment.this.p.player2Game = g2;
                                            KillTeamResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String result, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        //success
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        //close this fragment
                                                        currentFragment.dismiss();

                                                    } else {
                                                        //error
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            //failed
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        } else //an error occured, but let's make sure we still are saving player 2's game
                        {
                            // Player 1's update failed, yet g1 in memory still holds the new
                            // values, because its fields were set before saveAsync.
                            final String initialError = e.getMessage();

                            //Make sure that player 2 doesn't have a game already
                            if (g2 == null) //player 2 doesn't have a game yet
                            {
                                //Create the game
                                Game.createNewGameWithPairing(KillTeamResultsFragment.this.p, player2GameValues, KillTeamResultsFragment.this.p.player2, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {
                                            //P2's game was created. Tie it to the pairing
                                            KillTeamResultsFragment.this.p.isDone = false;
                                            // The pairing is saved with isDone false and linked to
                                            // g1, including g1's new in-memory values that did not
                                            // save.
                                            KillTeamResultsFragment.this.p.player1Game = g1;
                                            KillTeamResultsFragment.this.p.player2Game = player2Game;
                                            KillTeamResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String result, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        //pairing saved, but player 1's game failed
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        //error
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                    progress.dismiss();
                                                }
                                            });
                                        } else {
                                            //Failed to create the new game (for player 2)
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            } else //player 2's game exists... we just need to update it
                            {
                                // Player 2's update still runs after player 1's failed, using the
                                // same fields as the other update branches.
                                g2.gamePoints = player2ScoreValue;
                                g2.gameResult = finalp2Result2;
                                g2.sportsThumbResult = p2Sports;
                                g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                g2.WHControlPoints = player2ObjectivesValue;
                                g2.numberOfSecondaries = player2SecondariesValue;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(final String result, Exception e) {
                                        if (e == null) {
                                            KillTeamResultsFragment.this.p.isDone = false;
                                            KillTeamResultsFragment.this.p.player1Game = g1;
                                            KillTeamResultsFragment.this.p.player2Game = g2;
                                            KillTeamResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String result, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        //pairing saved, but player 1's game failed
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();

                                                    } else {
                                                        //error
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                    progress.dismiss();
                                                }
                                            });
                                        } else {
                                            //failed
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }




    /**
     * Forwards a URI to the host through the listener. It does nothing once onDetach has cleared
     * the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Throws for any host that does not implement OnFragmentInteractionListener, so attaching to
     * another activity fails at once rather than in a later callback.
     */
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

    /**
     * Clearing the listener drops the reference to the activity. The prompt builders cast this
     * field to get their Context, so the PIN prompts need the fragment attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity; its single method receives the URI passed to
     * onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
