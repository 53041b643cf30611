/*
 * Collects and saves the result of one two-player game in a pairing. The Pairing to report on
 * comes from a sticky EventBus event, and a second sticky Boolean decides whether the dialog can
 * submit at all. The view shows both players' names as the winner choices and pre-fills scores and
 * the winner from any games already on the pairing. Submitting runs a fixed chain: the form is
 * checked, then player 1 gives a PIN and optional sportsmanship rating, then player 2 does the
 * same, then saveResults writes both games and the pairing. Each step starts only from the
 * callback of the one before, and the Pairing in field p is changed as the saves complete.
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
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. The PIN
 * dialogs also cast that same host to EventList and use it as their Context, so in practice it
 * must be both.
 */
public class XWingResultsFragment extends DialogFragment {
    /**
     * Holds the host activity from onAttach until onDetach. Besides forwarding Uris, it is the
     * Context for every AlertDialog and EditText built in the PIN steps.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Read in onCreateView and shared by every later step. saveResults changes its game references
     * and isDone flag in place, so a second submit from the same view sees the games stored by the
     * first.
     */
    private Pairing p;
    /**
     * Created again on each saveResults call. The callbacks close whichever instance is in this
     * field when they run.
     */
    private ProgressDialog progress;
    /**
     * Taken once per view creation, then added to each player's score difference to form the
     * stored margin of victory. It is 0 when no current event is set.
     */
    private int pointsValue;

    /**
     * No arguments are put in a Bundle. All input arrives through the sticky events read in
     * onCreateView, so those must be posted before the dialog is shown.
     */
    public static XWingResultsFragment newInstance() {
        XWingResultsFragment fragment = new XWingResultsFragment();
        return fragment;
    }

    public XWingResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, as a fragment must, and is
        // returned at the end for DialogFragment to place in its dialog.
        View view = inflater.inflate(R.layout.fragment_xwing_results, container, false);

        // The pairing and the submit-button flag arrive as sticky events, read but not removed.
        // The caller must post both before this view is created, and a recreated view reads them
        // again. With no Pairing posted, p is null and the name lookups below throw.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);
        // Read here and not in saveResults, so a change to the current event after the view is
        // built does not reach the margin until the view is created again.
        if (PairingsContent.currentEvent != null) {
            pointsValue = PairingsContent.currentEvent.pointsValue;
        } else {
            pointsValue = 0;
        }
        // This is unboxed at the visibility check below, so a Boolean must also be posted as a
        // sticky event, or that check throws.
        Boolean submitButtonVisible = EventBus.getDefault().getStickyEvent(Boolean.class);

        TextView player1Name, player2Name;

        // The ids winnerPlayer1 and winnerPlayer2 are read here as TextViews and again below as
        // RadioButtons. Both name the same views, so setting the names here labels the winner
        // choices.
        player1Name = (TextView) view.findViewById(R.id.winnerPlayer1);
        player2Name = (TextView) view.findViewById(R.id.winnerPlayer2);
        player1Name.setText(p.player1.getFullName());
        player2Name.setText(p.player2.getFullName());

        TextView player1ScoreLabel, player2ScoreLabel;

        player1ScoreLabel = (TextView) view.findViewById(R.id.player1ScoreLabel);
        player2ScoreLabel = (TextView) view.findViewById(R.id.player2ScoreLabel);
        // For example, a player whose full name is "Alex Kim" gets the label "Alex Kim Score"
        // above their score field.
        player1ScoreLabel.setText(p.player1.getFullName() + " Score");
        player2ScoreLabel.setText(p.player2.getFullName() + " Score");

        final EditText player1Score, player2Score;

        player1Score = (EditText) view.findViewById(R.id.player1ScoreValue);
        player2Score = (EditText) view.findViewById(R.id.player2ScoreValue);

        final RadioButton player1Winner, player2Winner;

        player1Winner = (RadioButton) view.findViewById(R.id.winnerPlayer1);
        player2Winner = (RadioButton) view.findViewById(R.id.winnerPlayer2);

        Button genericSubmitButton = (Button) view.findViewById(R.id.genericResultsSubmitButton);

        // When the flag is false, the form still shows and can be edited, but this class offers no
        // other way to submit it.
        if (!submitButtonVisible) {
            genericSubmitButton.setVisibility(View.GONE);
        } else {
            genericSubmitButton.setVisibility(View.VISIBLE);
        }

