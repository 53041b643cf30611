/*
 * Shows and submits the result of one two-player pairing as a dialog: who won, plus each player's
 * control and army point totals read as whole numbers. The pairing and a flag that allows or hides
 * submitting come from sticky EventBus events, and any game already stored on the pairing
 * pre-fills the form. Submitting checks the fields, then chains dialogs: player 1's event PIN,
 * optionally player 1's sportsmanship rating of the opponent, then the same for player 2, and only
 * then saveResults. saveResults writes player 1's game, then player 2's, then the pairing, each
 * step started from the previous step's callback. The pairing field and the progress dialog are
 * shared by all these callbacks, and the fragment dismisses itself only after all three saves
 * succeed.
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
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

/**
 * Dialog fragment whose host must implement OnFragmentInteractionListener, or onAttach throws. The
 * host must also be an EventList, because every PIN and sportsmanship dialog is built by casting
 * the listener to that type.
 */
public class WHResultsFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach. It is cast to EventList and used as the context for
     * the PIN and rating dialogs, so those dialogs can only be built while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Filled in onCreateView from the sticky Pairing event and used by every later step. The save
     * callbacks write the saved games and the done flag back into this same object before saving
     * it.
     */
    private Pairing p;
    /**
     * Stays null until saveResults first runs, and each call to saveResults replaces it with a new
     * dialog. The submit handler checks for null before hiding it, because a first submit can fail
     * validation before any progress dialog exists.
     */
    private ProgressDialog progress;


    /**
     * Sets no arguments bundle. Everything the fragment shows comes from the sticky events read in
     * onCreateView, so a caller must post those events rather than pass values here.
     */
    public static WHResultsFragment newInstance() {
        WHResultsFragment fragment = new WHResultsFragment();
        return fragment;
    }

    /**
     * Only defers to the superclass. No state is restored here; the pairing and the submit flag
     * are read again from the sticky events each time the view is created.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the form from the sticky inputs, pre-fills it from any saved games, and installs the
     * submit handler. The handler does the validation; saving starts later, from the PIN dialog
     * callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_whresults, container, false);

        // Both inputs arrive as sticky events and are read here, not removed. The caller must post
        // a Pairing and a Boolean before the view is created; a recreated view reads the same ones,
        // and every opening posts its own.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);
        // This value is unboxed by the visibility test below, so a Boolean event has to be posted.
        // When it is false the button is removed from layout with GONE, so the saved results can
        // be viewed but not submitted.
        Boolean showSubmit = EventBus.getDefault().getStickyEvent(Boolean.class);


        // Each player has a winner button and a loser button. Only the saved game sets the loser
        // buttons; on submit only the two winner buttons are read. A loss counts as not being
        // marked winner.
        RadioButton winnerPlayer1Button = (RadioButton) view.findViewById(R.id.winnerPlayer1);
        RadioButton winnerPlayer2Button = (RadioButton) view.findViewById(R.id.winnerPlayer2);
        RadioButton loserPlayer1Button = (RadioButton) view.findViewById(R.id.loserPlayer1);
        RadioButton loserPlayer2Button = (RadioButton) view.findViewById(R.id.loserPlayer2);
        final TextView playerOneLabel = (TextView) view.findViewById(R.id.playerOneLabel);
        final TextView playerTwoLabel = (TextView) view.findViewById(R.id.playerTwoLabel);

        // Both players of the pairing are dereferenced here without a check, so a pairing with a
        // missing player fails while the view is being built.
        playerOneLabel.setText(p.player1.getFullName());

        playerTwoLabel.setText(p.player2.getFullName());

        // With no saved game for a player, these fields keep whatever the layout gives them. An
        // empty field is rejected on submit by the empty-string checks.
        final TextView player1CPText = (TextView) view.findViewById(R.id.player1CPValue);
        final TextView player2CPText = (TextView) view.findViewById(R.id.player2CPValue);
        final TextView player1APText = (TextView) view.findViewById(R.id.player1APValue);
        final TextView player2APText = (TextView) view.findViewById(R.id.player2APValue);


        // The submit button is looked up again from the clicked view inside the handler. Its
        // position in the layout therefore matters beyond this lookup.
        final Button submitButton = (Button) view.findViewById(R.id.genericResultsSubmitButton);

        if (!showSubmit) {
            submitButton.setVisibility(View.GONE);
        }
        else {
            submitButton.setVisibility(View.VISIBLE);
        }

        // a game result of 2 marks the winner
        if (p.player1Game != null) {
            // Any result other than a win, including a tie, checks the loser button. For example,
            // a saved tie for player 1 shows player 1 as loser here.
            if ( p.player1Game.gameResult == Game.GAME_RESULT_WIN) {
                winnerPlayer1Button.setChecked(true);
                loserPlayer1Button.setChecked(false);
            }
            else  {
                winnerPlayer1Button.setChecked(false);
                loserPlayer1Button.setChecked(true);
            }

            // The saved control and army points are written back as decimal text, so a resubmit
            // parses them again unchanged unless the user edits them.
            player1CPText.setText(Integer.toString(p.player1Game.WHControlPoints));
            player1APText.setText(Integer.toString(p.player1Game.WHArmyPoints));

        }

        // Player 2 is handled separately from player 1, because a pairing can hold a game for one
        // player and not the other. This happens, for example, when an earlier submit saved only
        // one of the two games.
        if (p.player2Game != null) {
            if ( p.player2Game.gameResult == Game.GAME_RESULT_WIN) {
                winnerPlayer2Button.setChecked(true);
                loserPlayer2Button.setChecked(false);
            }
            else  {
                winnerPlayer2Button.setChecked(false);
                loserPlayer2Button.setChecked(true);
            }

            player2CPText.setText(Integer.toString(p.player2Game.WHControlPoints));
            player2APText.setText(Integer.toString(p.player2Game.WHArmyPoints));

        }

        // Checks the form on each click and, when it passes, starts the PIN chain. It never saves
        // anything directly.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                // Assumes the button sits two levels below the view that holds the radio buttons
                // and the score fields. If the layout nesting changes, the lookups below return
                // null and the click throws.
                View parent = ((View) clickedView.getParent().getParent());

                // These local lookups shadow the outer finals of the same names. The check reads
                // whatever views sit under the button's grandparent at click time.
                RadioButton winnerPlayer1Button = (RadioButton) parent.findViewById(R.id.winnerPlayer1);
                RadioButton winnerPlayer2Button = (RadioButton) parent.findViewById(R.id.winnerPlayer2);

                TextView player1CPText = (TextView) parent.findViewById(R.id.player1CPValue);
                TextView player2CPText = (TextView) parent.findViewById(R.id.player2CPValue);

                TextView player1APText = (TextView) parent.findViewById(R.id.player1APValue);
                TextView player2APText = (TextView) parent.findViewById(R.id.player2APValue);


                // The form passes only when all four score fields are non-empty and exactly one
                // winner button is checked. For example, CP "3" and "1", AP "5" and "2", with only
                // player 1 marked winner, passes. Any empty field, or zero or two winners, fails.
                if (
                    player1CPText.getText().toString().equals("") ||
                    player2CPText.getText().toString().equals("") ||
                    player1APText.getText().toString().equals("") ||
                    player2APText.getText().toString().equals("") ||
                    (
                        !winnerPlayer1Button.isChecked() &&
                        !winnerPlayer2Button.isChecked()
                    ) ||
                    (
                        winnerPlayer1Button.isChecked() &&
                        winnerPlayer2Button.isChecked()
                    )
                )
                {
                    // When several problems occur together, the messages follow this order: two
                    // winners first, then no winner, then empty scores. For example, an empty CP
                    // field with no winner checked shows only "You must select a winner for this
                    // game."
                    if (winnerPlayer1Button.isChecked() && winnerPlayer2Button.isChecked()) {
                        // Hides a progress dialog that may still be showing from an earlier
                        // submit, so the toast is not shown behind it.
                        if (progress != null) {
                            if (progress.isShowing()) {
                                progress.hide();
                            }
                        }
                        Toast.makeText(getActivity().getApplicationContext(), "Only one player can win this game.", Toast.LENGTH_SHORT).show();
                    }
                    else if (!winnerPlayer1Button.isChecked() && !winnerPlayer2Button.isChecked()) {
                        if (progress != null) {
                            if (progress.isShowing()) {
                                progress.hide();
                            }
                        }
                        Toast.makeText(getActivity().getApplicationContext(), "You must select a winner for this game.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (progress != null) {
                            if (progress.isShowing()) {
                                progress.hide();
                            }
                        }
                        Toast.makeText(getActivity().getApplicationContext(), "You must enter scores for both players.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // Non-empty text can still fail to parse. For example, "3.5", "abc" or
                    // "99999999999" (beyond int range) throws NumberFormatException and reaches
                    // the catch below. A value like "-2" parses and is accepted.
                    try {
                        int player1CPValue = Integer.parseInt(player1CPText.getText().toString());
                        int player2CPValue = Integer.parseInt(player2CPText.getText().toString());

                        int player1APValue = Integer.parseInt(player1APText.getText().toString());
                        int player2APValue = Integer.parseInt(player2APText.getText().toString());

                        // After the check above, exactly one of these two is true.
                        boolean winnerPlayer1Value = winnerPlayer1Button.isChecked();
                        boolean winnerPlayer2Value = winnerPlayer2Button.isChecked();


                        // Returns as soon as player 1's PIN dialog is shown. The values passed
                        // here travel unchanged through the dialog callbacks to saveResults.
                        collectPlayer1Info(
                                winnerPlayer1Value,
                                winnerPlayer2Value,
                                player1CPValue,
                                player2CPValue,
                                player1APValue,
                                player2APValue
                                );
                    }
                    catch (Exception e) {
                        // This catch also covers anything thrown while building player 1's PIN
                        // dialog, because that call sits inside the same try. Such a failure shows
                        // the same "invalid scores" message.
                        if (progress != null) {
                            if (progress.isShowing()) {
                                progress.hide();
                            }
                        }
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Second step of the PIN chain, reached only from collectPlayer1Info after player 1's PIN was
     * accepted. player2Sports is player 1's rating of player 2 and is passed on to saveResults
     * unchanged.
     */
    public void collectPlayer2Info(
            final boolean winnerPlayer1Value,
            final boolean winnerPlayer2Value,
            final int player1CPValue,
            final int player2CPValue,
            final int player1APValue,
            final int player2APValue,
            final int player2Sports
    ) {

        AlertDialog.Builder builder;

        // The cast throws ClassCastException if the attached host is not an EventList.
        builder = new AlertDialog.Builder((EventList) mListener);

        builder.setTitle( p.player2.getFullName() + " Event PIN:");

        final EditText p2Pwd = new EditText((EventList) mListener);
        // Combines the text class with the password variation, so the entered PIN is masked.
        p2Pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(p2Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // On an AlertDialog, clicking the positive button closes the dialog in every case.
                // After a wrong PIN, the collected scores and player 1's answers are dropped, and
                // the user must start again from the submit button, beginning with player 1's PIN.
                String s = p2Pwd.getText().toString();
                if (!p.player2.passwordIsValid(s))  {
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                }

                else if (PairingsContent.currentEvent.usingSports) {
                    // The list index picked below is mapped by position, so this order must match
                    // the index tests in the click handler.
                    final CharSequence[] sportsOptions = {"Positive", "Average", "Negative"};

                    AlertDialog.Builder builder2 = new AlertDialog.Builder((EventList) mListener);
                    builder2.setTitle("How was your opponent's sportsmanship?");
                    builder2.setItems(sportsOptions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Positive = 2, Average = 1, Negative = 0
                            int sportsResult = Game.GAME_SPORTS_NEGATIVE;
                            // Index 0 maps to positive and index 1 to average. Any other index
                            // keeps the negative default; for example, picking "Negative" gives
                            // item 2, which matches neither test.
                            if (item == 0) {
                                sportsResult = Game.GAME_SPORTS_POSITIVE;
                            }
                            else if (item == 1) {
                                sportsResult = Game.GAME_SPORTS_AVERAGE;
                            }
                            // Player 2's rating of player 1 goes into the sportsThumbResult slot,
                            // which saveResults stores on player 1's game. Player 1's rating,
                            // player2Sports, is stored on player 2's game.
                            saveResults(winnerPlayer1Value,winnerPlayer2Value,player1CPValue,player2CPValue,player1APValue,player2APValue,sportsResult,player2Sports);
                        }
                    });
                    builder2.show();

                }
                else  {
                    // With sportsmanship turned off for the current event, a literal 0 is passed
                    // for both ratings. PairingsContent.currentEvent must be set before this
                    // click, because it is dereferenced in the test above.
                    saveResults(winnerPlayer1Value,winnerPlayer2Value,player1CPValue,player2CPValue,player1APValue,player2APValue,0, 0);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Cancelling ends the chain before saveResults runs, so nothing is saved. Player
                // 1's accepted PIN and rating are not kept.
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * First step of the PIN chain, called only by the submit handler after the form checks pass.
     * On a correct PIN, it optionally asks player 1 to rate player 2, then hands everything to
     * collectPlayer2Info.
     */
    public void collectPlayer1Info(
            final boolean winnerPlayer1Value,
            final boolean winnerPlayer2Value,
            final int player1CPValue,
            final int player2CPValue,
            final int player1APValue,
            final int player2APValue
    ) {

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder((EventList) mListener);

        // The title shows the full name so each player knows whose PIN is asked for. The PIN
        // dialog for player 2 follows the same pattern.
        builder.setTitle( p.player1.getFullName() + " Event PIN:");

        final EditText p1Pwd = new EditText((EventList) mListener);
        p1Pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(p1Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String s = p1Pwd.getText().toString();
                // A wrong PIN closes the dialog with a toast, and player 2 is never asked.
                if (!p.player1.passwordIsValid(s))  {
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else if (PairingsContent.currentEvent.usingSports) {
                    final CharSequence[] sportsOptions = {"Positive", "Average", "Negative"};

                    AlertDialog.Builder builder2 = new AlertDialog.Builder((EventList) mListener);
                    builder2.setTitle("How was your opponent's sportsmanship?");
                    builder2.setItems(sportsOptions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Positive = 2, Average = 1, Negative = 0
                            int sportsResult = Game.GAME_SPORTS_NEGATIVE;
                            // Same index mapping as in collectPlayer2Info. Here the result rates
                            // player 2, so it is passed on as the player2Sports argument.
                            if (item == 0) {
                                sportsResult = Game.GAME_SPORTS_POSITIVE;
                            }
                            else if (item == 1) {
                                sportsResult = Game.GAME_SPORTS_AVERAGE;
                            }
                            collectPlayer2Info(winnerPlayer1Value,winnerPlayer2Value,player1CPValue,player2CPValue,player1APValue,player2APValue,sportsResult);
                        }
                    });
                    builder2.show();

                }
                else  {
                    // Sportsmanship is off, so 0 is carried forward as player 1's rating of player
                    // 2.
                    collectPlayer2Info(winnerPlayer1Value,winnerPlayer2Value,player1CPValue,player2CPValue,player1APValue,player2APValue,0);
                }
            }
        });

        // Cancel at this first step also saves nothing; the form keeps its entered values.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Saves in a fixed order: player 1's game, then player 2's game, then the pairing, each
     * started from the previous callback. Each game is created when the snapshot below finds none
     * and updated in place otherwise. That makes four paths, each split by whether player 1's save
     * failed. Every path that finishes closes the progress dialog with a toast.
     */
    public void saveResults(
            boolean winnerPlayer1Value,
            boolean winnerPlayer2Value,
            int player1CPValue,
            int player2CPValue,
            int player1APValue,
            int player2APValue,
            int sportsThumbResult,
            final int p2Sports
    ) {

        // p1Result is read only in this method body. p2Result is captured by the anonymous
        // callbacks, so it must be final.
        int p1Result;
        final int p2Result;
        // Inside the anonymous callbacks, this refers to the callback object, so the fragment is
        // kept here to dismiss it after a full success.
        final WHResultsFragment currentFragment = this;

        // Built from getContext() each time, so saveResults must run while the fragment is
        // attached.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        // game results: 2 = win, 1 = draw, 0 = loss
        if (winnerPlayer1Value) {
            // For example, a player 1 win gives p1Result win and p2Result loss; player 1's flag is
            // tested first.
            p1Result = Game.GAME_RESULT_WIN;
            p2Result = Game.GAME_RESULT_LOSS;
        }
        else if (winnerPlayer2Value) {
            p1Result = Game.GAME_RESULT_LOSS;
            p2Result = Game.GAME_RESULT_WIN;
        }
        else {
            // Reached only when both flags are false. The submit check lets through only inputs
            // with exactly one winner marked.
            p1Result = Game.GAME_RESULT_TIE;
            p2Result = Game.GAME_RESULT_TIE;
        }


        // These snapshots decide create versus update for this submit. Later writes to the
        // pairing's game fields do not change them.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;
        // When this test fails, nothing is saved, and the non-cancelable progress dialog stays up.
        if (p.player1 != null) {
            if (g1 == null) {
                // Among the arguments, only the pairing, the result, player 1's rating from player
                // 2, the control points, the army points and the player carry values; the rest are
                // 0 or null.
                Game.createNewGameWithPairing(
                        p,
                        0,
                        p1Result,
                        0,
                        sportsThumbResult,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        player1CPValue,
                        player1APValue,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        p.player1,
                        null,
                        new BCPGameCallback<Game>() {
                            // Player 2's game is saved whatever the outcome for player 1. Here e
                            // decides the message the user finally sees and whether the pairing
                            // is marked done.
                            @Override
                            public void done(final Game finalg1, Exception e) {
                                // Kept now, so a submit after a failure below updates this game.
                                p.player1Game = finalg1;
                                // Player 1's game was created, so a full success of the next steps
                                // marks the pairing done.
                                if (e == null) {
                                    // Player 2's game is created on the same pattern, with its own
                                    // result, rating and points.
                                    if (g2 == null) {

                                        Game.createNewGameWithPairing(
                                                p,
                                                0,
                                                p2Result,
                                                0,
                                                p2Sports,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                player2CPValue,
                                                player2APValue,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                p.player2,
                                                null,
                                                new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(final Game player2Game, Exception e) {
                                                        if (e == null) {

                                                            // Set only once both games exist on the server, and
                                                            // saved together with the references to both games.
                                                            p.isDone = true;
                                                            p.player1Game = finalg1;
                                                            p.player2Game = player2Game;
                                                            // The pairing is saved last so that it refers to
                                                            // games that were both saved successfully.
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String s, Exception e) {
                                                                    // Nothing to show once this dialog is gone (e.g. a recreated activity).
                                                                    if (!isAdded()) return;
                                                                    if (e == null) {


                                                                        // Both dialogs are closed only on this full success,
                                                                        // and the progress dialog goes first.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();

                                                                        currentFragment.dismiss();
                                                                    } else {

                                                                        // Both games are saved at this point but the pairing
                                                                        // is not. The fragment stays open, so a resubmit
                                                                        // updates both games and saves the pairing again.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else {

                                                            // Creating player 2's game failed. The pairing is
                                                            // not saved, and it still holds no game for player
                                                            // 2, so a resubmit creates one again.
                                                            if (!isAdded()) return;
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                }
                                        );

                                    }
                                    else {

                                        // Updating in place changes the shared game object before
                                        // the save, so the new values stay in memory even when the
                                        // save fails. marginOfVictory is reset to 0.
                                        g2.gameResult = p2Result;
                                        g2.marginOfVictory = 0;
                                        g2.WHControlPoints = player2CPValue;
                                        g2.WHArmyPoints = player2APValue;
                                        g2.sportsThumbResult = p2Sports;

                                        g2.saveAsync(new BCPStringCallback<String>() {

                                            @Override
                                            public void done(String s, Exception e) {
                                                if (e == null) {

                                                    // The same completion as the create path; only the
                                                    // source of player 2's game differs.
                                                    p.isDone = true;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = g2;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if (!isAdded()) return;

                                                            if (e == null) {

                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();

                                                                currentFragment.dismiss();
                                                            } else {

                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else {

                                                    // Player 1's game was saved and kept, but player 2's
                                                    // update failed, so the pairing is left unsaved.
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }

                                            }
                                        });

                                    }
                                }
                                else {

                                    // Kept in a local because the nested callbacks each declare
                                    // their own parameter e, which hides this one.
                                    final String initialError = e.getMessage();

                                    // Player 2's game is still saved after player 1's failed, so
                                    // one result is not lost.
                                    if (g2 == null) {

                                        Game.createNewGameWithPairing(
                                                p,
                                                0,
                                                p2Result,
                                                0,
                                                p2Sports,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                player2CPValue,
                                                player2APValue,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                p.player2,
                                                null,
                                                new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(final Game player2Game, Exception e) {
                                                        if (e == null) {

                                                            // Not done, because player 1's save failed, even
                                                            // though player 2's game and the pairing may save.
                                                            p.isDone = false;
                                                            p.player1Game = finalg1;
                                                            p.player2Game = player2Game;
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String s, Exception e) {
                                                                    if (!isAdded()) return;
                                                                    if (e == null) {


                                                                        // On this path the pairing saved, not done, but player
                                                                        // 1's game did not, so the earlier error is shown and
                                                                        // the dialog is not dismissed.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();

                                                                    } else {

                                                                        // The pairing save failed as well, so its error
                                                                        // replaces the earlier one in the toast.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else {

                                                            if (!isAdded()) return;
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                }
                                        );

                                    }
                                    else {

                                        // The same update of player 2's game as on the success
                                        // path, reached here after player 1's create failed.
                                        g2.gameResult = p2Result;
                                        g2.marginOfVictory = 0;
                                        g2.WHControlPoints = player2CPValue;
                                        g2.WHArmyPoints = player2APValue;
                                        g2.sportsThumbResult = p2Sports;

                                        g2.saveAsync(new BCPStringCallback<String>() {

                                            @Override
                                            public void done(String s, Exception e) {
                                                if (e == null) {

                                                    // The pairing is saved with done left false, so a
                                                    // later submit goes through the whole sequence
                                                    // again.
                                                    p.isDone = false;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = g2;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if (!isAdded()) return;

                                                            if (e == null) {

                                                                // The pairing saved, so the toast reports player 1's
                                                                // original error and the fragment stays open.
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();


                                                            } else {

                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else {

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
            }
            else {

                // Player 1 already has a game, so it is updated in place. Its fields change before
                // the save, so they keep the new values even if the save fails.
                g1.gameResult = p1Result;
                g1.marginOfVictory = 0;
                g1.WHControlPoints = player1CPValue;
                g1.WHArmyPoints = player1APValue;
                g1.sportsThumbResult = sportsThumbResult;


                // The rest of this branch repeats the create path, except that the pairing refers
                // to g1 instead of a newly created game.
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(final String s, Exception e) {

                        if (e == null) {
                            // Create player 2's game when the snapshot had none; otherwise update
                            // it in place further down.
                            if (g2 == null) {


                                Game.createNewGameWithPairing(
                                        p,
                                        0,
                                        p2Result,
                                        0,
                                        p2Sports,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        player2CPValue,
                                        player2APValue,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        p.player2,
                                        null,
                                        new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(final Game player2Game, Exception e) {
                                                if (e == null) {

                                                    // Both saves succeeded, so the pairing is marked
                                                    // done and saved with both games attached.
                                                    p.isDone = true;
                                                    p.player1Game = g1;
                                                    p.player2Game = player2Game;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if (!isAdded()) return;
                                                            if (e == null) {


                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();

                                                                currentFragment.dismiss();
                                                            } else {

                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else {

                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        }
                                );


                            }
                            else {

                                // Both games already existed, so this path makes no create calls,
                                // only three saves.
                                g2.gameResult = p2Result;
                                g2.marginOfVictory = 0;
                                g2.WHControlPoints = player2CPValue;
                                g2.WHArmyPoints = player2APValue;
                                g2.sportsThumbResult = p2Sports;

                                g2.saveAsync(new BCPStringCallback<String>() {

                                    @Override
                                    public void done(String s, Exception e) {
                                        if (e == null) {

                                            // The done flag is set only after player 2's update
                                            // succeeded.
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = g2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (!isAdded()) return;

                                                    if (e == null) {

                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();

                                                        currentFragment.dismiss();
                                                    } else {

                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else {

                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }

                                    }
                                });

                            }
                        }
                        else {

                            // Player 1's update failed, so the pairing is saved as not done, and
                            // this message is shown if that save succeeds.
                            final String initialError = e.getMessage();

                            if (g2 == null) {


                                Game.createNewGameWithPairing(
                                        p,
                                        0,
                                        p2Result,
                                        0,
                                        p2Sports,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        player2CPValue,
                                        player2APValue,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        p.player2,
                                        null,
                                        new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(final Game player2Game, Exception e) {
                                                if (e == null) {

                                                    // Player 2's game now exists, so a resubmit updates
                                                    // it instead of creating another one.
                                                    p.isDone = false;
                                                    p.player1Game = g1;
                                                    p.player2Game = player2Game;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if (!isAdded()) return;
                                                            if (e == null) {


                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();


                                                            } else {

                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else {

                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        }
                                );


                            }
                            else {

                                g2.gameResult = p2Result;
                                g2.marginOfVictory = 0;
                                g2.WHControlPoints = player2CPValue;
                                g2.WHArmyPoints = player2APValue;
                                g2.sportsThumbResult = p2Sports;

                                g2.saveAsync(new BCPStringCallback<String>() {

                                    @Override
                                    public void done(String s, Exception e) {
                                        if (e == null) {

                                            // The same not-done save, for the path where both
                                            // games already existed.
                                            p.isDone = false;
                                            p.player1Game = g1;
                                            p.player2Game = g2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (!isAdded()) return;

                                                    if (e == null) {

                                                        // Player 2's game and the pairing saved, so only
                                                        // player 1's error is shown, and the dialog stays
                                                        // open for another try.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();


                                                    } else {

                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else {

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
     * Forwards the uri to the host only while attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast when the host does not implement the listener, so a wrong host is caught at
     * attach time instead of at the first dialog.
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
     * Dropping the host reference means the PIN dialogs cannot be built after this point.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host implements this to receive a uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

}
