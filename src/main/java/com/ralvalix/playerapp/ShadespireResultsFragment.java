/*
 * Shows a dialog where the two players of a pairing enter their wins and glory, then saves those
 * scores once both players have confirmed them. onCreateView reads the pairing and a submit flag
 * from sticky EventBus events and fills the fields from any games already attached. On submit, it
 * turns the two win counts into a result for each player. collectPlayer1Info and
 * collectPlayer2Info then chain PIN dialogs and optional sportsmanship questions, passing the
 * entered numbers along as parameters. saveResults writes player 1's game, player 2's game and
 * finally the pairing through nested asynchronous callbacks. The pairing field p is shared state
 * that every step reads and saveResults changes, and each dialog uses the attached activity, cast
 * to EventList, as its context.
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
 * A dialog for entering and submitting the wins and glory of both players of a Shadespire pairing.
 *
 * Activities that contain this fragment must implement the
 * {@link ShadespireResultsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ShadespireResultsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShadespireResultsFragment extends DialogFragment {


    /**
     * Set in onAttach from the hosting activity and cleared in onDetach. The dialog builders cast
     * it to EventList, so the PIN and sportsmanship steps need the fragment to be attached to an
     * activity of that type.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The pairing being scored, taken from the sticky event in onCreateView. saveResults changes
     * its game references and isDone flag in place, so later submits see what an earlier attempt
     * stored.
     */
    private Pairing p;
    /**
     * A new blocking dialog is created on each saveResults call. The callbacks that end the chain
     * dismiss it once their isAdded check passes.
     */
    private ProgressDialog progress;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ShadespireResultsFragment.
     */
    public static ShadespireResultsFragment newInstance() {
        // No arguments bundle is set. The fragment gets its pairing and submit flag from sticky
        // events instead, so callers must post both before showing it.
        ShadespireResultsFragment fragment = new ShadespireResultsFragment();
        return fragment;
    }

    public ShadespireResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_shadespire_results, container, false);

        // The pairing and the submit flag arrive only as sticky events, read but not removed. They
        // must be posted before this view is created, and a second creation of the view reads them
        // again.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);
        // The flag is unboxed by the check below, so a Boolean sticky event must already be
        // posted. When it is false the submit button is hidden and the dialog only shows the
        // stored scores.
        Boolean submit = EventBus.getDefault().getStickyEvent(Boolean.class);
        //Set up UI Elements
        TextView player1PdLabel = (TextView)root.findViewById(R.id.player1PDLabel);
        TextView player2PdLabel = (TextView)root.findViewById(R.id.player2PDLabel);
        TextView player1GrLabel = (TextView)root.findViewById(R.id.player1GRLabel);
        TextView player2GrLabel = (TextView)root.findViewById(R.id.player2GRLabel);
        // Each player gets two labels built from the full name: one for wins and one for glory.
        player1PdLabel.setText(p.player1.getFullName() + " Wins:");
        player2PdLabel.setText(p.player2.getFullName() + " Wins:");
        player1GrLabel.setText(p.player1.getFullName() + " Glory:");
        player2GrLabel.setText(p.player2.getFullName() + " Glory:");
        // These references are only used for prefilling. The click handler looks the same fields
        // up again from the view tree.
        TextView player1PdValue = (TextView)root.findViewById(R.id.player1PDValue);
        TextView player2PdValue = (TextView)root.findViewById(R.id.player2PDValue);
        TextView player1GrText = (TextView)root.findViewById(R.id.player1GRText);
        TextView player2GrText = (TextView)root.findViewById(R.id.player2GRText);

        final Button button = (Button)root.findViewById(R.id.genericResultsSubmitButton);
        // GONE removes the button from the layout entirely, so the read-only view takes no space
        // for it.
        if(!submit) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        // Prefills from a game already saved for the player, so reopening a scored pairing shows
        // glory from gamePoints and wins from numberOfWins. A player without a game keeps the
        // field contents the layout defines.
        if (p.player1Game != null) {
            player1GrText.setText(Integer.toString(p.player1Game.gamePoints));
            player1PdValue.setText(Integer.toString(p.player1Game.numberOfWins));
        }
        if (p.player2Game != null) {
            player2GrText.setText(Integer.toString(p.player2Game.gamePoints));
            player2PdValue.setText(Integer.toString(p.player2Game.numberOfWins));
        }

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The fields are found from the button's grandparent rather than from root. This
                // relies on the button sitting two levels below a view that contains all four
                // inputs.
                View parent = (View) view.getParent().getParent();
                TextView player1GrText = (TextView) parent.findViewById(R.id.player1GRText);
                TextView player2GrText = (TextView) parent.findViewById(R.id.player2GRText);
                TextView player1PdValue = (TextView) parent.findViewById(R.id.player1PDValue);
                TextView player2PdValue = (TextView) parent.findViewById(R.id.player2PDValue);

                // Only the two win fields are checked for empty text. An empty glory field reaches
                // parseInt below, throws there, and produces the invalid-scores message instead of
                // this one.
                if (player1PdValue.getText().toString().equals("") || player2PdValue.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // Any exception in this block shows the invalid-scores toast and leaves the dialog
                // open for correction. That includes NumberFormatException for non-numeric text or
                // values outside the int range, and anything thrown while building the first PIN
                // dialog.
                try {
                    int player1Wins = Integer.parseInt(player1PdValue.getText().toString());
                    int player2Wins = Integer.parseInt(player2PdValue.getText().toString());
                    int player1Points = Integer.parseInt(player1GrText.getText().toString());
                    int player2Points = Integer.parseInt(player2GrText.getText().toString());
                    int player1Result, player2Result; //0 for loss, 1 for draw, 2 for win

                    // The result depends only on the win counts; glory plays no part. For example,
                    // 2 wins against 1 gives player 1 a win and player 2 a loss, and 1 against 1
                    // gives both a tie, whatever the glory totals are.
                    if (player1Wins == player2Wins) {
                        player1Result = Game.GAME_RESULT_TIE;
                        player2Result = Game.GAME_RESULT_TIE;
                    } else if (player1Wins > player2Wins) {
                        player1Result = Game.GAME_RESULT_WIN;
                        player2Result = Game.GAME_RESULT_LOSS;
                    } else {
                        player1Result = Game.GAME_RESULT_LOSS;
                        player2Result = Game.GAME_RESULT_WIN;
                    }

                    // Starts the dialog chain. Nothing is saved until both PINs pass and
                    // saveResults runs.
                    collectPlayer1Info(player1Result, player2Result, player1Wins, player2Wins, player1Points, player2Points);
                } catch (Exception e) {
                    Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return root;
    }

    /**
     * Second step of the chain, reached only after player 1's PIN passes. It asks player 2 for
     * their event PIN and, when the event uses sportsmanship, for a rating of player 1. The
     * parameter sportsThumbResult2 carries player 1's rating of player 2 from the first step. On
     * success, saveResults receives player 2's rating in the sportsThumbResult position and player
     * 1's rating in sportsThumbResult2. This way each player's game ends up holding the rating
     * their opponent gave.
     */
    public void collectPlayer2Info(final int player1Result, final int player2Result, final int player1Wins, final int player2Wins, final int player1Points, final int player2Points, final int sportsThumbResult2) {
        AlertDialog.Builder pwdAlert = new AlertDialog.Builder((EventList)mListener);
        pwdAlert.setTitle(p.player2.getFullName() + " Event PIN:");

        final EditText p2Pwd = new EditText((EventList)mListener);
        // The password variation masks the PIN while it is typed.
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdAlert.setView(p2Pwd);

        pwdAlert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = p2Pwd.getText().toString();
                // A wrong PIN shows a toast and returns. The dialog still closes on the button
                // press, as AlertDialog buttons do, so the whole chain must be restarted from the
                // submit button, including player 1's PIN.
                if (!p.player2.passwordIsValid(password)) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // Sportsmanship is asked only when the current event enables it, which requires
                // PairingsContent.currentEvent to be set by this point.
                if(PairingsContent.currentEvent.usingSports) {
                    CharSequence[] items = {"Positive", "Average", "Negative"};
                    AlertDialog.Builder sportsAlert = new AlertDialog.Builder((EventList)mListener);
                    sportsAlert.setTitle("How was your opponent's sportsmanship?");
                    sportsAlert.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            int sportsThumbResult;
                            // Item positions map to ratings as follows: 0 is Positive, 1 is
                            // Average, and 2 or any other index is Negative.
                            switch(item) {
                                case 0:
                                    sportsThumbResult = Game.GAME_SPORTS_POSITIVE;
                                    break;
                                case 1:
                                    sportsThumbResult = Game.GAME_SPORTS_AVERAGE;
                                    break;
                                case 2:
                                default:
                                    sportsThumbResult = Game.GAME_SPORTS_NEGATIVE;
                            }
                            // The rating chosen here is player 2's view of player 1, so it goes in
                            // the first rating slot, which saveResults writes to player 1's game.
                            saveResults(player1Result, player2Result, player1Wins, player2Wins, player1Points, player2Points, sportsThumbResult, sportsThumbResult2);
                        }
                    });
                    sportsAlert.show();
                } else {
                    // Without sportsmanship, both ratings are passed as 0.
                    saveResults(player1Result, player2Result, player1Wins, player2Wins, player1Points, player2Points, 0, 0);
                }
            }
        });

        // Cancelling ends the chain with nothing saved; the scores stay in the fields for another
        // attempt.
        pwdAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        pwdAlert.show();
    }

    /**
     * First step of the chain, called with the parsed scores and computed results. It asks player
     * 1 for their PIN and, when the event uses sportsmanship, for player 1's rating of player 2.
     * It then hands everything to collectPlayer2Info, where that rating arrives as
     * sportsThumbResult2.
     */
    public void collectPlayer1Info(final int player1Result, final int player2Result, final int player1Wins, final int player2Wins, final int player1Points, final int player2Points) {
        AlertDialog.Builder pwdAlert = new AlertDialog.Builder((EventList)mListener);
        pwdAlert.setTitle(p.player1.getFullName() + " Event PIN:");

        final EditText p1Pwd = new EditText((EventList)mListener);
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdAlert.setView(p1Pwd);

        pwdAlert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = p1Pwd.getText().toString();
                // A wrong PIN here stops the chain before player 2 is asked anything.
                if (!p.player1.passwordIsValid(password)) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // The same per-event check as in the second step, so either both players rate each
                // other or neither does.
                if(PairingsContent.currentEvent.usingSports) {
                    CharSequence[] items = {"Positive", "Average", "Negative"};
                    AlertDialog.Builder sportsAlert = new AlertDialog.Builder((EventList)mListener);
                    sportsAlert.setTitle("How was your opponent's sportsmanship?");
                    sportsAlert.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            int sportsThumbResult;
                            switch(item) {
                                case 0:
                                    sportsThumbResult = Game.GAME_SPORTS_POSITIVE;
                                    break;
                                case 1:
                                    sportsThumbResult = Game.GAME_SPORTS_AVERAGE;
                                    break;
                                case 2:
                                default:
                                    sportsThumbResult = Game.GAME_SPORTS_NEGATIVE;
                            }
                            // Player 1's rating of player 2 travels on as the last argument and
                            // ends up on player 2's game.
                            collectPlayer2Info(player1Result, player2Result, player1Wins, player2Wins, player1Points, player2Points, sportsThumbResult);
                        }
                    });
                    sportsAlert.show();
                } else {
                    // Without sportsmanship, player 1's rating is passed as 0.
                    collectPlayer2Info(player1Result, player2Result, player1Wins, player2Wins, player1Points, player2Points, 0);
                }
            }
        });

        // Cancelling here ends the chain before player 2 is asked for a PIN.
        pwdAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        pwdAlert.show();
    }

    /**
     * Saves the pairing in a fixed order: player 1's game, then player 2's game, then the pairing
     * itself. Each game is created when the pairing had none and updated in place otherwise, which
     * gives four nested branches per player 1 outcome. Player 2's game and the pairing are saved
     * even when player 1's save failed; in that case the pairing is not marked done, the first
     * error is shown and this dialog stays open. The fragment is dismissed only when all three
     * saves succeed.
     */
    public void saveResults(final int player1Result, final int player2Result, final int player1Wins, final int player2Wins, final int player1Points, final int player2Points, final int sportsThumbResult, final int sportsThumbResult2) {
        // Not cancelable, so the user cannot interact with the scores while saves are in flight.
        // Only the save callbacks dismiss it.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        // Held in a final local because inside the anonymous callbacks `this` refers to the
        // callback, not the fragment.
        final DialogFragment currentFragment = this;

        // Snapshots taken before any save starts. The create branch reassigns p.player1Game inside
        // its callback, and the create-or-update choices below must use the games as they were
        // when saving began.
        final Game existingGame1 = p.player1Game;
        final Game existingGame2 = p.player2Game;

        // The whole save runs only when the pairing has a player 1.
        if (p.player1 != null) {

            if (existingGame1 == null) {
                // Creates player 1's game. The margin is own glory minus opponent glory; for
                // example, 12 against 9 gives 3 here and -3 for player 2. The two values just
                // before p.player1 are player 2's wins, then player 1's wins: the same pair the
                // update branch writes to numberOfLosses and numberOfWins.
                Game.createNewGameWithPairing(p, player1Points, player1Result, player1Points - player2Points, sportsThumbResult, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2Wins, player1Wins, p.player1, null, new BCPGameCallback<Game>() {
                    public void done(final Game g, Exception e) {
                        // Kept now, so a submit after a failure below updates this game.
                        p.player1Game = g;
                        // On success, player 2's game is created or updated next. Only after that
                        // succeeds is the pairing saved with isDone true.
                        if (e == null) {
                            if (existingGame2 == null) {
                                // Player 2's game mirrors player 1's: points, result, margin and
                                // the two win counts all swap sides, and the rating is player 1's
                                // view of player 2.
                                Game.createNewGameWithPairing(p, player2Points, player2Result, player2Points - player1Points, sportsThumbResult2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1Wins, player2Wins, p.player2, null, new BCPGameCallback<Game>() {
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {
                                            // The game references and done flag are set on the
                                            // pairing just before its saveAsync, so that save
                                            // carries them.
                                            p.isDone = true;
                                            p.player1Game = g;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String output, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        // These toasts run after network calls and use
                                                        // getActivity(), so each callback first returns if
                                                        // the fragment is no longer attached.
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        // The fragment is dismissed only here and in the
                                                        // other fully successful paths. Every error path
                                                        // leaves it open with the entered scores, so the
                                                        // user can submit again.
                                                        currentFragment.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            // If player 2's create fails after player 1's
                                            // succeeded, the pairing is not saved and isDone is
                                            // unchanged. However, p.player1Game already holds the
                                            // new game, so the next submit updates it rather than
                                            // creating another.
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            } else {
                                // Updates the existing game in place with the same values a create
                                // would receive. WHArmyPoints and numberOfWins both take player
                                // 2's wins, and numberOfLosses takes player 1's wins; for example,
                                // 1 against 2 wins gives numberOfWins 2 and numberOfLosses 1 here.
                                existingGame2.gameResult = player2Result;
                                existingGame2.WHArmyPoints = player2Wins;
                                existingGame2.gamePoints = player2Points;
                                existingGame2.marginOfVictory = player2Points - player1Points;
                                existingGame2.sportsThumbResult = sportsThumbResult2;
                                existingGame2.numberOfLosses = player1Wins;
                                existingGame2.numberOfWins = player2Wins;
                                // Saves the changed existing object. Its fields are already
                                // changed in memory, even if this save fails.
                                existingGame2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String output, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = g;
                                            // The reference is reassigned to the same object it
                                            // already held, keeping every success path's pairing
                                            // update identical.
                                            p.player2Game = existingGame2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String output, Exception e) {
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
                            // Player 1's save failed. Its message is kept so the final toast
                            // reports it, even though the later saves may succeed.
                            final String initialError = e.getMessage();
                            if (existingGame2 == null) {
                                Game.createNewGameWithPairing(p, player2Points, player2Result, player2Points - player1Points, sportsThumbResult2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1Wins, player2Wins, p.player2, null, new BCPGameCallback<Game>() {
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {
                                            // isDone false keeps the pairing marked incomplete
                                            // while still linking both games, so a later submit
                                            // finds them and updates them.
                                            p.isDone = false;
                                            p.player1Game = g;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String output, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        // Even a successful pairing save ends with an error
                                                        // toast here, showing player 1's original error. The
                                                        // dialog stays open for a retry.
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
                                // The same field updates as in the success branch, so player 2's
                                // stored scores do not depend on whether player 1's save worked.
                                existingGame2.gameResult = player2Result;
                                existingGame2.WHArmyPoints = player2Wins;
                                existingGame2.gamePoints = player2Points;
                                existingGame2.marginOfVictory = player2Points - player1Points;
                                existingGame2.sportsThumbResult = sportsThumbResult2;
                                existingGame2.numberOfLosses = player1Wins;
                                existingGame2.numberOfWins = player2Wins;
                                existingGame2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String output, Exception e) {
                                        if (e == null) {
                                            p.isDone = false;
                                            p.player1Game = g;
                                            p.player2Game = existingGame2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String output, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        // Shows player 1's error rather than success,
                                                        // because player 1's game was not saved.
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
            } else {
                // Player 1 already has a game, so its fields are overwritten with the new values
                // before saving. numberOfLosses takes player 2's wins and numberOfWins takes
                // player 1's.
                existingGame1.gameResult = player1Result;
                existingGame1.WHArmyPoints = player1Wins;
                existingGame1.gamePoints = player1Points;
                existingGame1.marginOfVictory = player1Points - player2Points;
                existingGame1.sportsThumbResult = sportsThumbResult;
                existingGame1.numberOfLosses = player2Wins;
                existingGame1.numberOfWins = player1Wins;
                // From here on, the nested flow repeats the create branch: player 2's game, then
                // the pairing, with the same success and failure handling.
                existingGame1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String output, Exception e) {
                        // g names the same object the create branch passes down, so the nested
                        // code below matches that branch line for line.
                        final Game g = existingGame1;
                        if (e == null) {
                            if (existingGame2 == null) {
                                Game.createNewGameWithPairing(p, player2Points, player2Result, player2Points - player1Points, sportsThumbResult2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1Wins, player2Wins, p.player2, null, new BCPGameCallback<Game>() {
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {
                                            // Both games were saved, so the pairing is marked done
                                            // before its own save.
                                            p.isDone = true;
                                            p.player1Game = g;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String output, Exception e) {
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
                                existingGame2.gameResult = player2Result;
                                existingGame2.WHArmyPoints = player2Wins;
                                existingGame2.gamePoints = player2Points;
                                existingGame2.marginOfVictory = player2Points - player1Points;
                                existingGame2.sportsThumbResult = sportsThumbResult2;
                                existingGame2.numberOfLosses = player1Wins;
                                existingGame2.numberOfWins = player2Wins;
                                existingGame2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String output, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = g;
                                            p.player2Game = existingGame2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String output, Exception e) {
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
                            // Player 1's update failed. Its message is kept for the final toast,
                            // while player 2's game and the pairing are still saved below.
                            final String initialError = e.getMessage();
                            if (existingGame2 == null) {
                                Game.createNewGameWithPairing(p, player2Points, player2Result, player2Points - player1Points, sportsThumbResult2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1Wins, player2Wins, p.player2, null, new BCPGameCallback<Game>() {
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {
                                            // Marked not done because player 1's update did not
                                            // reach storage, although both games stay linked.
                                            p.isDone = false;
                                            p.player1Game = g;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String output, Exception e) {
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
                                existingGame2.gameResult = player2Result;
                                existingGame2.WHArmyPoints = player2Wins;
                                existingGame2.gamePoints = player2Points;
                                existingGame2.marginOfVictory = player2Points - player1Points;
                                existingGame2.sportsThumbResult = sportsThumbResult2;
                                existingGame2.numberOfLosses = player1Wins;
                                existingGame2.numberOfWins = player2Wins;
                                existingGame2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String output, Exception e) {
                                        if (e == null) {
                                            // The same incomplete marking as the create branch
                                            // uses after player 1's failure.
                                            p.isDone = false;
                                            p.player1Game = g;
                                            p.player2Game = existingGame2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String output, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        // After a successful pairing save, this reports
                                                        // player 1's earlier update error, and the fragment
                                                        // is not dismissed.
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
     * Forwards a URI to the activity only while attached; mListener is null after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement the listener throws a RuntimeException.
        // This keeps mListener non-null while attached, though the dialogs additionally need it to
        // be an EventList.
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
        // Cleared so the fragment holds no reference to the activity once detached.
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
        public void onFragmentInteraction(Uri uri);
    }

}