        // Player 1's stored result picks the radio button. A loss for player 1 means player 2 won,
        // so the second button is checked. Any other result value clears both buttons.
        if (p.player1Game != null) {
            if (p.player1Game.gameResult == Game.GAME_RESULT_WIN) {
                player1Winner.setChecked(true);
                player2Winner.setChecked(false);
            } else if (p.player1Game.gameResult == Game.GAME_RESULT_LOSS) {
                player1Winner.setChecked(false);
                player2Winner.setChecked(true);
            } else {
                player1Winner.setChecked(false);
                player2Winner.setChecked(false);
            }
            // WHArmyPoints is the stored score that saveResults writes for each player, so a
            // second visit shows what was last saved.
            player1Score.setText(String.valueOf(p.player1Game.WHArmyPoints));
        }
        // This block runs after player 1's and sets both buttons again, so when both games exist,
        // player 2's result wins out. For example, player 1 WIN with a player 2 game whose result
        // is neither WIN nor LOSS leaves both buttons unchecked.
        if (p.player2Game != null) {
            if (p.player2Game.gameResult == Game.GAME_RESULT_WIN) {
                player1Winner.setChecked(false);
                player2Winner.setChecked(true);
            } else if (p.player2Game.gameResult == Game.GAME_RESULT_LOSS) {
                player1Winner.setChecked(true);
                player2Winner.setChecked(false);
            } else {
                player1Winner.setChecked(false);
                player2Winner.setChecked(false);
            }
            player2Score.setText(String.valueOf(p.player2Game.WHArmyPoints));
        }

        // The click handler finds its fields again from the clicked button and does not use the
        // locals above. It reads the shared Pairing only through the methods it starts.
        genericSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form's fields are looked up under the button's grandparent. This works only
                // while the button sits exactly two levels below a view that contains both score
                // fields and both radio buttons.
                View view = (View) v.getParent().getParent();
                final EditText player1Score, player2Score;

                player1Score = (EditText) view.findViewById(R.id.player1ScoreValue);
                player2Score = (EditText) view.findViewById(R.id.player2ScoreValue);

                final RadioButton player1Winner, player2Winner;

                player1Winner = (RadioButton) view.findViewById(R.id.winnerPlayer1);
                player2Winner = (RadioButton) view.findViewById(R.id.winnerPlayer2);

