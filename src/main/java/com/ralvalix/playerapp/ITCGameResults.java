/*
 * Shows a form where the two players of a pairing tick which primary, secondary and tertiary
 * missions each of them achieved, scores the result and saves it. onCreateView reads the pairing
 * from a sticky EventBus event and ticks boxes from any games already saved. The submit button
 * copies the boxes into the public flag fields, and updateScores turns those flags into points.
 * After that, collectPlayer1Info, collectPlayer2Info and saveResults run in that order, each one
 * started from the callback of the dialog before it. The flags, the points and p are the state
 * these steps share, and the host activity must be an EventList because every dialog is built on
 * it.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

/**
 * Dialog fragment for entering and submitting the ITC mission results of a pairing.
 * Use the {@link ITCGameResults#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ITCGameResults extends DialogFragment
{
    /**
     * The pairing being scored. It is set on each onCreateView from the sticky event and read
     * later by the password dialogs and saveResults, which also write its games and done flag
     * back.
     */
    private Pairing p;
    /**
     * Whether each player achieved the primary (Eternal) and secondary (Maelstorm) mission. Only
     * the submit click handler writes these, and updateScores and saveResults read them. Both
     * players may hold the same mission.
     */
    public boolean player1HasEternal;
    public boolean player1HasMaelstorm;
    public boolean player2HasEternal;
    public boolean player2HasMaelstorm;
    /**
     * Totals computed by updateScores. saveResults compares them to choose win, loss or tie, and
     * subtracts them to get each player's margin of victory.
     */
    public int player1Points;
    public int player2Points;

    /**
     * Progress dialog that saveResults creates fresh on every call and the save callbacks dismiss.
     */
    private ProgressDialog progress;

    /**
     * Tertiary flags, one per player and tertiary. Each ticked flag adds one point in updateScores
     * and is stored as 2, or as 0 when unticked, by saveResults.
     */
    public boolean player1HasTertiary1;
    public boolean player2HasTertiary1;
    public boolean player1HasTertiary2;
    public boolean player2HasTertiary2;
    public boolean player1HasTertiary3;
    public boolean player2HasTertiary3;

    /**
     * The host activity, held between onAttach and onDetach. The password and sportsmanship
     * dialogs cast it to EventList to use as their Context.
     */
    private OnFragmentInteractionListener mListener;

    public ITCGameResults() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ITCGameResults.
     */
    public static ITCGameResults newInstance(String param1, String param2) {
        // Returns a bare fragment with no arguments bundle, so all input comes from the sticky
        // events read in onCreateView.
        ITCGameResults fragment = new ITCGameResults();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the dialog fragment machinery adds the view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_itc_game_results, container, false);
        // A Pairing must be posted as a sticky event before this view is created, because p is
        // used below without a null check. It is read, not removed, so a recreated view finds it
        // again.
        p = EventBus.getDefault().getStickyEvent(Pairing.class);

        // A Boolean must also be posted as a sticky event, since it is unboxed below. Every
        // opening posts its own, which replaces the last one.
        final Boolean showSubmitButton = EventBus.getDefault().getStickyEvent(Boolean.class);

        // These lookups set labels and restore ticks. The click handler finds the same boxes again
        // from the button's grandparent and does not reuse these locals.
        final CheckBox primaryPlayer1Box = (CheckBox)view.findViewById(R.id.primaryPlayer1);
        final CheckBox primaryPlayer2Box = (CheckBox)view.findViewById(R.id.primaryPlayer2);
        final CheckBox secondaryPlayer1Box = (CheckBox)view.findViewById(R.id.secondaryPlayer1);
        final CheckBox secondaryPlayer2Box = (CheckBox)view.findViewById(R.id.secondaryPlayer2);
        final CheckBox player1Tertiary1Box = (CheckBox)view.findViewById(R.id.player1Tertiary1);
        final CheckBox player1Tertiary2Box = (CheckBox)view.findViewById(R.id.player1Tertiary2);
        final CheckBox player1Tertiary3Box = (CheckBox)view.findViewById(R.id.player1Tertiary3);
        final CheckBox player2Tertiary1Box = (CheckBox)view.findViewById(R.id.player2Tertiary1);
        final CheckBox player2Tertiary2Box = (CheckBox)view.findViewById(R.id.player2Tertiary2);
        final CheckBox player2Tertiary3Box = (CheckBox)view.findViewById(R.id.player2Tertiary3);
        final TextView player1TertiariesLabel = (TextView)view.findViewById(R.id.player1TertiariesLabel);
        final TextView player2TertiariesLabel = (TextView)view.findViewById(R.id.player2TertiariesLabel);

        TextView player1Label = (TextView)view.findViewById(R.id.player1Label);
        TextView player2Label = (TextView)view.findViewById(R.id.player2Label);


        // Both players are dereferenced here, so the sticky pairing must have p.player1 and
        // p.player2 set before the view is built.
        player1Label.setText(p.player1.getFullName());
        player2Label.setText(p.player2.getFullName());

        // The round's mission comes from the static current event. Each tertiary's name labels the
        // matching box for both players, so box N names the same tertiary on both sides.
        ITCMission mission = PairingsContent.currentEvent.getITCMissionForRound(p.roundNumber);
        player1Tertiary1Box.setText(mission.tertiaryOne.missionName);
        player2Tertiary1Box.setText(mission.tertiaryOne.missionName);

        player1Tertiary2Box.setText(mission.tertiaryTwo.missionName);
        player2Tertiary2Box.setText(mission.tertiaryTwo.missionName);

        player1Tertiary3Box.setText(mission.tertiaryThree.missionName);
        player2Tertiary3Box.setText(mission.tertiaryThree.missionName);

        // Labels each tertiary group with the player's full name so the two identical sets of
        // boxes can be told apart.
        player1TertiariesLabel.setText(p.player1.getFullName() + " Tertiaries:");
        player2TertiariesLabel.setText(p.player2.getFullName() + " Tertiaries:");

        // The button is always wired below, but it can only be clicked when the sticky Boolean
        // makes it visible.
        Button button = (Button) view.findViewById(R.id.genericResultsSubmitButton);
        // Unboxes the sticky Boolean. False hides the button with GONE, so nothing can be
        // submitted from this opening; true shows it.
        if(!showSubmitButton) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        // Restores player 1's ticks from a saved game; with no game yet the boxes keep their
        // layout defaults. A stored 2 (only this player had the mission) and a stored 1 (both had
        // it) both tick the box. A mission saved as shared therefore comes back with both players'
        // boxes ticked, matching how saveResults encodes it.
        if(p.player1Game != null)
        {
            if(p.player1Game.ITCEternalMissionResult == 2)
            {
                primaryPlayer1Box.setChecked(true);
            } else if(p.player1Game.ITCEternalMissionResult == 1) {
                primaryPlayer1Box.setChecked(true);
            } else {
                // Any other stored value, such as 0, leaves the box unticked.
                primaryPlayer1Box.setChecked(false);
            }
            // The secondary uses the same 2/1/0 mapping as the primary above.
            if(p.player1Game.ITCMaelstromMissionResult == 2)
            {
                secondaryPlayer1Box.setChecked(true);
            } else if(p.player1Game.ITCMaelstromMissionResult == 1) {
                secondaryPlayer1Box.setChecked(true);
            } else {
                secondaryPlayer1Box.setChecked(false);
            }
            // saveResults stores tertiaries only as 2 or 0, but a stored 1 is also read as ticked.
            if(p.player1Game.ITCTertiary1Result == 2 || p.player1Game.ITCTertiary1Result == 1) {
                player1Tertiary1Box.setChecked(true);
            } else {
                player1Tertiary1Box.setChecked(false);
            }
            if(p.player1Game.ITCTertiary2Result == 2 || p.player1Game.ITCTertiary2Result == 1) {
                player1Tertiary2Box.setChecked(true);
            } else {
                player1Tertiary2Box.setChecked(false);
            }
            if(p.player1Game.ITCTertiary3Result == 2 || p.player1Game.ITCTertiary3Result == 1) {
                player1Tertiary3Box.setChecked(true);
            } else {
                player1Tertiary3Box.setChecked(false);
            }

        }
        // Player 2 is restored from player 2's own game, so one side can be restored while the
        // other keeps its defaults when only one game exists.
        if(p.player2Game != null)
        {
            if(p.player2Game.ITCEternalMissionResult == 2)
            {
                primaryPlayer2Box.setChecked(true);
            } else if(p.player2Game.ITCEternalMissionResult == 1) {
                primaryPlayer2Box.setChecked(true);
            } else {
                primaryPlayer2Box.setChecked(false);
            }
            if(p.player2Game.ITCMaelstromMissionResult == 2)
            {
                secondaryPlayer2Box.setChecked(true);
            } else if(p.player2Game.ITCMaelstromMissionResult == 1) {
                secondaryPlayer2Box.setChecked(true);
            } else {
                secondaryPlayer2Box.setChecked(false);
            }
            if(p.player2Game.ITCTertiary1Result == 2 || p.player2Game.ITCTertiary1Result == 1) {
                player2Tertiary1Box.setChecked(true);
            } else {
                player2Tertiary1Box.setChecked(false);
            }
            if(p.player2Game.ITCTertiary2Result == 2 || p.player2Game.ITCTertiary2Result == 1) {
                player2Tertiary2Box.setChecked(true);
            } else {
                player2Tertiary2Box.setChecked(false);
            }
            if(p.player2Game.ITCTertiary3Result == 2 || p.player2Game.ITCTertiary3Result == 1) {
                player2Tertiary3Box.setChecked(true);
            } else {
                player2Tertiary3Box.setChecked(false);
            }
        }

        // Starts the submission chain. No data is saved here; this handler only validates the
        // ticks, copies them and opens the first password dialog.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The ten checkboxes are found from the button's grandparent, so in the layout the
                // button must sit exactly two levels below a view that contains all ten boxes. If
                // that nesting changes, these lookups return null.
                View parent = (View)view.getParent().getParent();
                CheckBox primaryPlayer1Box = (CheckBox)parent.findViewById(R.id.primaryPlayer1);
                CheckBox primaryPlayer2Box = (CheckBox)parent.findViewById(R.id.primaryPlayer2);
                CheckBox secondaryPlayer1Box = (CheckBox)parent.findViewById(R.id.secondaryPlayer1);
                CheckBox secondaryPlayer2Box = (CheckBox)parent.findViewById(R.id.secondaryPlayer2);
                CheckBox player1Tertiary1Box = (CheckBox)parent.findViewById(R.id.player1Tertiary1);
                CheckBox player1Tertiary2Box = (CheckBox)parent.findViewById(R.id.player1Tertiary2);
                CheckBox player1Tertiary3Box = (CheckBox)parent.findViewById(R.id.player1Tertiary3);
                CheckBox player2Tertiary1Box = (CheckBox)parent.findViewById(R.id.player2Tertiary1);
                CheckBox player2Tertiary2Box = (CheckBox)parent.findViewById(R.id.player2Tertiary2);
                CheckBox player2Tertiary3Box = (CheckBox)parent.findViewById(R.id.player2Tertiary3);
                // Rejects when nobody holds the primary or nobody holds the secondary; one or both
                // players must be ticked for each, while tertiaries are optional. For example,
                // primary ticked for player 1 only and no secondary ticked shows the toast and
                // leaves every field unchanged.
                if((!primaryPlayer1Box.isChecked() && !primaryPlayer2Box.isChecked()) || (!secondaryPlayer1Box.isChecked() && !secondaryPlayer2Box.isChecked()))
                {
                    // Uses the application context, so the toast does not depend on this dialog's
                    // window.
                    Toast.makeText(getActivity().getApplicationContext(), "You must select both a primary and secondary mission result.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Every box is copied into the fields before scoring, because updateScores and
                    // saveResults read only these fields and never the views.
                    player1HasEternal = primaryPlayer1Box.isChecked();
                    player2HasEternal = primaryPlayer2Box.isChecked();
                    player1HasMaelstorm = secondaryPlayer1Box.isChecked();
                    player2HasMaelstorm = secondaryPlayer2Box.isChecked();
                    player1HasTertiary1 = player1Tertiary1Box.isChecked();
                    player1HasTertiary2 = player1Tertiary2Box.isChecked();
                    player1HasTertiary3 = player1Tertiary3Box.isChecked();
                    player2HasTertiary1 = player2Tertiary1Box.isChecked();
                    player2HasTertiary2 = player2Tertiary2Box.isChecked();
                    player2HasTertiary3 = player2Tertiary3Box.isChecked();

                    // Points must be computed before the password steps, since saveResults later
                    // reads player1Points and player2Points without recomputing them.
                    // collectPlayer1Info only shows a dialog and returns, and the flow continues
                    // from its callbacks.
                    updateScores();
                    collectPlayer1Info();
                }
            }
        });

        return view;
    }

    /**
     * Second step of the chain. It asks for player 2's password, optionally takes player 2's
     * rating of the opponent, then calls saveResults. player2Sports is the rating chosen in player
     * 1's step and is passed through unchanged.
     */
    public void collectPlayer2Info(final int player2Sports)
    {
        // The host activity must be an EventList, or this cast throws ClassCastException.
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        builder.setTitle(p.player2.getFullName() + " Password:");

        final EditText p2Pwd = new EditText((EventList)mListener);
        // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // A masked text field is the dialog's only content, and its text is read when Submit is
        // pressed.
        builder.setView(p2Pwd);

        // The AlertDialog closes after this handler runs, whatever the password check decides.
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = p2Pwd.getText().toString();
                // A wrong password shows a toast and ends the chain, because the dialog has
                // already closed. Nothing has been saved at this point, so the user presses submit
                // again to restart from player 1.
                if(!p.player2.passwordIsValid(password))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Your password is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // With sportsmanship on, a list dialog collects player 2's rating. With it
                    // off, both ratings sent to saveResults are 0, the same value player 1's step
                    // passes when sportsmanship is off.
                    if(PairingsContent.currentEvent.usingSports)
                    {
                        // Item order matters: in the handler below, index 0 maps to positive,
                        // index 1 to average and any other index to negative.
                        final CharSequence[] sportsResults = new CharSequence[]{"Positive", "Average", "Negative"};

                        final AlertDialog.Builder sportsBuilder = new AlertDialog.Builder((EventList)mListener);
                        sportsBuilder.setTitle("How was your opponent's sportsmanship?");

                        sportsBuilder.setItems(sportsResults, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item)
                            {
                                // Positive = 2, Average = 1, Negative = 0
                                int sportsThumbResult = Game.GAME_SPORTS_NEGATIVE;
                                // Starting from the negative constant means index 2 needs no
                                // branch of its own.
                                if(item == 0)
                                {
                                    sportsThumbResult = Game.GAME_SPORTS_POSITIVE;
                                }
                                else if(item == 1)
                                {
                                    sportsThumbResult = Game.GAME_SPORTS_AVERAGE;
                                }
                                // The arguments swap here. The rating player 2 just chose is
                                // passed first and ends up on player 1's game, while player 1's
                                // earlier rating ends up on player 2's game, so each game holds
                                // the rating its own player received.
                                saveResults(sportsThumbResult, player2Sports);
                            }
                        });
                        // Choosing an item closes the list and runs the handler above; dismissing
                        // the list without choosing ends the chain with nothing saved.
                        sportsBuilder.show();
                    }
                    else
                    {
                        saveResults(0, 0);
                    }
                }
            }
        });
        // Cancel only closes the dialog; the flag and point fields keep their values and nothing
        // is saved.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show returns at once; the rest of the work happens only in the button callbacks.
        builder.show();


    }
    /**
     * First step after a valid submit. It asks for player 1's password and, if the event uses
     * sportsmanship, player 1's rating of the opponent, then hands that rating to
     * collectPlayer2Info.
     */
    public void collectPlayer1Info()
    {
        // Built on the host activity cast to EventList, the same requirement as in
        // collectPlayer2Info.
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        builder.setTitle(p.player1.getFullName() + " Password:");

        final EditText p1Pwd = new EditText((EventList)mListener);
        // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = p1Pwd.getText().toString();
                // A wrong password only shows a toast; player 2's dialog is never opened, so
                // nothing downstream runs.
                if(!p.player1.passwordIsValid(password))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Your password is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The event-wide sportsmanship setting is read again at each step, so both
                    // steps ask for a rating or neither does.
                    if(PairingsContent.currentEvent.usingSports)
                    {
                        final CharSequence[] sportsResults = new CharSequence[]{"Positive", "Average", "Negative"};

                        final AlertDialog.Builder sportsBuilder = new AlertDialog.Builder((EventList)mListener);
                        sportsBuilder.setTitle("How was your opponent's sportsmanship?");

                        sportsBuilder.setItems(sportsResults, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item)
                            {
                                // Positive = 2, Average = 1, Negative = 0
                                int sportsThumbResult = Game.GAME_SPORTS_NEGATIVE;
                                // Same mapping as player 2's step: index 0 is positive, index 1 is
                                // average, and anything else keeps the negative default.
                                if(item == 0)
                                {
                                    sportsThumbResult = Game.GAME_SPORTS_POSITIVE;
                                }
                                else if(item == 1)
                                {
                                    sportsThumbResult = Game.GAME_SPORTS_AVERAGE;
                                }
                                // This rating is about player 2; it passes through
                                // collectPlayer2Info and is stored on player 2's game.
                                collectPlayer2Info(sportsThumbResult);
                            }
                        });
                        sportsBuilder.show();
                    }
                    else
                    {
                        // With sportsmanship off, 0 is passed on as the rating.
                        collectPlayer2Info(0);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling here stops the chain before player 2 is asked for anything.
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Final step. It turns the points and flags into per-player result codes, then saves in a
     * fixed order: player 1's game, then player 2's game inside that callback, then the pairing
     * inside the next one. Each game is created when the pairing has none yet and updated in place
     * otherwise. sportsThumbResult goes on player 1's game and p2Sports on player 2's.
     */
    public void saveResults(int sportsThumbResult, int p2Sports)
    {
        // A new, non-cancelable progress dialog is shown on every call and is dismissed by
        // whichever callback ends the chain with a message.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        int player1Result;
        int player2Result;

        // Only the totals decide the result. For example, 14 to 5 gives player 1 a win and player
        // 2 a loss, and 9 to 9 gives both a tie.
        if(player1Points > player2Points)
        {
            player1Result = Game.GAME_RESULT_WIN;
            player2Result = Game.GAME_RESULT_LOSS;
        }
        else if(player2Points > player1Points)
        {
            player1Result = Game.GAME_RESULT_LOSS;
            player2Result = Game.GAME_RESULT_WIN;
        }
        else
        {
            player1Result = Game.GAME_RESULT_TIE;
            player2Result = Game.GAME_RESULT_TIE;
        }

        // Mission encoding: 2 for the only player who had the mission, 0 for the other, and 1 for
        // each when both or neither had it. The click handler rejects the case where neither is
        // ticked, so from the form only both-ticked reaches the 1/1 branch.
        int player1EternalMissionResult;
        int player2EternalMissionResult;
        if(player1HasEternal && !player2HasEternal)
        {
            player1EternalMissionResult = 2;
            player2EternalMissionResult = 0;
        }
        else if(!player1HasEternal && player2HasEternal)
        {
            player1EternalMissionResult = 0;
            player2EternalMissionResult = 2;
        }
        else
        {
            player1EternalMissionResult = 1;
            player2EternalMissionResult = 1;
        }
        // The secondary uses the same encoding; for example, only player 2 ticked gives player 1 a
        // 0 and player 2 a 2.
        int player1MaelstormMissionResult;
        int player2MaelstormMissionResult;
        if(player1HasMaelstorm && !player2HasMaelstorm)
        {
            player1MaelstormMissionResult = 2;
            player2MaelstormMissionResult = 0;
        }
        else if(!player1HasMaelstorm && player2HasMaelstorm)
        {
            player1MaelstormMissionResult = 0;
            player2MaelstormMissionResult = 2;
        }
        else
        {
            player1MaelstormMissionResult = 1;
            player2MaelstormMissionResult = 1;
        }

        // Tertiaries are stored per player with no shared value: 2 when ticked, 0 otherwise.
        int player1Tertiary1Result = player1HasTertiary1 ? 2 : 0;
        int player1Tertiary2Result = player1HasTertiary2 ? 2 : 0;
        int player1Tertiary3Result = player1HasTertiary3 ? 2 : 0;

        int player2Tertiary1Result = player2HasTertiary1 ? 2 : 0;
        int player2Tertiary2Result = player2HasTertiary2 ? 2 : 0;
        int player2Tertiary3Result = player2HasTertiary3 ? 2 : 0;

        // The games already on the pairing, if any. Null means that player's game does not exist
        // yet and must be created rather than updated; the choice is fixed by these values at the
        // start of the call.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;

        // All saving below happens only when the pairing has a player 1.
        if(p.player1 != null)
        {
            if(g1 == null)
            {
                // Creates player 1's game from the computed values, with player 1's margin (own
                // points minus the opponent's) and sportsThumbResult. Player 2's save starts only
                // inside this callback, so the two game saves never run at the same time.
                Game.createNewGameWithPairing(p, player1Points, player1Result, player1Points - player2Points, sportsThumbResult, player1EternalMissionResult, player1MaelstormMissionResult, player1Tertiary1Result, player1Tertiary2Result, player1Tertiary3Result, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player1, null, new BCPGameCallback<Game>()
                {
                    @Override
                    public void done(final Game finalg1, Exception e)
                    {
                        // Kept now, so a submit after a failure below updates this game.
                        p.player1Game = finalg1;
                        // Player 2's result code is copied into a final local for use inside the
                        // nested callbacks.
                        final int finalp2Result = player2Result;

                        // Success path: player 2's game is saved next, and the pairing is flagged
                        // done only after both games succeed.
                        if (e == null)
                        {
                            // Create or update for player 2, chosen by whether the pairing had a
                            // game for them when saveResults began.
                            if(g2 == null)
                            {
                               // Player 2's margin is player 2's points minus player 1's, the
                               // negative of player 1's margin; for example, 5 to 14 gives -9.
                               Game.createNewGameWithPairing(p, player2Points, finalp2Result, player2Points - player1Points, p2Sports, player2EternalMissionResult, player2MaelstormMissionResult, player2Tertiary1Result, player2Tertiary2Result, player2Tertiary3Result, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>()
                               {
                                    @Override
                                    public void done(final Game player2Game, Exception e)
                                    {


                                        // Both games exist now, so the pairing is flagged done,
                                        // given both games and saved. Only the result of that save
                                        // decides whether this dialog closes.
                                        if (e == null)
                                        {
                                            p.isDone = true;

                                            p.player1Game = finalg1;
                                            p.player2Game = player2Game;

                                            p.saveAsync(new BCPStringCallback<String>()
                                            {
                                                @Override
                                                public void done(String response, Exception saveError)
                                                {
                                                    // Nothing to show once this dialog is gone (e.g. a recreated activity).
                                                    if (!isAdded()) return;
                                                    // Success closes both the progress dialog and this
                                                    // fragment. On failure only the progress dialog
                                                    // closes, and the form stays open for another
                                                    // submit, which will update the games now stored on
                                                    // p.
                                                    if(saveError == null)
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        dismiss();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Player 2's game failed to save, so the pairing
                                            // itself is not saved and the form stays open.
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // g2 is the object held by the pairing, so these writes change
                                // p.player2Game at once, before the save below reports success or
                                // failure.
                                g2.gamePoints = player2Points;
                                g2.gameResult = finalp2Result;
                                g2.marginOfVictory = player2Points - player1Points;
                                g2.ITCTertiary1Result = player2Tertiary1Result;
                                g2.ITCTertiary2Result = player2Tertiary2Result;
                                g2.ITCTertiary3Result = player2Tertiary3Result;
                                g2.ITCEternalMissionResult = player2EternalMissionResult;
                                g2.ITCMaelstromMissionResult = player2MaelstormMissionResult;
                                g2.sportsThumbResult = p2Sports;

                                // The pairing is saved only after this game save returns.
                                g2.saveAsync(new BCPStringCallback<String>()
                                {
                                    @Override
                                    public void done(String response, Exception e)
                                    {
                                        // The same object as g2 and p.player2Game.
                                        final Game finalg2 = g2;

                                        if (e == null)
                                        {
                                            // Both games saved, so the pairing is flagged done
                                            // before it is saved.
                                            p.isDone = true;

                                            p.player1Game = finalg1;
                                            p.player2Game = finalg2;

                                            p.saveAsync(new BCPStringCallback<String>()
                                            {
                                                @Override
                                                public void done(String response, Exception saveError)
                                                {
                                                    // After a save, this callback can arrive when the
                                                    // fragment is no longer attached; getActivity would
                                                    // then be null, so it returns before touching the
                                                    // UI.
                                                    if (!isAdded()) return;
                                                    if(saveError == null)
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        dismiss();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Updating player 2's game failed, so the pairing is
                                            // not saved and that error is shown.
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                        else
                        {
                            // Player 1's game failed to save; still save player 2's game, then report the first error
                            final String initialError = e.getMessage();
                            // Player 2's game is still created or updated, then the pairing is
                            // saved as not done, so the two games and the pairing stay consistent
                            // with what reached the server.
                            if(g2 == null)
                            {
                                // Player 2's values are the same as on the success path; only the
                                // later done flag and message differ.
                                Game.createNewGameWithPairing(p, player2Points, finalp2Result, player2Points - player1Points, p2Sports, player2EternalMissionResult, player2MaelstormMissionResult, player2Tertiary1Result, player2Tertiary2Result, player2Tertiary3Result, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>()
                                {
                                    @Override
                                    public void done(final Game player2Game, Exception e)
                                    {


                                        if (e == null)
                                        {
                                            // Player 1's game failed, so the pairing is saved as
                                            // not done. p.player1Game is set to the game the
                                            // failed callback passed back.
                                            p.isDone = false;

                                            p.player1Game = finalg1;
                                            p.player2Game = player2Game;

                                            // Saving the pairing records player 2's new game on it
                                            // even though player 1's failed.
                                            p.saveAsync(new BCPStringCallback<String>()
                                            {
                                                @Override
                                                public void done(String response, Exception saveError)
                                                {
                                                    if (!isAdded()) return;
                                                    if(saveError == null)
                                                    {
                                                        // Even when the pairing saves, the message shows
                                                        // player 1's original error and the form stays open
                                                        // so the user can resubmit.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Player 2 failed as well; that second error replaces
                                            // player 1's in the toast.
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // The same in-place update of player 2's game as on the success
                                // path; g2 is p.player2Game.
                                g2.gamePoints = player2Points;
                                g2.gameResult = finalp2Result;
                                g2.marginOfVictory = player2Points - player1Points;
                                g2.ITCTertiary1Result = player2Tertiary1Result;
                                g2.ITCTertiary2Result = player2Tertiary2Result;
                                g2.ITCTertiary3Result = player2Tertiary3Result;
                                g2.ITCEternalMissionResult = player2EternalMissionResult;
                                g2.ITCMaelstromMissionResult = player2MaelstormMissionResult;
                                g2.sportsThumbResult = p2Sports;

                                // Only after player 2's game is saved is the not-done pairing
                                // saved.
                                g2.saveAsync(new BCPStringCallback<String>()
                                {
                                    @Override
                                    public void done(String response, Exception e)
                                    {
                                        final Game finalg2 = g2;

                                        if (e == null)
                                        {
                                            // Flagged not done because player 1's game failed,
                                            // even though player 2's saved.
                                            p.isDone = false;

                                            p.player1Game = finalg1;
                                            p.player2Game = finalg2;

                                            p.saveAsync(new BCPStringCallback<String>()
                                            {
                                                @Override
                                                public void done(String response, Exception saveError)
                                                {
                                                    if (!isAdded()) return;
                                                    if(saveError == null)
                                                    {
                                                        // The pairing saved, but player 1's earlier error is
                                                        // reported and the dialog is not dismissed.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Both player 1's game and player 2's update failed;
                                            // the pairing is left unsaved.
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
        	else
        	{
        		// Update path for player 1's game. g1 is p.player1Game itself, so these writes
        		// change the pairing's copy immediately, before the save returns.
        		g1.gamePoints = player1Points;
        		g1.gameResult = player1Result;
        		g1.marginOfVictory = player1Points - player2Points;
                g1.ITCTertiary1Result = player1Tertiary1Result;
                g1.ITCTertiary2Result = player1Tertiary2Result;
                g1.ITCTertiary3Result = player1Tertiary3Result;
                g1.ITCEternalMissionResult = player1EternalMissionResult;
                g1.ITCMaelstromMissionResult = player1MaelstormMissionResult;
        		// This is the rating chosen in player 2's password step.
        		g1.sportsThumbResult = sportsThumbResult;

                // Copied into a final local so the nested callbacks below can use it.
                final int finalp2Result = player2Result;

        		// Player 2's game is handled only after this save returns, the same ordering as
        		// the create path above.
        		g1.saveAsync(new BCPStringCallback<String>()
        	    {
        	        @Override
        	        public void done(String response, Exception e)
        	        {
        		 	     // The same object as g1 and p.player1Game, which the pairing is given
        		 	     // again below.
        		 	     final Game finalg1 = g1;
        		 	     
        		 	     // Same outcomes as the create path: both games saved gives a done
        		 	     // pairing; player 1 failing gives a not-done pairing and player 1's
        		 	     // error; a player 2 failure stops before the pairing is saved.
        		 	     if (e == null)
        			     {
                            // Player 2's game is created when the pairing had none at the start of
                            // saveResults, and updated otherwise.
                            if(g2 == null)
                            {
                                // Creates player 2's game with player 2's points, result, negative
                                // margin and p2Sports.
                                Game.createNewGameWithPairing(p, player2Points, finalp2Result, player2Points - player1Points, p2Sports, player2EternalMissionResult, player2MaelstormMissionResult, player2Tertiary1Result, player2Tertiary2Result, player2Tertiary3Result, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>()
                                {
                                    @Override
                                    public void done(final Game player2Game, Exception e)
                                    {


                                        if (e == null)
                                        {
                                            // Both games succeeded, so the pairing is flagged done
                                            // and linked to both games before it is saved.
                                            p.isDone = true;

                                            p.player1Game = finalg1;
                                            p.player2Game = player2Game;

                                            p.saveAsync(new BCPStringCallback<String>()
                                            {
                                                @Override
                                                public void done(String response, Exception saveError)
                                                {
                                                    if (!isAdded()) return;
                                                    if(saveError == null)
                                                    {
                                                        // Full success shows a toast and closes both the
                                                        // progress dialog and this fragment.
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        dismiss();
                                                    }
                                                    else
                                                    {
                                                        // The games saved but the pairing did not; the form
                                                        // stays open, and a resubmit takes the update paths
                                                        // for both games.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Creating player 2's game failed, so the pairing is
                                            // not saved.
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // In-place update of player 2's existing game; g2 is
                                // p.player2Game, so the pairing sees the new values right away.
                                g2.gamePoints = player2Points;
                                g2.gameResult = finalp2Result;
                                g2.marginOfVictory = player2Points - player1Points;
                                g2.ITCTertiary1Result = player2Tertiary1Result;
                                g2.ITCTertiary2Result = player2Tertiary2Result;
                                g2.ITCTertiary3Result = player2Tertiary3Result;
                                g2.ITCEternalMissionResult = player2EternalMissionResult;
                                g2.ITCMaelstromMissionResult = player2MaelstormMissionResult;
                                g2.sportsThumbResult = p2Sports;

                                g2.saveAsync(new BCPStringCallback<String>()
                                {
                                    @Override
                                    public void done(String response, Exception e)
                                    {
                                        final Game finalg2 = g2;

                                        // The pairing is saved only when player 2's update
                                        // succeeded.
                                        if (e == null)
                                        {
                                            p.isDone = true;

                                            p.player1Game = finalg1;
                                            p.player2Game = finalg2;

                                            p.saveAsync(new BCPStringCallback<String>()
                                            {
                                                @Override
                                                public void done(String response, Exception saveError)
                                                {
                                                    if (!isAdded()) return;
                                                    if(saveError == null)
                                                    {
                                                        // Same success handling as the other done paths:
                                                        // toast, close progress, close dialog.
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        dismiss();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Player 2's update failed after player 1's succeeded;
                                            // the pairing keeps its previous saved state on the
                                            // server.
                                            if (!isAdded()) return;
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
			     }
			     else
			     {
                     // Player 1's game failed to save; still save player 2's game, then report the first error
                     final String initialError = e.getMessage();

                     // Player 1's update failed, but player 2's game is still created or updated
                     // before the pairing is saved as not done.
                     if(g2 == null)
                     {
                         // Created with the same player 2 values as on the success path.
                         Game.createNewGameWithPairing(p, player2Points, finalp2Result, player2Points - player1Points, p2Sports, player2EternalMissionResult, player2MaelstormMissionResult, player2Tertiary1Result, player2Tertiary2Result, player2Tertiary3Result, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>()
                         {
                             @Override
                             public void done(final Game player2Game, Exception e)
                             {


                                 if (e == null)
                                 {
                                     // Player 1's game failed to save, so the pairing is saved as
                                     // not done. The first error is shown once this finishes.
                                     p.isDone = false;

                                     // The pairing is linked to player 1's game object and player
                                     // 2's new game before the save.
                                     p.player1Game = finalg1;
                                     p.player2Game = player2Game;

                                     p.saveAsync(new BCPStringCallback<String>()
                                     {
                                         @Override
                                         public void done(String response, Exception saveError)
                                         {
                                             if (!isAdded()) return;
                                             if(saveError == null)
                                             {
                                                 // The pairing saved, so player 1's original error is
                                                 // shown and the form stays open.
                                                 Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                 progress.dismiss();
                                             }
                                             else
                                             {
                                                 Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
                                                 progress.dismiss();
                                             }
                                         }
                                     });
                                 }
                                 else
                                 {
                                     // Player 2's creation also failed; its error is shown and the
                                     // pairing is not saved.
                                     if (!isAdded()) return;
                                     Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                     progress.dismiss();
                                 }
                             }
                         });
                     }
                     else
                     {
                         // In-place update of player 2's game, identical to the other update
                         // branches.
                         g2.gamePoints = player2Points;
                         g2.gameResult = finalp2Result;
                         g2.marginOfVictory = player2Points - player1Points;
                         g2.ITCTertiary1Result = player2Tertiary1Result;
                         g2.ITCTertiary2Result = player2Tertiary2Result;
                         g2.ITCTertiary3Result = player2Tertiary3Result;
                         g2.ITCEternalMissionResult = player2EternalMissionResult;
                         g2.ITCMaelstromMissionResult = player2MaelstormMissionResult;
                         g2.sportsThumbResult = p2Sports;

                         // The not-done pairing is saved only after this returns successfully.
                         g2.saveAsync(new BCPStringCallback<String>()
                         {
                             @Override
                             public void done(String response, Exception e)
                             {
                                 final Game finalg2 = g2;

                                 if (e == null)
                                 {
                                     // Not done, because player 1's game failed to update.
                                     p.isDone = false;

                                     p.player1Game = finalg1;
                                     p.player2Game = finalg2;

                                     p.saveAsync(new BCPStringCallback<String>()
                                     {
                                         @Override
                                         public void done(String response, Exception saveError)
                                         {
                                             if (!isAdded()) return;
                                             if(saveError == null)
                                             {
                                                 // Player 1's earlier error is reported even though
                                                 // player 2's game and the pairing saved.
                                                 Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                 progress.dismiss();
                                             }
                                             else
                                             {
                                                 Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
                                                 progress.dismiss();
                                             }
                                         }
                                     });
                                 }
                                 else
                                 {
                                     // Player 2's update also failed; the pairing is left unsaved
                                     // and this later error is the one shown.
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
     * Scores from the flags. A mission held by both players gives 4 each, by one player gives that
     * player 8, and by neither gives nothing; each ticked tertiary adds 1, so each total ranges
     * from 0 to 19. For example, player 1 alone on the primary (8), both on the secondary (4
     * each), player 1 with two tertiaries and player 2 with one gives 14 to 5.
     */
    public void updateScores()
    {
        // Reset first, so repeated submits recompute the totals rather than add to them.
        player1Points = 0;
        player2Points = 0;
        // The both-held case is checked first, so the single-player branches below only run when
        // exactly one player holds the mission.
        if(player1HasEternal && player2HasEternal)
        {
            player1Points += 4;
            player2Points += 4;
        }
        else if(player1HasEternal)
        {
            player1Points += 8;
        }
        else if(player2HasEternal)
        {
            player2Points += 8;
        }
        if(player1HasMaelstorm && player2HasMaelstorm)
        {
            player1Points += 4;
            player2Points += 4;
        }
        else if(player1HasMaelstorm)
        {
            player1Points += 8;
        }
        else if(player2HasMaelstorm)
        {
            player2Points += 8;
        }
        // Tertiaries do not depend on the opponent: each adds 1 whatever the other player ticked.
        if(player1HasTertiary1)
        {
            player1Points++;
        }
        if(player1HasTertiary2)
        {
            player1Points++;
        }
        if(player1HasTertiary3)
        {
            player1Points++;
        }
        if(player2HasTertiary1)
        {
            player2Points++;
        }
        if(player2HasTertiary2)
        {
            player2Points++;
        }
        if(player2HasTertiary3)
        {
            player2Points++;
        }
    }

    /**
     * Forwards the uri to the host activity while attached; when detached it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws. The dialogs
        // additionally need it to be an EventList.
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
        // Cleared on detach, so onButtonPressed stops forwarding once the fragment has no
        // activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
