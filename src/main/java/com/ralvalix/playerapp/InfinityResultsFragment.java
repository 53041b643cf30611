/*
 * Shows a dialog for entering and submitting the result of one pairing of two players, reading the
 * pairing and a show-submit flag from EventBus sticky events. Submitting checks and parses four
 * number fields, then runs a chain of dialogs: player 1's event PIN, an optional sportsmanship
 * rating of player 2, then player 2's PIN and rating of player 1. The last dialog calls
 * saveResults, which writes both Game records and then the pairing through nested asynchronous
 * callbacks behind a progress dialog. The fields p, progress and mListener are shared by all these
 * steps. The host activity must implement OnFragmentInteractionListener and be an EventList.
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

/**
 * Holds no arguments of its own; everything it shows or saves comes from the sticky Pairing read
 * when its view is built, so that event must be posted before the dialog is shown.
 */
public class InfinityResultsFragment extends DialogFragment {

    /**
     * The pairing being scored, set in onCreateView and read by the PIN dialogs and saveResults;
     * the save callbacks overwrite its player1Game, player2Game and isDone fields before saving
     * it.
     */
    private Pairing p;
    /**
     * Progress dialog of the latest save; null until saveResults first runs, and replaced by a new
     * dialog on every later save.
     */
    private ProgressDialog progress;

    /**
     * Host activity, set in onAttach and cleared in onDetach. The PIN and rating dialogs cast it
     * to EventList to use as their Context, so those dialogs work only while attached to an
     * EventList.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public InfinityResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Sets no argument bundle; the data comes only from the sticky events, unlike fragments that
     * pass state through setArguments.
     */
    public static InfinityResultsFragment newInstance() {
        InfinityResultsFragment fragment = new InfinityResultsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the default creation; all setup happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_infinity_results, container, false);
        // Both sticky events are read, not removed, so a recreated dialog finds them again; every
        // opening posts its own pair, which replaces the last. If no Pairing was posted, p is null
        // and the label lookups below throw.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);
        // Decides whether this dialog can submit: false hides the submit button, leaving the
        // dialog as a read-only view of the stored result.
        Boolean showSubmitButton = EventBus.getDefault().getStickyEvent(Boolean.class);

        TextView playerOneLabel = (TextView)v.findViewById(R.id.playerOneLabel);
        TextView playerTwoLabel = (TextView)v.findViewById(R.id.playerTwoLabel);
        // Names come from the pairing's two players; the same names title the two PIN dialogs
        // later.
        playerOneLabel.setText(p.player1.getFullName());
        playerTwoLabel.setText(p.player2.getFullName());
        // These references are used only to prefill values here; the click handler looks the views
        // up again from the clicked button.
        final TextView player1ScoreView = (TextView)v.findViewById(R.id.player1ScoreValue);
        final TextView player2ScoreView = (TextView)v.findViewById(R.id.player2ScoreValue);
        final TextView player1APView = (TextView)v.findViewById(R.id.player1APValue);
        final TextView player2APView = (TextView)v.findViewById(R.id.player2APValue);

        Button button = (Button)v.findViewById(R.id.genericResultsSubmitButton);
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        if(showSubmitButton == false)
        {
            button.setVisibility(View.GONE);
        }
        else
        {
            button.setVisibility(View.VISIBLE);
        }

        // When player 1 already has a stored game, its game points and army points are prefilled,
        // e.g. gamePoints 12 shows "12"; with no game the fields keep whatever the layout gives
        // them.
        if(p.player1Game != null)
        {
            player1ScoreView.setText(Integer.toString(p.player1Game.gamePoints));
            player1APView.setText(Integer.toString(p.player1Game.WHArmyPoints));
        }

        // Same prefill for player 2, done separately because either game may exist without the
        // other.
        if(p.player2Game != null)
        {
            player2ScoreView.setText(Integer.toString(p.player2Game.gamePoints));
            player2APView.setText(Integer.toString(p.player2Game.WHArmyPoints));
        }