                // The input is rejected when a score is empty, or when the count of checked
                // winners is not exactly one. Spaces count as text and get past this test, then
                // fail to parse below.
                if ((player1Score.getText().toString().equals("") || player2Score.getText().toString().equals("")) || (!player1Winner.isChecked() && !player2Winner.isChecked()) || (player1Winner.isChecked() && player2Winner.isChecked())) {
                    String errorText = "";
                    // The message follows this order: two winners first, then no winner, then a
                    // missing score. For example, with both scores empty and no winner chosen, the
                    // user is told to select a winner.
                    if (player1Winner.isChecked() && player2Winner.isChecked()) {
                        errorText = "Only one player can win this game.";
                    } else if (!player1Winner.isChecked() && !player2Winner.isChecked()){
                        errorText = "You must select a winner for this game.";
                    } else {
                        errorText = "You must enter scores for both players.";
                    }
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), errorText, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    try {
                        // Integer.parseInt rejects text such as "12.5", "abc" or any value outside
                        // the int range by throwing NumberFormatException. Negative numbers parse
                        // and are accepted.
                        final int player1Value = Integer.parseInt(player1Score.getText().toString());
                        final int player2Value = Integer.parseInt(player2Score.getText().toString());

                        final int winnerPlayer1, winnerPlayer2;
                        // The check above ensures exactly one button is checked, so the last
                        // branch is never taken. It is there so both final variables are always
                        // assigned.
                        if (player1Winner.isChecked()) {
                            winnerPlayer1 = Game.GAME_RESULT_WIN;
                            winnerPlayer2 = Game.GAME_RESULT_LOSS;
                        } else if (player2Winner.isChecked()) {
                            winnerPlayer1 = Game.GAME_RESULT_LOSS;
                            winnerPlayer2 = Game.GAME_RESULT_WIN;
                        } else {
                            winnerPlayer1 = Game.GAME_RESULT_LOSS;
                            winnerPlayer2 = Game.GAME_RESULT_LOSS;
                        }

                        // Only a lower winning score is rejected, so a tie is allowed. For
                        // example, with player 1 as winner, 40 against 60 is refused, while 50
                        // against 50 passes.
                        if (winnerPlayer1 == Game.GAME_RESULT_WIN && player1Value < player2Value) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "The winner must score more points than the loser.", Toast.LENGTH_SHORT);
                            toast.show();
                        } else if (winnerPlayer2 == Game.GAME_RESULT_WIN && player2Value < player1Value) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "The winner must score more points than the loser.", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // Only this call starts the PIN chain. All the values needed later are
                            // passed as arguments and not stored in fields.
                            collectPlayer1Info(winnerPlayer1, winnerPlayer2, player1Value, player2Value);
                        }
                    } catch (Exception ex) {
                        // The catch covers the whole try block, so any exception thrown while
                        // collectPlayer1Info builds and shows its dialog also ends here with this
                        // message.
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Second PIN step, reached only from collectPlayer1Info after player 1's PIN was accepted. It
     * carries player 1's rating of player 2 as player2SportsValue. On a valid PIN it collects
     * player 2's rating of player 1, if the event uses ratings, and then calls saveResults with
     * both.
     */
    public void collectPlayer2Info(final int winnerPlayer1Value, final int winnerPlayer2Value, final int player1ScoreValue, final int player2ScoreValue, final int player2SportsValue) {
        // Casting to EventList throws ClassCastException unless the host activity is that class.
        // After onDetach, mListener is null.
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList) mListener);
        builder.setTitle( p.player2.getFullName() + " Event PIN:");

        // Set up the input
        final EditText p2Pwd = new EditText((EventList) mListener);
        // The text class combined with the password variation masks the PIN as it is typed.
        p2Pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(p2Pwd);

        // Set up the buttons
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String player2Password = p2Pwd.getText().toString();
                // On a wrong PIN only a toast is shown. The AlertDialog still closes, since a
                // builder button dismisses it, and player 1's PIN and rating are dropped. The user
                // must press Submit again to restart from player 1.
                if (!p.player2.passwordIsValid(player2Password)) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // Unlike onCreateView, this reads currentEvent without a null check, so an
                    // event must be loaded by the time a PIN is accepted.
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};

                        // Creating and Building the Dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder((EventList) mListener);
                        builder.setTitle("How was your opponent's sportsmanship?");
                        // A list dialog closes as soon as an item is picked, and the pick is
                        // passed to onClick as its index.
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Player 2 rates player 1, so the rating is stored with player 1's game
                                int player1SportsSubmission = Game.GAME_SPORTS_NEGATIVE;
                                // Indices 0 to 2 follow the order of items above. The NEGATIVE
                                // default only applies to an index the switch does not list.
                                switch (item)
                                {
                                    case 0:
                                        player1SportsSubmission = Game.GAME_SPORTS_POSITIVE;
                                        break;
                                    case 1:
                                        player1SportsSubmission = Game.GAME_SPORTS_AVERAGE;
                                        break;
                                    case 2:
                                        player1SportsSubmission = Game.GAME_SPORTS_NEGATIVE;
                                        break;

                                }
                                // The rating picked here is player 1's, and player 2's arrives
                                // from the first step. For example, picking "Average" sends
                                // AVERAGE as player1SportsValue to saveResults.
                                saveResults(winnerPlayer1Value, winnerPlayer2Value, player1ScoreValue, player2ScoreValue, player1SportsSubmission, player2SportsValue);

                            }
                        });
                        builder.show();
                    } else {
                        // Without ratings, 0 goes into both sportsmanship slots, and the player 1
                        // step also passed 0.
                        saveResults(winnerPlayer1Value, winnerPlayer2Value, player1ScoreValue, player2ScoreValue, 0, 0);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling ends the chain here. Nothing has been saved and no progress dialog
                // exists yet, so the results form stays as it was.
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * First PIN step, started by the submit button after the form passed its checks. It verifies
     * player 1's PIN, optionally asks player 1 to rate player 2, and hands everything to
     * collectPlayer2Info. Nothing is written to the server in this step.
     */
    public void collectPlayer1Info(final int winnerPlayer1Value, final int winnerPlayer2Value, final int player1ScoreValue, final int player2ScoreValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList) mListener);
        // The title names the player whose PIN is asked for, so each player knows whose turn it
        // is.
        builder.setTitle( p.player1.getFullName() + " Event PIN:");

        // Set up the input
        final EditText p1Pwd = new EditText((EventList) mListener);
        p1Pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(p1Pwd);

        // Set up the buttons
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String player1Password = p1Pwd.getText().toString();
                // The PIN is checked locally with passwordIsValid. A failure stops the chain
                // before player 2 is asked.
                if (!p.player1.passwordIsValid(player1Password)) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // If currentEvent is null here, this line throws instead of skipping the
                    // rating step.
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};

                        // Creating and Building the Dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder((EventList) mListener);
                        builder.setTitle("How was your opponent's sportsmanship?");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Player 1 rates player 2, so the rating is stored with player 2's game
                                int player2SportsSubmission = Game.GAME_SPORTS_NEGATIVE;
                                // The same index-to-rating mapping as in collectPlayer2Info. The
                                // two must stay in line with the shared items order.
                                switch (item)
                                {
                                    case 0:
                                        player2SportsSubmission = Game.GAME_SPORTS_POSITIVE;
                                        break;
                                    case 1:
                                        player2SportsSubmission = Game.GAME_SPORTS_AVERAGE;
                                        break;
                                    case 2:
                                        player2SportsSubmission = Game.GAME_SPORTS_NEGATIVE;
                                        break;

                                }
                                // Player 1's rating of player 2 travels on as the last argument
                                // and becomes player2SportsValue in saveResults.
                                collectPlayer2Info(winnerPlayer1Value, winnerPlayer2Value, player1ScoreValue, player2ScoreValue, player2SportsSubmission);

                            }
                        });
                        builder.show();
                    } else {
                        // A 0 rating is passed on so collectPlayer2Info keeps the same signature
                        // whether or not ratings are used.
                        collectPlayer2Info(winnerPlayer1Value, winnerPlayer2Value, player1ScoreValue, player2ScoreValue, 0);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling player 1's PIN leaves the form unchanged. The user can press Submit
                // again.
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Player 1's game is written first, then player 2's. Only after player 2's game is saved is
     * the pairing saved with both games attached, marked done if player 1's game saved too. A
     * game is created when the pairing has none for that player. Otherwise the existing game is
     * updated in place on result, margin, score and sportsmanship only. The progress dialog cannot
     * be dismissed by the user and is closed at the end of every callback path. The results dialog
     * itself closes only when the pairing save succeeds after a successful player 1 save.
     */
    public void saveResults(final int winnerPlayer1Value, final int winnerPlayer2Value, final int player1PointsValue, final int player2PointsValue, final int player1SportsValue, final int player2SportsValue) {
        // The progress dialog is built on getContext() as its own window, apart from this
        // DialogFragment. That is why each callback closes it separately before or without closing
        // the form.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        // The game references are taken once, before any async call. Whether each game is created
        // or updated is decided by the pairing's state when Submit was confirmed, even though
        // callbacks later change p.
        final Game p1Game = p.player1Game;
        final Game p2Game = p.player2Game;

        // Everything below runs only when the pairing has a player 1.
        if (p.player1 != null) {
            if (p1Game == null) {
                // The computed values passed in are player 1's result, margin, sports value and
                // score. The margin is the score difference plus pointsValue. For example, scores
                // 150 and 120 with pointsValue 200 give player 1 a margin of 230 and player 2 a
                // margin of 170. With no current event they are 30 and -30.
                Game.createNewGameWithPairing(p, 0, winnerPlayer1Value, (player1PointsValue - player2PointsValue) + pointsValue, player1SportsValue, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1PointsValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player1, null, new BCPGameCallback<Game>() {
                    @Override
                    public void done(Game p1GameObject, Exception e) {
                        // Kept now, so a submit after a failure below updates this game.
                        p.player1Game = p1GameObject;
                        // Player 2's game is handled only inside this callback, so its save never
                        // overlaps player 1's.
                        if (e == null) {
                            // p2Game is the earlier snapshot, so this chooses create or update by
                            // the pairing's state before this submit.
                            if (p2Game == null) {
                                Game.createNewGameWithPairing(p, 0, winnerPlayer2Value, (player2PointsValue - player1PointsValue) + pointsValue, player2SportsValue, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2PointsValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(Game p2GameObject, Exception e) {
                                        if (e == null) {
                                            // The pairing is marked done only on this path, where
                                            // both game saves succeeded.
                                            XWingResultsFragment.this.p.isDone = true;
                                            XWingResultsFragment.this.p.player1Game = p1GameObject;
                                            XWingResultsFragment.this.p.player2Game = p2GameObject;
                                            // Saving the pairing last means it never points at a
                                            // game that failed to be created.
                                            XWingResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    // Nothing to show once this dialog is gone (e.g. a recreated activity).
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        // The progress dialog is closed first, then this
                                                        // results dialog. On success the form goes away and
                                                        // the user is back on the host screen.
                                                        progress.dismiss();
                                                        dismiss();
                                                    } else {
                                                        // After a failed pairing save, both games already
                                                        // exist and are stored on p. Pressing Submit again
                                                        // takes the update branches and saves the pairing
                                                        // again.
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            // If the fragment is no longer added, getActivity()
                                            // may be null, so the toast is skipped.
                                            if (!isAdded()) return;
                                            // Player 1's game is already saved and stored on p, so
                                            // a retry updates it and creates player 2's game
                                            // again.
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            } else {
                                // An existing game is changed only in these four fields. Any other
                                // data already on it is kept as it was.
                                p2Game.gameResult = winnerPlayer2Value;
                                p2Game.marginOfVictory = (player2PointsValue - player1PointsValue) + pointsValue;
                                p2Game.WHArmyPoints = player2PointsValue;
                                p2Game.sportsThumbResult = player2SportsValue;
                                p2Game.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        // No isAdded check is needed before saveAsync, because
                                        // only the pairing's callback below touches the UI.
                                        if (e == null) {
                                            p.isDone = true;
                                            // This repeats the assignment made when player 1's
                                            // game came back, keeping the pairing's two references
                                            // set together before it is saved.
                                            p.player1Game = p1GameObject;
                                            p.player2Game = p2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    // If the fragment is detached by then, the pairing
                                                    // is still saved but no toast is shown.
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                        dismiss();
                                                    } else {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            // The pairing itself is not saved when player 2's
                                            // update fails, but p already points at player 1's new
                                            // game.
                                            if (!isAdded()) return;
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        } else {
                            // A failed player 1 save does not stop the rest. Player 2's game and
                            // the pairing are still saved, but the pairing is not marked done.
                            // The first error is shown and the results dialog stays open.
                            String initialError = e.getMessage();
                            // The failure path keeps the create-or-update split for player 2 on
                            // the same pre-submit snapshot as the success path.
                            if (p2Game == null) {
                                Game.createNewGameWithPairing(p, 0, winnerPlayer2Value, (player2PointsValue - player1PointsValue) + pointsValue, player2SportsValue, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2PointsValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(Game p2GameObject, Exception e) {
                                        if (e == null) {
                                            // isDone is set to false explicitly, so a pairing that
                                            // was done before is saved back as not done.
                                            XWingResultsFragment.this.p.isDone = false;
                                            XWingResultsFragment.this.p.player1Game = p1GameObject;
                                            XWingResultsFragment.this.p.player2Game = p2GameObject;
                                            XWingResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        // The pairing save worked, but player 1's error is
                                                        // what the user sees, since their game was not
                                                        // stored.
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    } else {
                                                        // When the pairing save also fails, its own error
                                                        // replaces player 1's, so only one message is shown.
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Player 2's create failed after player 1's had
                                            // already failed, so neither game nor the pairing was
                                            // saved in this pass.
                                            if (!isAdded()) return;
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            } else {
                                // The same four-field update as on the success path. Only the
                                // later isDone value and the message differ.
                                p2Game.gameResult = winnerPlayer2Value;
                                p2Game.marginOfVictory = (player2PointsValue - player1PointsValue) + pointsValue;
                                p2Game.WHArmyPoints = player2PointsValue;
                                p2Game.sportsThumbResult = player2SportsValue;
                                p2Game.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        if (e == null) {
                                            // As in the create case, a failed player 1 save always
                                            // leaves the pairing not done, whatever it was before.
                                            p.isDone = false;
                                            p.player1Game = p1GameObject;
                                            p.player2Game = p2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        // initialError holds player 1's message, since this
                                                        // callback's own e refers to the pairing save.
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    } else {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            // The pairing keeps its previous game references on
                                            // this path, because it is not saved.
                                            if (!isAdded()) return;
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });

            } else {
                // The existing game object is changed in memory before its save. These values stay
                // on p.player1Game even if the save fails.
                p1Game.gameResult = winnerPlayer1Value;
                p1Game.marginOfVictory = (player1PointsValue - player2PointsValue) + pointsValue;
                p1Game.WHArmyPoints = player1PointsValue;
                p1Game.sportsThumbResult = player1SportsValue;
                // Saving the existing game first keeps the same order as the create branch: player
                // 1, then player 2, then the pairing.
                p1Game.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (e == null) {
                            if (p2Game == null) {
                                // The callback parameter below is also named p2Game and hides the
                                // null snapshot, so inside it p2Game means the newly created game.
                                Game.createNewGameWithPairing(p, 0, winnerPlayer2Value, (player2PointsValue - player1PointsValue) + pointsValue, player2SportsValue, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2PointsValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(Game p2Game, Exception e) {
                                        if (e == null) {
                                            XWingResultsFragment.this.p.isDone = true;
                                            // p1Game is the updated existing game captured at the
                                            // start. It is stored again so both references are set
                                            // together before the pairing is saved.
                                            XWingResultsFragment.this.p.player1Game = p1Game;
                                            XWingResultsFragment.this.p.player2Game = p2Game;
                                            XWingResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                        // dismiss() closes only this results dialog. The
                                                        // progress dialog was closed on the line before.
                                                        dismiss();
                                                    } else {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            if (!isAdded()) return;
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            } else {
                                // Both games already existed, so this path creates nothing new. It
                                // writes the same four fields into each and then saves the
                                // pairing.
                                p2Game.gameResult = winnerPlayer2Value;
                                p2Game.marginOfVictory = (player2PointsValue - player1PointsValue) + pointsValue;
                                p2Game.WHArmyPoints = player2PointsValue;
                                p2Game.sportsThumbResult = player2SportsValue;
                                p2Game.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        if (e == null) {
                                            // Marked done only after both updates succeeded, so
                                            // the pairing's flag matches both stored games.
                                            p.isDone = true;
                                            p.player1Game = p1Game;
                                            p.player2Game = p2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                        dismiss();
                                                    } else {
                                                        // A retry from the same form takes this same update
                                                        // path again, since the game references on p do not
                                                        // change.
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            if (!isAdded()) return;
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        } else {
                            // This is the same as a failed create of player 1's game: the rest is
                            // still saved, not done, and the locally changed p1Game is attached to
                            // the pairing even though its own save failed.
                            String initialError = e.getMessage();
                            // The split here mirrors the failed-create branch above. Player 2 is
                            // still handled and the pairing is saved as not done.
                            if (p2Game == null) {
                                Game.createNewGameWithPairing(p, 0, winnerPlayer2Value, (player2PointsValue - player1PointsValue) + pointsValue, player2SportsValue, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2PointsValue, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(Game p2Game, Exception e) {
                                        if (e == null) {
                                            // Even with player 2's game created, the failed update
                                            // of player 1 keeps the pairing not done.
                                            XWingResultsFragment.this.p.isDone = false;
                                            XWingResultsFragment.this.p.player1Game = p1Game;
                                            XWingResultsFragment.this.p.player2Game = p2Game;
                                            XWingResultsFragment.this.p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        // Success of the pairing save still ends in player
                                                        // 1's error message, and the form stays open for
                                                        // another try.
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    } else {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            if (!isAdded()) return;
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            } else {
                                // Player 2's existing game gets the same four fields here as on
                                // every other path, computed from player 2's point of view.
                                p2Game.gameResult = winnerPlayer2Value;
                                p2Game.marginOfVictory = (player2PointsValue - player1PointsValue) + pointsValue;
                                p2Game.WHArmyPoints = player2PointsValue;
                                p2Game.sportsThumbResult = player2SportsValue;
                                p2Game.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        if (e == null) {
                                            // The pairing is saved not done, even though player
                                            // 2's update and the pairing save itself may succeed.
                                            p.isDone = false;
                                            p.player1Game = p1Game;
                                            p.player2Game = p2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (!isAdded()) return;
                                                    if (e == null) {
                                                        // The results dialog stays open after this message,
                                                        // so pressing Submit again runs the update of player
                                                        // 1's game once more.
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    } else {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Neither the pairing nor its game references are
                                            // saved on this path. Only the in-memory changes to
                                            // both games remain.
                                            if (!isAdded()) return;
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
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
     * Forwards a Uri to the host only while it is attached. Before onAttach or after onDetach the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An attach to any other Context fails at once, before any view is built.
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
        // Clearing the reference lets the host be released. The PIN dialogs use mListener as their
        // Context, so they cannot be built after this.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called only from onButtonPressed, with the Uri passed to it unchanged.
         */
        void onFragmentInteraction(Uri uri);
    }

}
