/*
 * Shows a dialog form where the two players of a pairing record the result of an L5R game, confirm
 * it with each player's event PIN and, if the event uses them, give sportsmanship ratings before
 * it is saved. The pairing and a flag for the submit button are read from sticky EventBus events
 * when the view is built. The two result spinners keep each other on complementary entries.
 * Submitting turns the spinner pair into result codes and points, then runs collectPlayer1Info,
 * collectPlayer2Info and saveResults in turn through dialog callbacks, so each step starts only
 * after the dialog before it is confirmed. saveResults updates or creates each player's Game one
 * after another and saves the pairing last, marking it done.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

/**
 * A dialog fragment for entering the results of an L5R game.
 * Activities that contain this fragment must implement the
 * {@link L5RGameResultsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link L5RGameResultsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class L5RGameResultsFragment extends DialogFragment {
    /**
     * Headings above each result spinner; onCreateView fills them with each player's full name.
     */
    TextView player1GRLabel;
    TextView player2GRLabel;

    /**
     * Result pickers for the two players; pre-selected from stored games, kept complementary by
     * their listeners, and looked up again from the dialog's view when submit is pressed.
     */
    Spinner player1Result;
    Spinner player2Result;

    /**
     * Hidden when the sticky Boolean event is false, so the form can be shown without a way to
     * submit.
     */
    Button submitButton;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the PIN and sportsmanship dialogs
     * cast it to EventList and use it as their context, so those dialogs need the fragment to be
     * attached to an EventList.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Pairing being scored, taken from the sticky event; it holds both players and their Game
     * records, either of which may be null until results are first saved, and saveResults writes
     * the new games and the done flag back into it.
     */
    private Pairing p;

    /**
     * Non-cancelable progress dialog shown for the whole save chain; every branch that ends the
     * chain, on success or failure, dismisses it.
     */
    private ProgressDialog progress;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay present and empty.
     */
    public L5RGameResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment L5RGameResultsFragment.
     */
    public static L5RGameResultsFragment newInstance() {
        // Takes no arguments because the pairing and submit flag reach the fragment as sticky
        // events rather than through an arguments bundle.
        L5RGameResultsFragment fragment = new L5RGameResultsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_l5r_game_results, container, false);

        // The pairing and the submit-visibility flag arrive as sticky events and must be posted
        // before this view is built. They stay on the bus, so a recreated view reads them again;
        // each opener posts new ones before showing a form.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);

        // Unboxed by the visibility check below: false hides the submit button, true shows it.
        Boolean showSubmit = EventBus.getDefault().getStickyEvent(Boolean.class);

        player1GRLabel = (TextView) v.findViewById(R.id.player1GRLabel);
        player2GRLabel = (TextView) v.findViewById(R.id.player2GRLabel);

        // Each label reads as the player's full name followed by "Game Result".
        player1GRLabel.setText(p.player1.getFullName() + " Game Result");
        player2GRLabel.setText(p.player2.getFullName() + " Game Result");

        player1Result = (Spinner) v.findViewById(R.id.player1GRspinner);
        player2Result = (Spinner) v.findViewById(R.id.player2GRSpinner);

        submitButton = (Button) v.findViewById(R.id.l5rResultsSubmitButton);

        if(!showSubmit){
            submitButton.setVisibility(View.GONE);
        }
        else{
            submitButton.setVisibility(View.VISIBLE);
        }
        // Restores a stored result onto the spinner by position: a win worth 10 points selects 0,
        // any other win 1, a loss worth 1 point 2, any other loss 3; for example a stored win with
        // 6 points selects position 1, and a result code that is neither win nor loss leaves the
        // spinner's default.
        if(p.player1Game != null) {
            if (p.player1Game.gameResult == Game.GAME_RESULT_WIN && p.player1Game.gamePoints == 10) {
                player1Result.setSelection(0);
            } else if (p.player1Game.gameResult == Game.GAME_RESULT_WIN) {
                player1Result.setSelection(1);
            } else if (p.player1Game.gameResult == Game.GAME_RESULT_LOSS && p.player1Game.gamePoints == 1) {
                player1Result.setSelection(2);
            } else if (p.player1Game.gameResult == Game.GAME_RESULT_LOSS) {
                player1Result.setSelection(3);
            }
        }
        // Same position mapping as for player 1, applied to player 2's stored game, so an existing
        // pairing reopens showing both saved results.
        if(p.player2Game != null) {
            if (p.player2Game.gameResult == Game.GAME_RESULT_WIN && p.player2Game.gamePoints == 10) {
                player2Result.setSelection(0);
            } else if (p.player2Game.gameResult == Game.GAME_RESULT_WIN) {
                player2Result.setSelection(1);
            } else if (p.player2Game.gameResult == Game.GAME_RESULT_LOSS && p.player2Game.gamePoints == 1) {
                player2Result.setSelection(2);
            } else if (p.player2Game.gameResult == Game.GAME_RESULT_LOSS) {
                player2Result.setSelection(3);
            }
        }
        // Keeps the two spinners consistent: choosing an entry for player 1 moves player 2 to its
        // opposite, whose own listener then selects the opposite of that, which is the entry
        // already chosen, so the pair settles on a matching result.
        player1Result.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // Matches on the displayed text, not the position, so these labels must equal the
                // spinner entries exactly; an entry matching none of the four cases changes
                // nothing.
                String player1String = player1Result.getSelectedItem().toString();

                switch(player1String){
                    // Positions used here follow the order Win, Modified Win, Loss, Modified Loss,
                    // the same order the stored-result mapping above relies on; a Win for player 1
                    // therefore sets player 2 to Loss.
                    case "Win":
                        player2Result.setSelection(2);
                        break;
                    // Modified Win for player 1 sets player 2 to position 3, the Modified Loss
                    // entry.
                    case "Modified Win":
                        player2Result.setSelection(3);
                        break;
                    // Loss for player 1 sets player 2 to position 0, the Win entry.
                    case "Loss":
                        player2Result.setSelection(0);
                        break;
                    case "Modified Loss":
                        player2Result.setSelection(1);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){

            }
        });
        // Mirror of player 1's listener, so whichever player picks first, the other spinner
        // follows with the opposite result.
        player2Result.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                String player2String = player2Result.getSelectedItem().toString();

                switch(player2String){
                    case "Win":
                        player1Result.setSelection(2);
                        break;
                    case "Modified Win":
                        player1Result.setSelection(3);
                        break;
                    case "Loss":
                        player1Result.setSelection(0);
                        break;
                    case "Modified Loss":
                        player1Result.setSelection(1);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){

            }
        });
        // Validates the chosen pair of results, turns it into result codes and game points, and
        // starts the PIN confirmation chain.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the button's grandparent as the container holding both spinners and looks
                // them up again there, so the values read are those of the form that holds this
                // button.
                View contView = (View) v.getParent().getParent();
                player1Result = (Spinner) contView.findViewById(R.id.player1GRspinner);
                player2Result = (Spinner) contView.findViewById(R.id.player2GRSpinner);

                // Defaults are overwritten by every accepted combination below; any other
                // combination returns before they are used.
                int p1gr = Game.GAME_RESULT_LOSS;
                int p1gp = 0;
                int p2gr = Game.GAME_RESULT_LOSS;
                int p2gp = 0;

                String p1sp = player1Result.getSelectedItem().toString();
                String p2sp = player2Result.getSelectedItem().toString();

                // Only four consistent pairs are accepted. A full Win against a Loss gives 10 and
                // 1 points, which saveResults turns into margins of 9 and -9.
                if (p1sp.equals("Win") && p2sp.equals("Loss")) {
                    p1gr = Game.GAME_RESULT_WIN;
                    p1gp = 10;
                    p2gr = Game.GAME_RESULT_LOSS;
                    p2gp = 1;
                } else if (p1sp.equals("Modified Win") && p2sp.equals("Modified Loss")) {
                    p1gr = Game.GAME_RESULT_WIN;
                    p1gp = 6;
                    p2gr = Game.GAME_RESULT_LOSS;
                    p2gp = 0;
                } else if (p1sp.equals("Loss") && p2sp.equals("Win")) {
                    p1gr = Game.GAME_RESULT_LOSS;
                    p1gp = 1;
                    p2gr = Game.GAME_RESULT_WIN;
                    p2gp = 10;
                } else if (p1sp.equals("Modified Loss") && p2sp.equals("Modified Win")) {
                    p1gr = Game.GAME_RESULT_LOSS;
                    p1gp = 0;
                    p2gr = Game.GAME_RESULT_WIN;
                    p2gp = 6;
                } else {
                    // Any other pair, such as Win against Modified Loss or two wins, is rejected
                    // with a toast and nothing is saved.
                    Toast.makeText(getActivity(), "The victory conditions you have entered are " +
                            "invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // First PIN dialog; the computed codes and points travel unchanged through each
                // dialog callback to saveResults.
                collectPlayer1Info(p1gr, p2gr, p1gp, p2gp);


            }
        });
        return v;
    }

    /**
     * Second step of the chain, run only after player 1's PIN matched: asks for player 2's PIN
     * and, when the event uses sportsmanship, player 2's rating of player 1, then calls
     * saveResults. p1SportsVal is the rating player 1 gave, or 0 when ratings are off.
     */
    public void collectPlayer2Info(final int p1gr, final int p2gr, final int p1gp, final int p2gp, final int p1SportsVal){
        // Built on the host activity; the cast needs the attached activity to be an EventList.
        AlertDialog.Builder p2Verify = new AlertDialog.Builder((EventList)mListener);

        p2Verify.setTitle(p.player2.getFullName() + " Event PIN:");

        final EditText p2Pwd = new EditText((EventList)mListener);
        // Masks the typed PIN while keeping it a text field.
        p2Pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        p2Verify.setView(p2Pwd);

        p2Verify.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p2Input = p2Pwd.getText().toString();
                // A wrong PIN shows a toast and saves nothing; because the positive button closes
                // the dialog, the players must press submit again to restart from player 1.
                if(!p.player2.passwordIsValid(p2Input)){
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else{
                    // When the event scores sportsmanship, player 2 rates player 1 before saving;
                    // otherwise both ratings go in as 0.
                    if(PairingsContent.currentEvent.usingSports) {
                        // The list order gives the indexes 0 to 2 that the switch below converts.
                        CharSequence options[] = new CharSequence[]{"Positive", "Average", "Negative"};

                        AlertDialog.Builder sportsAlert = new AlertDialog.Builder((EventList) mListener);
                        sportsAlert.setTitle("How was your opponent's sportsmanship?");
                        sportsAlert.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int sportsValue) {
                                // Reuses the clicked index as the rating: 0, 1 and 2 are replaced
                                // by the positive, average and negative Game constants. The result
                                // is passed as p1st and p1SportsVal as p2st, so each player's game
                                // stores the rating their opponent gave.
                                switch (sportsValue) {
                                    case 0: //positive
                                        sportsValue = Game.GAME_SPORTS_POSITIVE;
                                        break;
                                    case 1: //average
                                        sportsValue = Game.GAME_SPORTS_AVERAGE;
                                        break;
                                    case 2: //negative
                                        sportsValue = Game.GAME_SPORTS_NEGATIVE;
                                        break;
                                }

                                //input validated
                                saveResults(p1gr, p2gr, p1gp, p2gp, sportsValue, p1SportsVal);
                            }
                        });

                        sportsAlert.show();
                    }
                    else{
                        // Without sportsmanship scoring, saves with 0 for both ratings.
                        saveResults(p1gr, p2gr, p1gp, p2gp, 0, 0);
                    }
                }
            }
        });
        // Cancelling ends the chain with nothing saved; the results form stays open.
        p2Verify.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        p2Verify.show();
    }

    /**
     * First step of the chain: checks player 1's PIN and, when the event uses sportsmanship, takes
     * player 1's rating of player 2, then hands everything to collectPlayer2Info.
     */
    public void collectPlayer1Info(final int p1gr, final int p2gr, final int p1gp, final int p2gp){
        //dialog to enter player 1 pin
        AlertDialog.Builder p1Verify = new AlertDialog.Builder((EventList)mListener);

        p1Verify.setTitle(p.player1.getFullName() + " Event PIN:");

        final EditText p1Pwd = new EditText((EventList)mListener);
        // Masks the typed PIN while keeping it a text field.
        p1Pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        p1Verify.setView(p1Pwd);

        p1Verify.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p1Input = p1Pwd.getText().toString();
                // A wrong PIN shows a toast and stops here; player 2 is not asked until player 1's
                // PIN matches.
                if(!p.player1.passwordIsValid(p1Input)){
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else{
                    // Player 1 rates player 2 here; that value is later stored on player 2's game.
                    if(PairingsContent.currentEvent.usingSports) {
                        CharSequence options[] = new CharSequence[]{"Positive", "Average", "Negative"};

                        AlertDialog.Builder sportsAlert = new AlertDialog.Builder((EventList) mListener);
                        sportsAlert.setTitle("How was your opponent's sportsmanship?");
                        sportsAlert.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int sportsValue) {
                                // Converts list index 0, 1 or 2 to the positive, average or
                                // negative Game constant before passing it on.
                                switch (sportsValue) {
                                    case 0: //positive
                                        sportsValue = Game.GAME_SPORTS_POSITIVE;
                                        break;
                                    case 1: //average
                                        sportsValue = Game.GAME_SPORTS_AVERAGE;
                                        break;
                                    case 2: //negative
                                        sportsValue = Game.GAME_SPORTS_NEGATIVE;
                                        break;
                                }

                                //input validated
                                collectPlayer2Info(p1gr, p2gr, p1gp, p2gp, sportsValue);
                            }
                        });

                        sportsAlert.show();
                    }
                    else{
                        // Without sportsmanship scoring, passes 0 as player 1's rating.
                        collectPlayer2Info(p1gr, p2gr, p1gp, p2gp, 0);
                    }
                }
            }
        });
        // Cancelling here ends the chain before player 2 is asked; nothing is saved.
        p1Verify.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        p1Verify.show();
    }
    /**
     * Writes both players' games and then the pairing, strictly in that order, each step starting
     * inside the previous step's callback. Arguments are player 1 and 2 result codes, player 1 and
     * 2 points, then the rating stored on player 1's game and the one stored on player 2's game.
     */
    public void saveResults(final int p1gr, final int p2gr, final int p1gp, final int p2gp, final int p1st, final int p2st){
        // The dialog cannot be dismissed by the user; it stays until a callback below ends the
        // chain.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        // Captured before any async call; whether each is null decides if that player's game is
        // created or updated.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;
        // Inside the nested callbacks "this" is the anonymous callback, so the fragment is kept
        // here to dismiss it on success.
        final L5RGameResultsFragment currentFragment = this;
        // The save chain runs only when the pairing has a first player.
        if (p.player1 != null) {
            if(g1 == null){
                // Creates player 1's game from points, result code, margin, which is player 1's
                // points minus player 2's (10 - 1 = 9 for a full win), and rating, followed by
                // zero-valued arguments, the player, null and the callback.
                Game.createNewGameWithPairing(
                        p,
                        p1gp,
                        p1gr,
                        p1gp-p2gp,
                        p1st,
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
                            public void done(final Game createdGame1, Exception e) {

                                // Player 1's game was created; player 2's game is handled only
                                // after this succeeds, so the two saves never overlap.
                                if (e == null) {
                                    // No stored game for player 2 yet, so one is created with the
                                    // mirrored values.
                                    if(g2 == null){
                                        // Player 2's margin is the negation of player 1's; for a
                                        // full win by player 1 it is 1 - 10 = -9.
                                        Game.createNewGameWithPairing(
                                                p,
                                                p2gp,
                                                p2gr,
                                                p2gp-p1gp,
                                                p2st,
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
                                                    public void done(final Game createdGame2, Exception e) {
                                                        if (e == null) {
                                                            // Both games now exist: the pairing is marked done,
                                                            // linked to both new games, and saved last.
                                                            p.isDone = true;
                                                            p.player1Game = createdGame1;
                                                            p.player2Game = createdGame2;

                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String result, Exception e) {
                                                                    if (e == null) {
                                                                        // Full success: confirms to the user, clears the
                                                                        // progress dialog and closes the form.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                        currentFragment.dismiss();
                                                                    } else {
                                                                        // The games are saved but the pairing is not; the
                                                                        // form stays open with the error message.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            // Creating player 2's game failed; the pairing is
                                                            // left unsaved and the form stays open.
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                    else{
                                        // Player 2 already has a game, so its result, points,
                                        // margin and rating are overwritten in place rather than a
                                        // new game being created.
                                        g2.gameResult = p2gr;
                                        g2.gamePoints = p2gp;
                                        g2.marginOfVictory = p2gp - p1gp;
                                        g2.sportsThumbResult = p2st;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String result, Exception e) {
                                                if (e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = createdGame1;
                                                    // Keeps the existing game object as player 2's link
                                                    // and uses the newly created one for player 1.
                                                    p.player2Game = g2;

                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String result, Exception e) {
                                                            if (e == null) {
                                                                // Full success on this path too: toast, clear
                                                                // progress, close the form.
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
                                                    // Updating player 2's game failed; the pairing is
                                                    // not saved and the form stays open.
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    }

                                } else {
                                    // Creating player 1's game failed. Its message is kept and the
                                    // chain still saves player 2's game and the pairing, but ends
                                    // by reporting this first error and leaving the form open.
                                    final String err = e.getMessage();
                                    if(g2 == null){
                                        Game.createNewGameWithPairing(
                                                p,
                                                p2gp,
                                                p2gr,
                                                p2gp-p1gp,
                                                p2st,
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
                                                    public void done(final Game createdGame2, Exception e) {
                                                        if (e == null) {
                                                            // Even on this failure path the pairing is marked
                                                            // done and linked to whatever the failed callback
                                                            // returned for player 1.
                                                            p.isDone = true;
                                                            p.player1Game = createdGame1;
                                                            p.player2Game = createdGame2;

                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String result, Exception e) {
                                                                    if (e == null) {
                                                                        // Everything after the first step succeeded, yet the
                                                                        // earlier failure is the message shown, and the form
                                                                        // is not dismissed.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + err, Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    } else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                    else{
                                        // Existing player 2 game updated in place after player 1's
                                        // creation failed, continuing the same partial save.
                                        g2.gameResult = p2gr;
                                        g2.gamePoints = p2gp;
                                        g2.marginOfVictory = p2gp - p1gp;
                                        g2.sportsThumbResult = p2st;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String result, Exception e) {
                                                if (e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = createdGame1;
                                                    p.player2Game = g2;

                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String result, Exception e) {
                                                            if (e == null) {
                                                                // Reports the original failure from player 1's step,
                                                                // not this later success.
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + err, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });

                                                } else {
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
            } else {
                // Player 1 already has a game, so it is updated in place with the new result,
                // points, margin and rating instead of a new one being created.
                g1.gameResult = p1gr;
                g1.gamePoints = p1gp;
                g1.marginOfVictory = p1gp - p2gp;
                g1.sportsThumbResult = p1st;

                // Player 2's game is handled only after player 1's update completes, keeping the
                // saves one after another.
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String result, Exception e) {
                        if (e == null) {
                            // Same create-or-update choice for player 2 as on the creation path.
                            if(g2 == null){
                                Game.createNewGameWithPairing(
                                        p,
                                        p2gp,
                                        p2gr,
                                        p2gp-p1gp,
                                        p2st,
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
                                            public void done(final Game createdGame2, Exception e) {
                                                if (e == null) {
                                                    p.isDone = true;
                                                    // Links the existing player 1 game and the newly
                                                    // created player 2 game before saving the pairing
                                                    // last.
                                                    p.player1Game = g1;
                                                    p.player2Game = createdGame2;

                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String result, Exception e) {
                                                            if (e == null) {
                                                                // Full success: confirms, clears progress and closes
                                                                // the form.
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
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        }
                                );
                            }
                            else{
                                // Both players already had games: both are overwritten with the
                                // new results and saved one after the other.
                                g2.gameResult = p2gr;
                                g2.gamePoints = p2gp;
                                g2.marginOfVictory = p2gp - p1gp;
                                g2.sportsThumbResult = p2st;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String result, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String result, Exception e) {
                                                    if (e == null) {
                                                        // Full success with two updated games: confirms,
                                                        // clears progress and closes the form.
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
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        } else {
                            // Updating player 1's game failed; its message is kept while player
                            // 2's game and the pairing are still saved.
                            final String error = e.getMessage();
                            if(g2 == null){
                                Game.createNewGameWithPairing(
                                        p,
                                        p2gp,
                                        p2gr,
                                        p2gp-p1gp,
                                        p2st,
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
                                            public void done(final Game createdGame2, Exception e) {
                                                if (e == null) {
                                                    // Pairing still marked done and linked to both games
                                                    // even though player 1's update failed.
                                                    p.isDone = true;
                                                    p.player1Game = g1;
                                                    p.player2Game = createdGame2;

                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String result, Exception e) {
                                                            if (e == null) {
                                                                // Shows the earlier failure from player 1's update
                                                                // and leaves the form open.
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });

                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        }
                                );
                            }
                            else{
                                // Existing player 2 game updated after player 1's update failed,
                                // continuing the partial save.
                                g2.gameResult = p2gr;
                                g2.gamePoints = p2gp;
                                g2.marginOfVictory = p2gp - p1gp;
                                g2.sportsThumbResult = p2st;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String result, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String result, Exception e) {
                                                    if (e == null) {
                                                        // Reports the original error from player 1's step
                                                        // rather than this later success.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });

                                        } else {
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
     * Forwards the uri to the host; does nothing once detached, since mListener is null then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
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
        // Cleared so no callback reaches an activity the fragment has left; the dialog casts of
        // mListener depend on it being set.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the uri it received.
         */
        void onFragmentInteraction(Uri uri);
    }
}