        // Runs the whole submission: checks the four fields, parses them, and starts the PIN
        // sequence with player 1. Nothing is saved here; saving starts only after both PINs pass.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the layout nesting: the button's grandparent must contain the four
                // value views, or the lookups below return null.
                View currentView = (View)v.getParent().getParent();
                TextView player1ScoreView = (TextView)currentView.findViewById(R.id.player1ScoreValue);
                TextView player2ScoreView = (TextView)currentView.findViewById(R.id.player2ScoreValue);
                TextView player1APView = (TextView)currentView.findViewById(R.id.player1APValue);
                TextView player2APView = (TextView)currentView.findViewById(R.id.player2APValue);
                // Only emptiness is checked here; any other bad text, such as " " or "1.5", is
                // caught when parsed below.
                if(!player1ScoreView.getText().toString().equals("") && !player2ScoreView.getText().toString().equals("") && !player1APView.getText().toString().equals("") && !player2APView.getText().toString().equals(""))
                {
                    // Integer.parseInt accepts a sign, so "-5" or "+5" pass, while "12a" or
                    // "3000000000" (beyond int range) throw NumberFormatException and end in the
                    // invalid-scores toast. The try also wraps collectPlayer1Info, so any
                    // exception while building the PIN dialog gives the same toast.
                    try{
                        int player1ScoreValue = Integer.parseInt(player1ScoreView.getText().toString());
                        int player2ScoreValue = Integer.parseInt(player2ScoreView.getText().toString());
                        int player1APValue = Integer.parseInt(player1APView.getText().toString());
                        int player2APValue = Integer.parseInt(player2APView.getText().toString());
                        // Argument order is player 1 score, player 2 score, player 1 army points,
                        // player 2 army points; collectPlayer2Info and saveResults keep that
                        // order.
                        collectPlayer1Info(player1ScoreValue, player2ScoreValue, player1APValue, player2APValue);
                    }
                    catch (Exception e)
                    {
                        // A progress dialog can still be on screen from an earlier submit, so it
                        // is hidden before the error toast; on a first submit progress is null and
                        // this is skipped.
                        if(progress != null && progress.isShowing())
                            progress.hide();
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }

                }
                else
                {
                    // Same cleanup as the parse-failure path, for a submit with at least one empty
                    // field.
                    if(progress != null && progress.isShowing())
                        progress.hide();
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter scores for both players.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return v;
    }

    /**
     * Second step of the PIN sequence, reached only after player 1's PIN passed. player2Sports
     * carries the rating player 1 gave player 2, or 0 when the event does not use sportsmanship.
     */
    public void collectPlayer2Info(final int player1ScoreValue, final int player2ScoreValue, final int player1APValue, final int player2APValue, final int player2Sports)
    {
        // The builder's Context is the host activity cast to EventList; the fragment's own view is
        // not used as the parent of these dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        builder.setTitle(p.player2.getFullName() + " Event PIN:");

        final EditText p1Pwd = new EditText((EventList)mListener);
        // Password variation masks the typed PIN; it is still plain text input, not a numeric
        // keypad.
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);

        // Set up the buttons
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The PIN is checked locally by the player object, before any network save starts.
                String password = p1Pwd.getText().toString();

