/*
 * Collects the result of one two-player pairing in a dialog, then saves one Game per player and
 * the Pairing itself. onCreateView reads the Pairing and a show-submit flag from EventBus sticky
 * events. It fills the names, radio buttons and point fields from any games the pairing already
 * holds. On submit it checks the form and works out each player's result, then runs a chain of
 * dialogs: player 1 PIN, optional sportsmanship rating, player 2 PIN, optional rating, and finally
 * saveResults. saveResults writes or creates each Game in turn and saves the Pairing from inside
 * the nested callbacks; the field p is shared and updated by all these steps, and the host in
 * mListener is the context of every dialog.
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
 * A simple {@link DialogFragment} subclass.
 * Use the {@link BoltActionResultsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BoltActionResultsFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach. Besides receiving onButtonPressed calls, it is cast
     * to EventList to build every PIN and rating dialog, so the host must be an EventList as well
     * as a listener, and the fragment must be attached while those dialogs are built.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The pairing being scored, taken from the sticky event in onCreateView. The save callbacks
     * write its game references and its isDone flag, so this object is the in-memory record of
     * what has been stored so far.
     */
    private Pairing p;

    /**
     * Created anew on each saveResults call and not cancelable by the user. Only the save
     * callbacks dismiss it, either on full success or when a save reports an error.
     */
    private ProgressDialog progress;

    public BoltActionResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments: the pairing and the submit flag reach the fragment through EventBus
     * sticky events rather than a Bundle.
     */
    public static BoltActionResultsFragment newInstance() {
        return new BoltActionResultsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; the dialog machinery of DialogFragment
        // places the returned view itself.
        View view = inflater.inflate(R.layout.fragment_bolt_action_results, container, false);

        // The pairing and the submit flag arrive as sticky EventBus events and are read but not
        // removed, so a recreated view finds them again. The caller must post both before this
        // view is created.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);

        // Looked up by type alone, so whatever Boolean was last posted as sticky is what is read
        // here. It is unboxed at the visibility check below, so a missing one fails there with a
        // NullPointerException.
        Boolean showSubmit = EventBus.getDefault().getStickyEvent(Boolean.class);

        // winnerPlayer1 and winnerPlayer2 are the same views that are later cast to RadioButton. A
        // RadioButton is a TextView, so the names set here become the labels of the winner radio
        // buttons.
        TextView winnerPlayer1Name = (TextView)view.findViewById(R.id.winnerPlayer1);
        TextView winnerPlayer2Name = (TextView)view.findViewById(R.id.winnerPlayer2);
        winnerPlayer1Name.setText(p.player1.getFullName());
        winnerPlayer2Name.setText(p.player2.getFullName());

        TextView player1ScoreLabel = (TextView)view.findViewById(R.id.player1ScoreLabel);
        TextView player2ScoreLabel = (TextView)view.findViewById(R.id.player2ScoreLabel);
        // For a player named Player One the label reads "Player One pts Destroyed", and the field
        // beside it holds that player's points.
        player1ScoreLabel.setText(p.player1.getFullName() + " pts Destroyed");
        player2ScoreLabel.setText(p.player2.getFullName() + " pts Destroyed");

        final EditText player1ScoreInput = (EditText)view.findViewById(R.id.player1ScoreValue);
        final EditText player2ScoreInput = (EditText)view.findViewById(R.id.player2ScoreValue);
        final RadioButton player1WinnerButton = (RadioButton)view.findViewById(R.id.winnerPlayer1);
        final RadioButton player2WinnerButton = (RadioButton)view.findViewById(R.id.winnerPlayer2);
        final RadioButton tieButton = (RadioButton)view.findViewById(R.id.winnerTie);
        final Button submitButton = (Button)view.findViewById(R.id.genericResultsSubmitButton);

        // When the flag is false the submit button is removed from the layout, and nothing in this
        // dialog can then reach collectPlayer1Info or any save.
        if (!showSubmit) {
            submitButton.setVisibility(View.GONE);
        }
        else {
            submitButton.setVisibility(View.VISIBLE);
        }

        // Prefill from player 1's stored game: a win checks player 1, a loss checks player 2, a
        // tie checks the tie button, and any other value clears all three buttons.
        if (p.player1Game != null) {
            if (p.player1Game.gameResult == Game.GAME_RESULT_WIN) {
                player1WinnerButton.setChecked(true);
                player2WinnerButton.setChecked(false);
                tieButton.setChecked(false);
            }
            else if (p.player1Game.gameResult == Game.GAME_RESULT_LOSS) {
                player1WinnerButton.setChecked(false);
                player2WinnerButton.setChecked(true);
                tieButton.setChecked(false);
            }
            else if (p.player1Game.gameResult == Game.GAME_RESULT_TIE) {
                player1WinnerButton.setChecked(false);
                player2WinnerButton.setChecked(false);
                tieButton.setChecked(true);
            }
            else {
                player1WinnerButton.setChecked(false);
                player2WinnerButton.setChecked(false);
                tieButton.setChecked(false);
            }

            // gamePoints is an int, so a stored 0 shows as "0" and counts as an entered score in
            // the submit check.
            player1ScoreInput.setText(String.valueOf(p.player1Game.gamePoints));
        }

        // Player 2's game is read from player 2's side, so its win checks player 2 and its loss
        // checks player 1. This block runs after the one above, so when both games exist the radio
        // state left on screen is the one player 2's game implies, including clearing all three
        // for an unknown result.
        if (p.player2Game != null) {
            if (p.player2Game.gameResult == Game.GAME_RESULT_WIN) {
                player1WinnerButton.setChecked(false);
                player2WinnerButton.setChecked(true);
                tieButton.setChecked(false);
            }
            else if (p.player2Game.gameResult == Game.GAME_RESULT_LOSS) {
                player1WinnerButton.setChecked(true);
                player2WinnerButton.setChecked(false);
                tieButton.setChecked(false);
            }
            else if (p.player2Game.gameResult == Game.GAME_RESULT_TIE) {
                player1WinnerButton.setChecked(false);
                player2WinnerButton.setChecked(false);
                tieButton.setChecked(true);
            }
            else {
                player1WinnerButton.setChecked(false);
                player2WinnerButton.setChecked(false);
                tieButton.setChecked(false);
            }

            player2ScoreInput.setText(String.valueOf(p.player2Game.gamePoints));
        }

        // Checks the form, turns the radio state into one result per player, and starts the PIN
        // chain; nothing is written to p or saved from here.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are looked up again under the button's grandparent. The layout must
                // keep the button two levels below a view that contains both score fields and all
                // three radio buttons.
                View parent = (View)v.getParent().getParent();

                EditText player1ScoreInput = (EditText)parent.findViewById(R.id.player1ScoreValue);
                EditText player2ScoreInput = (EditText)parent.findViewById(R.id.player2ScoreValue);
                RadioButton player1WinnerButton = (RadioButton)parent.findViewById(R.id.winnerPlayer1);
                RadioButton player2WinnerButton = (RadioButton)parent.findViewById(R.id.winnerPlayer2);
                RadioButton tieButton = (RadioButton)parent.findViewById(R.id.winnerTie);

                // Passes only when both score fields are non-empty, at least one radio button is
                // checked, and not all three are checked. A field holding text that is not an int
                // still passes here and is caught by the parse below.
                if (!player1ScoreInput.getText().toString().equals("") && !player2ScoreInput.getText().toString().equals("")
                        && (player1WinnerButton.isChecked() || player2WinnerButton.isChecked() || tieButton.isChecked())
                        && !(player1WinnerButton.isChecked() && player2WinnerButton.isChecked() && tieButton.isChecked())) {
                    try {
                        // Integer.parseInt throws NumberFormatException for text like "12a" or
                        // values beyond int range, and the catch below turns that into the
                        // invalid-scores toast. The try also covers collectPlayer1Info, so any
                        // exception while opening the first PIN dialog shows the same toast.
                        int player1Score = Integer.parseInt(player1ScoreInput.getText().toString());
                        int player2Score = Integer.parseInt(player2ScoreInput.getText().toString());

                        // With player 1 checked this gives player 1 WIN, and the else branch below
                        // sets player 2 LOSS. With player 2 checked the branch sets player 1 LOSS
                        // and leaves player 2 WIN.
                        int player1Result = player1WinnerButton.isChecked() ? Game.GAME_RESULT_WIN : Game.GAME_RESULT_LOSS;
                        int player2Result = Game.GAME_RESULT_WIN;
                        if (player2WinnerButton.isChecked()) {
                            player1Result = Game.GAME_RESULT_LOSS;
                        } else {
                            player2Result = Game.GAME_RESULT_LOSS;
                        }

                        // Checked last so that a tie overrides whatever the two player buttons
                        // produced above, leaving both results TIE.
                        if (tieButton.isChecked()) {
                            player1Result = Game.GAME_RESULT_TIE;
                            player2Result = Game.GAME_RESULT_TIE;
                        }

                        // The results and scores travel as arguments through every dialog of the
                        // chain. Nothing is written to p until saveResults runs, so cancelling any
                        // step leaves the pairing unchanged.
                        collectPlayer1Info(player1Result, player2Result, player1Score, player2Score);
                    } catch (Exception e) {
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The message is chosen from the radio state first. Both player buttons
                    // checked, including all three, gets the one-winner message; neither player
                    // button checked gets the select-a-winner message; otherwise the
                    // missing-scores message is shown.
                    if (player1WinnerButton.isChecked() && player2WinnerButton.isChecked()) {
                        Toast.makeText(getActivity().getApplicationContext(), "Only one player can win this game.", Toast.LENGTH_SHORT).show();
                    } else if (!player1WinnerButton.isChecked() && !player2WinnerButton.isChecked()) {
                        Toast.makeText(getActivity().getApplicationContext(), "You must select a winner for this game.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "You must enter scores for both players.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Second step of the PIN chain, reached only from collectPlayer1Info after player 1's PIN
     * passes. player2Sports is the rating player 1 gave player 2, or 0 when the event has no
     * ratings; it is passed on unchanged, and player 2's own rating of player 1 becomes the fifth
     * argument of saveResults.
     */
    public void collectPlayer2Info(final int player1Result, final int player2Result, final int player1Score, final int player2Score, final int player2Sports) {
        // collect pin for game
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        builder.setTitle(p.player2.getFullName() + " Event PIN:");
        // Built on the host activity, the same context as the dialog, with a password input type
        // so the typed PIN is masked.
        final EditText p2Pwd = new EditText((EventList)mListener);
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p2Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = p2Pwd.getText().toString();

                // validate password
                if(!p.player2.passwordIsValid(password)) {
                    // Player 1 has already passed by now, but a wrong player 2 PIN drops that PIN
                    // and player 1's rating as well. The dialog closes after the click, so the
                    // whole chain restarts from the form's submit button.
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    // currentEvent is a static shared across the app. When its usingSports flag is
                    // off, no rating list is shown and both ratings reach saveResults as 0.
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};

                        AlertDialog.Builder sportsBuilder = new AlertDialog.Builder((EventList)mListener);
                        sportsBuilder.setTitle("How was your opponent's sportsmanship?");
                        sportsBuilder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped item index maps to a rating: 0 gives POSITIVE, 1
                                // gives AVERAGE, and any other index, here 2 for "Negative", keeps
                                // the NEGATIVE default.
                                int sportsThumb = Game.GAME_SPORTS_NEGATIVE;
                                if (which == 0) { sportsThumb = Game.GAME_SPORTS_POSITIVE; }
                                else if (which == 1) { sportsThumb = Game.GAME_SPORTS_AVERAGE; }

                                // Player 2's rating of player 1 goes in the fifth slot and ends up
                                // on player 1's game. player2Sports goes in the sixth slot and
                                // ends up on player 2's game, so each game carries the rating the
                                // opponent gave.
                                saveResults(player1Result, player2Result, player1Score, player2Score, sportsThumb, player2Sports);
                            }
                        });
                        sportsBuilder.show();
                    } else {
                        saveResults(player1Result, player2Result, player1Score, player2Score, 0, 0);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel ends the chain; no game or pairing is touched, because saving starts only
                // in saveResults.
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * First step of the PIN chain, called from the submit button with the worked-out results and
     * parsed scores. Player 1's PIN is checked against p.player1, then player 1 may rate player 2,
     * and that rating is handed to collectPlayer2Info as its player2Sports.
     */
    public void collectPlayer1Info(final int player1Result, final int player2Result, final int player1Score, final int player2Score) {
        // collect pin for game
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        builder.setTitle(p.player1.getFullName() + " Event PIN:");
        final EditText p1Pwd = new EditText((EventList)mListener);
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = p1Pwd.getText().toString();

                // validate password
                if(!p.player1.passwordIsValid(password)) {
                    // Nothing is saved on a wrong PIN. The dialog closes after the click, so the
                    // players must press submit on the form again.
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    // Same rating list as in collectPlayer2Info, but here the choice describes
                    // player 2, so it becomes the player2Sports argument rather than a value for
                    // player 1's game.
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};

                        AlertDialog.Builder sportsBuilder = new AlertDialog.Builder((EventList)mListener);
                        sportsBuilder.setTitle("How was your opponent's sportsmanship?");
                        sportsBuilder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int sportsThumb = Game.GAME_SPORTS_NEGATIVE;
                                if (which == 0) { sportsThumb = Game.GAME_SPORTS_POSITIVE; }
                                else if (which == 1) { sportsThumb = Game.GAME_SPORTS_AVERAGE; }

                                collectPlayer2Info(player1Result, player2Result, player1Score, player2Score, sportsThumb);
                            }
                        });
                        sportsBuilder.show();
                    } else {
                        // Without ratings, player 2's rating is fixed at 0 and the chain moves
                        // straight on to player 2's PIN.
                        collectPlayer2Info(player1Result, player2Result, player1Score, player2Score, 0);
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
     * p1Result and p2Result are the 0/1/2 results for player 1 and player 2. p1Points and
     * p2Points are the points each player destroyed. sportsThumbResult and p2Sports are the
     * ratings each player received.
     */
    public void saveResults(final int p1Result, final int p2Result, final int p1Points, final int p2Points, final int sportsThumbResult, final int p2Sports) {
        // Captured because this, inside the nested anonymous callbacks, refers to the callback
        // object, and the fragment must be dismissed from there.
        final BoltActionResultsFragment currentFragment = this;

        // getContext is used here, while the PIN dialogs use the host activity; both require the
        // fragment to still be attached when this runs.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false);
        progress.show();

        // Snapshot of the stored games taken before any save. A null game is created through
        // createNewGameWithPairing, and an existing one is changed in place and saved. Each of the
        // four combinations has its own callback nest below.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;

        // The steps below run strictly in sequence: player 1's game, then player 2's game, then
        // the pairing. Each step is started from the callback of the one before it.
        if (p.player1 != null) {
            if (g1 == null) {
                // The margin is each player's points minus the opponent's, so 1200 against 800
                // stores 400 here and -400 on player 2's game. The run of zeros fills the
                // remaining numeric arguments, and p.player1 is passed alongside the game's own
                // values.
                Game.createNewGameWithPairing(
                        p,
                        p1Points,
                        p1Result,
                        p1Points - p2Points,
                        sportsThumbResult,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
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
                            @Override
                            public void done(final Game finalg1, Exception e) {
                                // Kept now, so a submit after a failure below updates this game.
                                p.player1Game = finalg1;
                                // Player 1's game was created. Player 2's game is created or
                                // updated next, and only success of both games leads to the
                                // pairing being saved with isDone true.
                                if (e == null) {
                                    if (g2 == null) {
                                        Game.createNewGameWithPairing(
                                                p,
                                                p2Points,
                                                p2Result,
                                                p2Points - p1Points,
                                                p2Sports,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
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
                                                    public void done(Game player2Game, Exception e) {
                                                        if (e == null) {
                                                            // The pairing is marked done and linked to both
                                                            // games before it is saved, so the stored pairing
                                                            // refers to the games just written.
                                                            p.isDone = true;
                                                            p.player1Game = finalg1;
                                                            p.player2Game = player2Game;
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String s, Exception e) {
                                                                    // Nothing to show once this dialog is gone (e.g. a recreated activity).
                                                                    if (!isAdded()) return;
                                                                    if (e == null) {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                        // Both the progress dialog and this results dialog
                                                                        // close only on full success. On any failure just
                                                                        // the progress dialog closes, so the form stays open
                                                                        // for another submit.
                                                                        progress.dismiss();
                                                                        currentFragment.dismiss();
                                                                    } else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // If player 2's game fails, the pairing is not saved
                                                            // and its isDone flag is left as it was.
                                                            if (!isAdded()) return;
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Player 2's existing game is updated in place with the
                                        // same values a newly created one would get, then saved.
                                        g2.gameResult = p2Result;
                                        g2.marginOfVictory = p2Points - p1Points;
                                        g2.gamePoints = p2Points;
                                        g2.sportsThumbResult = p2Sports;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                if (e == null) {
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
                                                } else {
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Player 1's game failed, but player 2's game and the pairing
                                    // are still written, with isDone false. The message kept here
                                    // is what the user sees if those later saves succeed.
                                    final String initialError = e.getMessage();

                                    if (g2 == null) {
                                        Game.createNewGameWithPairing(
                                                p,
                                                p2Points,
                                                p2Result,
                                                p2Points - p1Points,
                                                p2Sports,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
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
                                                    public void done(Game player2Game, Exception e) {
                                                        if (e == null) {
                                                            // isDone false records that the submission is
                                                            // incomplete, even though the pairing itself is
                                                            // saved with whatever games exist.
                                                            p.isDone = false;
                                                            p.player1Game = finalg1;
                                                            p.player2Game = player2Game;
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String s, Exception e) {
                                                                    if (!isAdded()) return;
                                                                    if (e == null) {
                                                                        // Success of the later saves still shows an error,
                                                                        // naming the player 1 failure kept in initialError;
                                                                        // a failure in the pairing save shows its own
                                                                        // message instead.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    } else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            if (!isAdded()) return;
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Same in-place update of player 2's game as in the
                                        // success branch; only the isDone value and the final
                                        // message differ.
                                        g2.gameResult = p2Result;
                                        g2.marginOfVictory = p2Points - p1Points;
                                        g2.gamePoints = p2Points;
                                        g2.sportsThumbResult = p2Sports;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                if (e == null) {
                                                    p.isDone = false;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = g2;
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
                                                } else {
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
            else {
                // Existing player 1 game: its result, margin, points and rating are overwritten
                // before saving. For example, a tie at 900 points each stores TIE with a margin of
                // 0.
                g1.gameResult = p1Result;
                g1.marginOfVictory = p1Points - p2Points;
                g1.gamePoints = p1Points;
                g1.sportsThumbResult = sportsThumbResult;
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (e == null) {
                            // From here the flow matches the new-game branch above, except that g1
                            // itself, rather than a callback result, is linked to the pairing.
                            if (g2 == null) {
                                Game.createNewGameWithPairing(
                                        p,
                                        p2Points,
                                        p2Result,
                                        p2Points - p1Points,
                                        p2Sports,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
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
                                            public void done(Game player2Game, Exception e) {
                                                if (e == null) {
                                                    p.isDone = true;
                                                    // g1 was read from p.player1Game at the start, so
                                                    // this assignment keeps the same link the pairing
                                                    // already had.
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
                                                } else {
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            } else {
                                g2.gameResult = p2Result;
                                g2.marginOfVictory = p2Points - p1Points;
                                g2.gamePoints = p2Points;
                                g2.sportsThumbResult = p2Sports;
                                // Both games already exist, so each is updated in place; a
                                // resubmission after an earlier partial failure rewrites the same
                                // records rather than creating new ones.
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        if (e == null) {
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
                                        } else {
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        } else {
                            // g1's save failed. As in the new-game branch, player 2's game and the
                            // pairing are still saved with isDone false, and initialError is shown
                            // if those saves succeed.
                            final String initialError = e.getMessage();

                            if (g2 == null) {
                                Game.createNewGameWithPairing(
                                        p,
                                        p2Points,
                                        p2Result,
                                        p2Points - p1Points,
                                        p2Sports,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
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
                                            public void done(Game player2Game, Exception e) {
                                                if (e == null) {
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
                                                } else {
                                                    if (!isAdded()) return;
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            } else {
                                g2.gameResult = p2Result;
                                g2.marginOfVictory = p2Points - p1Points;
                                g2.gamePoints = p2Points;
                                g2.sportsThumbResult = p2Sports;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        if (e == null) {
                                            // isDone is false here too, because g1's save failed
                                            // even though g2 was written.
                                            p.isDone = false;
                                            p.player1Game = g1;
                                            p.player2Game = g2;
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
                                        } else {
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
     * Forwards a Uri to the host only while it is attached; nothing in this file calls it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener interface throws at once. The dialog code
        // also casts this same reference to EventList, which this check does not verify.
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
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri exactly as passed to onButtonPressed; what it means is left to the
         * host.
         */
        void onFragmentInteraction(Uri uri);
    }
}