                // On a wrong PIN only a toast is shown; the dialog still closes, as builder
                // buttons dismiss it, so the user must press submit again and both players
                // re-enter their PINs.
                if(!p.player2.passwordIsValid(password))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Read from static event state at click time, so the rating step depends on
                    // the event that is current when the PIN is accepted.
                    if(PairingsContent.currentEvent.usingSports)
                    {
                        // The item index maps to a rating: 0 Positive, 1 Average, and anything
                        // else falls through to the Negative default.
                        CharSequence[] choices = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder spDialog = new AlertDialog.Builder((EventList)mListener);
                        spDialog.setTitle("How was your opponent's sportsmanship?");
                        spDialog.setItems(choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Starting from Negative means index 2 needs no branch of its own.
                                int sportsResult = Game.GAME_SPORTS_NEGATIVE;
                                if(i == 0)
                                    sportsResult = Game.GAME_SPORTS_POSITIVE;

                                else if(i == 1)
                                    sportsResult = Game.GAME_SPORTS_AVERAGE;

                                // Player 2's rating of player 1 goes in the player1Sports slot and
                                // player 1's earlier rating in player2Sports, so each player's
                                // game stores the rating the opponent gave.
                                saveResults(player1ScoreValue, player2ScoreValue, player1APValue, player2APValue, sportsResult, player2Sports);

                            }
                        });
                        spDialog.show();
                    }
                    else
                    {
                        // Without sportsmanship both ratings are saved as 0, whatever was passed
                        // in player2Sports.
                        saveResults(player1ScoreValue, player2ScoreValue, player1APValue, player2APValue, 0, 0);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling ends the sequence before saveResults, so nothing is written and no
                // progress dialog exists yet.
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * First step of the PIN sequence, called with the four values already parsed. On success it
     * hands them, plus player 1's rating of player 2, to collectPlayer2Info.
     */
    public void collectPlayer1Info(final int player1ScoreValue, final int player2ScoreValue, final int player1APValue, final int player2APValue)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        // Titled with player 1's name so each player knows whose PIN is asked for.
        builder.setTitle(p.player1.getFullName() + " Event PIN:");

        final EditText p1Pwd = new EditText((EventList)mListener);
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);

        // Set up the buttons
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = p1Pwd.getText().toString();

                // Wrong PIN shows the toast and stops; player 2 is never asked, and the next
                // attempt starts again from the submit button.
                if(!p.player1.passwordIsValid(password))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The same event flag is read again in collectPlayer2Info, so both players get
                    // the rating step or neither does, unless it changes in between.
                    if(PairingsContent.currentEvent.usingSports)
                    {
                        CharSequence[] choices = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder spDialog = new AlertDialog.Builder((EventList)mListener);
                        spDialog.setTitle("How was your opponent's sportsmanship?");
                        spDialog.setItems(choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Same index mapping as in collectPlayer2Info: 0 Positive, 1
                                // Average, otherwise Negative.
                                int sportsResult = Game.GAME_SPORTS_NEGATIVE;
                                if(i == 0)
                                    sportsResult = Game.GAME_SPORTS_POSITIVE;

                                else if(i == 1)
                                    sportsResult = Game.GAME_SPORTS_AVERAGE;

                                // Player 1's choice rates player 2, so it is forwarded in the
                                // player2Sports position.
                                collectPlayer2Info(player1ScoreValue, player2ScoreValue, player1APValue, player2APValue, sportsResult);

                            }
                        });
                        spDialog.show();
                    }
                    else
                    {
                        // With no rating step, 0 is forwarded as player 2's rating.
                        collectPlayer2Info(player1ScoreValue, player2ScoreValue, player1APValue, player2APValue, 0);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Stores the result for both players and then the pairing, marked done if both games saved.
     * The steps run strictly one after another through callbacks: player 1's game, then player
     * 2's game, then the pairing. Each existing Game is updated in place, and a missing one is
     * created.
     */
    public void saveResults(final int player1ScoreValue, final int player2ScoreValue, final int player1APValue, final int player2APValue, final int player1Sports, final int player2Sports)
    {
        // Not cancelable, so the user can't interact until a callback below dismisses it; every
        // callback path that finishes while attached dismisses it.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false);
        progress.show();
        int player1Result;
        int player2Result;
        // The higher score stores 2, the lower stores 0, and a tie stores 1 for both. Example: 150
        // to 90 gives player 1 a result of 2 with margin 60, and player 2 a result of 0 with
        // margin -60.
        if(player1ScoreValue > player2ScoreValue)
        {
            // Only the score decides the result; army points are stored but never compared.
            player1Result = Game.GAME_RESULT_WIN;
            player2Result = Game.GAME_RESULT_LOSS;
        }
        else if(player2ScoreValue > player1ScoreValue)
        {
            player1Result = Game.GAME_RESULT_LOSS;
            player2Result = Game.GAME_RESULT_WIN;
        }
        else
        {
            player1Result = Game.GAME_RESULT_TIE;
            player2Result = Game.GAME_RESULT_TIE;
        }

        // A final copy is needed because anonymous callbacks can capture only effectively final
        // locals; player1Result is used only before the first async call, so it needs none.
        final int finalp2Result = player2Result;
        // Both games are read once here, before any callback; later branches test these captured
        // values, not p.player1Game or p.player2Game, which the callbacks overwrite.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;
        // Captured for the callbacks, where this names the callback object rather than the
        // fragment.
        final InfinityResultsFragment currentFragment = this;

        // The save runs only when the pairing has a first player; the second player is not checked
        // here.
        if(p.player1 != null)
        {
            if(g1 == null)
            {
                // New game for player 1, with margin player1 minus player2 score, army points in
                // its own slot, and every other numeric field passed as 0.
                Game.createNewGameWithPairing(p, player1ScoreValue, player1Result, player1ScoreValue - player2ScoreValue, player1Sports, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, player1APValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player1, null, new BCPGameCallback<Game>() {
                            @Override
                            public void done(final Game finalg1, Exception error) {
                                // Kept now, so a submit after a failure below updates this game.
                                p.player1Game = finalg1;
                                // Player 2's game is written whether or not player 1's creation
                                // succeeded. The message, the done flag and the closing of the
                                // dialog depend on it.
                                if(error == null)
                                {
                                    // Player 2's game is created when the pairing had none before
                                    // this save, and updated in place otherwise.
                                    if(g2 == null)
                                    {
                                        Game.createNewGameWithPairing(p, player2ScoreValue, finalp2Result, player2ScoreValue - player1ScoreValue, player2Sports, 0, 0, 0, 0, 0,
                                                0, 0, 0, 0, player2APValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(Game player2Game, Exception e) {
                                                        if(e == null) {
                                                            // All three writes succeeded, so this path marks the
                                                            // pairing done and is the one that closes the
                                                            // results dialog after the pairing save.
                                                            p.isDone = true;
                                                            p.player1Game = finalg1;
                                                            p.player2Game = player2Game;
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String success, Exception error) {
                                                                    // Nothing to show once this dialog is gone (e.g. a recreated activity).
                                                                    if (!isAdded()) return;
                                                                    // Only a successful pairing save dismisses this
                                                                    // fragment; a failed one leaves it open so the user
                                                                    // can submit again.
                                                                    if (error == null) {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                        currentFragment.dismiss();
                                                                    } else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else
                                                        {
                                                            if (!isAdded()) return;
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                    }
                                    else
                                    {
                                        // Player 2's game is overwritten with the new values; its
                                        // margin is the negation of player 1's, e.g. 90 to 150
                                        // gives -60.
                                        g2.gameResult = finalp2Result;
                                        g2.gamePoints = player2ScoreValue;
                                        g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                        g2.WHArmyPoints = player2APValue;
                                        g2.sportsThumbResult = player2Sports;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String success, Exception error) {
                                                if(error == null) {
                                                    // Both game saves succeeded on this branch, so the
                                                    // pairing is marked done before it is saved.
                                                    p.isDone = true;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = g2;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String success, Exception error) {
                                                            if (!isAdded()) return;
                                                            if (error == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                                currentFragment.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    // Kept so that, after player 2's game and the pairing are
                                    // saved, the toast still reports why player 1's game failed.
                                    final String initialError = error.getMessage();
                                    if(g2 == null)
                                    {
                                        Game.createNewGameWithPairing(p, player2ScoreValue, finalp2Result, player2ScoreValue - player1ScoreValue, player2Sports, 0, 0, 0, 0, 0,
                                                0, 0, 0, 0, player2APValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(Game player2Game, Exception e) {
                                                        if(e == null)
                                                        {
                                                            // Player 1's step failed, so the pairing is saved as
                                                            // not done even though player 2's game exists now.
                                                            p.isDone = false;
                                                            // In this branch finalg1 comes from a failed
                                                            // creation, and it is still assigned to the pairing,
                                                            // which is saved as not done.
                                                            p.player1Game = finalg1;
                                                            p.player2Game = player2Game;
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String success, Exception error) {
                                                                    if (!isAdded()) return;
                                                                    if (error == null) {
                                                                        // The pairing save succeeded but the user still sees
                                                                        // an error, carrying player 1's failure message; the
                                                                        // dialog stays open for another try.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    } else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else
                                                        {
                                                            if (!isAdded()) return;
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }

                                                    }
                                                });
                                    }
                                    else
                                    {
                                        // Player 2's game is updated here too, though player 1's
                                        // step failed; its values are still computed from both
                                        // scores.
                                        g2.gameResult = finalp2Result;
                                        g2.gamePoints = player2ScoreValue;
                                        g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                        g2.WHArmyPoints = player2APValue;
                                        g2.sportsThumbResult = player2Sports;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String success, Exception error) {
                                                if(error == null)
                                                {
                                                    // Not done because player 1's game creation failed,
                                                    // even though this update of player 2's game
                                                    // succeeded.
                                                    p.isDone = false;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = g2;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String success, Exception error) {
                                                            if (!isAdded()) return;
                                                            if (error == null) {
                                                                // Same outcome as the creation branch: pairing
                                                                // saved, error toast with player 1's message, dialog
                                                                // left open.
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    }
                                }

                            }
                        });
            }
            else
            {
                // Player 1 already has a game, so it is updated in place rather than created.
                g1.gameResult = player1Result;
                // Player 1's existing game is changed in memory before the save; if the save fails
                // these values stay in the object.
                g1.gamePoints = player1ScoreValue;
                g1.marginOfVictory = player1ScoreValue - player2ScoreValue;
                g1.WHArmyPoints = player1APValue;
                g1.sportsThumbResult = player1Sports;
                // Player 2's step starts only from this callback, after player 1's save has
                // answered.
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String success, Exception error) {
                        // Success here leads to the same two player 2 branches as after creating
                        // player 1's game, but links the existing g1 to the pairing.
                        if(error == null)
                        {
                            if(g2 == null)
                            {
                                Game.createNewGameWithPairing(p, player2ScoreValue, finalp2Result, player2ScoreValue - player1ScoreValue, player2Sports, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, player2APValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(Game player2Game, Exception e) {
                                                if(e == null) {
                                                    // Player 1's update and player 2's creation both
                                                    // succeeded, so the pairing is marked done.
                                                    p.isDone = true;
                                                    p.player1Game = g1;
                                                    p.player2Game = player2Game;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String success, Exception error) {
                                                            if (!isAdded()) return;
                                                            // Success toast, then both the progress dialog and
                                                            // this results dialog close.
                                                            if (error == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                                currentFragment.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            }
                            else
                            {
                                // Both games existed before this save, so both are updated in
                                // place and no game is created.
                                g2.gameResult = finalp2Result;
                                g2.gamePoints = player2ScoreValue;
                                g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                g2.WHArmyPoints = player2APValue;
                                g2.sportsThumbResult = player2Sports;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String success, Exception error) {
                                        if(error == null)
                                        {
                                            // Both updates succeeded, so the pairing is done and
                                            // links the same two game objects it already held.
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = g2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String success, Exception error) {
                                                    if (!isAdded()) return;
                                                    // Only this final pairing save decides whether the
                                                    // results dialog closes.
                                                    if (error == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        currentFragment.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                        else
                        {
                            // Player 1's update failed; its message is kept to report after player
                            // 2's step and the pairing save finish.
                            final String initialError = error.getMessage();
                            if(g2 == null)
                            {
                                Game.createNewGameWithPairing(p, player2ScoreValue, finalp2Result, player2ScoreValue - player1ScoreValue, player2Sports, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, player2APValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(Game player2Game, Exception e) {
                                                if(e == null)
                                                {
                                                    // Not done, since player 1's update failed; the new
                                                    // game for player 2 is still linked to the pairing.
                                                    p.isDone = false;
                                                    p.player1Game = g1;
                                                    p.player2Game = player2Game;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String success, Exception error) {
                                                            if (!isAdded()) return;
                                                            if (error == null) {
                                                                // Reports player 1's failure even though this
                                                                // pairing save succeeded.
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            }
                            else
                            {
                                // Player 2's game is still updated after player 1's update failed,
                                // so the two games can hold different save states.
                                g2.gameResult = finalp2Result;
                                g2.gamePoints = player2ScoreValue;
                                g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                g2.WHArmyPoints = player2APValue;
                                g2.sportsThumbResult = player2Sports;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String success, Exception error) {
                                        if(error == null)
                                        {
                                            // Not done because player 1's save failed.
                                            p.isDone = false;
                                            p.player1Game = g1;
                                            p.player2Game = g2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String success, Exception error) {
                                                    if (!isAdded()) return;
                                                    if (error == null) {
                                                        // Error toast with player 1's message; the dialog
                                                        // stays open for another submit.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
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
     * Does nothing once the fragment is detached, since mListener is then null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails at attach time with a
        // RuntimeException naming the context.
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
        // Cleared so the fragment holds no reference to the activity after detaching.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the URI passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
