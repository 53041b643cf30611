/*
 * Collects a match result for a pairing and stores it as one game record per side, then saves the
 * pairing itself. A submit enters through checkPlayer1PIN. It either saves at once, when the
 * current user may score without a PIN, or opens a PIN prompt for the first side. A valid first
 * PIN opens the second prompt, and a valid second PIN starts the save. The teamScoring flag
 * chooses captain prompts with saveTeamResults, or player prompts with saveResults. Every save
 * started here reports to submitted, and the Cancel buttons give the Submit button back just as a
 * failed save does.
 */
package com.ralvalix.playerapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

/**
 * The public fields p, submitButton, teamScoring and mListener are read by the PIN and save paths
 * without null checks, so they must be set before a submit starts.
 */
public class ScoreFragment extends DialogFragment {
    /**
     * Host of this dialog, also used as the Context for both PIN prompts; it is cast to EventList
     * there, so a host of any other type throws ClassCastException when a prompt is built.
     */
    public OnFragmentInteractionListener mListener;

    /**
     * Pairing being scored: its event flags, players, captains and existing games steer every
     * branch below, and the save methods write the games and the isDone flag back onto it before
     * saving it.
     */
    public Pairing p;
    public ProgressDialog progress;
    public Button submitButton;
    /**
     * When true, team captains (teamPlayer1 and teamPlayer2) are asked for PINs and
     * saveTeamResults runs; when false, the two players are asked and saveResults runs.
     */
    public boolean teamScoring;

    // Answers a submit's save: the dialog closes once it is saved, and Submit comes back after a failure.
    // Nothing is shown once this dialog is gone (e.g. a recreated activity).
    protected final BCPStringCallback<String> submitted = new BCPStringCallback<String>() {
        @Override
        public void done(String s, Exception e) {
            if (!isAdded()) return;
            if (e == null) {
                Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                submitButton.setEnabled(true);
            }
        }
    };

    /**
     * Contract for the host; the PIN prompts additionally need the host to be an EventList.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    // Throws when passwordless scoring is on and the current user is not one of the players.
    public boolean checkIfPINNeeded() throws Exception {

        if (p.event.teamEvent) {
            return true;
        }

        if (p.event.passwordlessScoring) {
            // A null current user or a missing player side simply fails that comparison and falls
            // through to the next one, ending at the throw.
            if (User.getCurrentUser() != null &&
                    p.player1 != null &&
                    p.player1.user.parseSelf.getObjectId().equals(User.getCurrentUser().parseSelf.getObjectId())) {
                return false;
            } else if (User.getCurrentUser() != null &&
                p.player2 != null &&
                p.player2.user.parseSelf.getObjectId().equals(User.getCurrentUser().parseSelf.getObjectId())) {
                return false;
            }
            throw new Exception("Sorry, only the players of this game can score it.");
        } else {
            return true;
        }
    }

    /**
     * Entry point for a submit: p1Data and p2Data are the per-side result maps, handed unchanged
     * to whichever save method runs. Once a prompt is shown, control returns at once, and the save
     * happens later from the prompts' Submit handlers.
     */
    public void checkPlayer1PIN(final HashMap p1Data, final HashMap p2Data){

        try {
            if (!checkIfPINNeeded()) {

                if (!teamScoring) {
                    saveResults(p1Data, p2Data, submitted);
                } else {
                    saveTeamResults(p1Data, p2Data, submitted);
                }

                return;
            }
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        if (teamScoring) {
            builder.setTitle(p.teamPlayer1.name + " Team Captain Event PIN:");
        } else {
            builder.setTitle(p.getPlayer1() + " Event PIN:");
        }

        final EditText p1Pwd = new EditText((EventList)mListener);
        // The password variation masks the typed PIN on screen.
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p1PwdText = p1Pwd.getText().toString();

                if (!teamScoring) {
                    // A missing first player skips validation, so the PIN step never blocks a side
                    // with no player. On a wrong PIN the chain stops here, and the second prompt
                    // is never shown.
                    if (p.player1 == null || p.player1.passwordIsValid(p1PwdText)) {
                        checkPlayer2PIN(p1Data, p2Data);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                p.player1.getFullName() + " event PIN is incorrect. You can change your PIN from the Player Details button on the Event screen.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    // Team variant of the same rule: a missing first captain is accepted without a
                    // PIN, and a wrong PIN ends the chain.
                    if (p.teamPlayer1 == null || p.teamPlayer1.passwordIsValid(p1PwdText)) {
                        checkPlayer2PIN(p1Data, p2Data);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                p.teamPlayer1.name + " Team Captain PIN is incorrect. You can change your PIN from the Event screen.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling abandons the whole submit, so the Submit button is enabled again for
                // a fresh try.
                dialog.cancel();
                submitButton.setEnabled(true);
            }
        });

        builder.show();
    }

    /**
     * Second step of the PIN chain, reached only after the first side's PIN passes. On success it
     * saves, choosing the method by teamScoring just as the passwordless path does.
     */
    public void checkPlayer2PIN(final HashMap p1Data, final HashMap p2Data) {

        final AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        if (teamScoring) {
            // Requires teamPlayer2 to be set, since its name is read to build the title.
            builder.setTitle(p.teamPlayer2.name + " Team Captain Event PIN:");
        } else {
            builder.setTitle(p.getPlayer2() + " Event PIN:");
        }

        final EditText p2Pwd = new EditText((EventList)mListener);
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p2Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p2PwdText = p2Pwd.getText().toString();

                if (!teamScoring) {
                    // Same null rule as the first side: a missing player 2, as in a bye, is
                    // accepted without a PIN, and the save then runs straight away.
                    if (p.player2 == null || p.player2.passwordIsValid(p2PwdText)) {
                        saveResults(p1Data, p2Data, submitted);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                p.player2.getFullName() + " event PIN is incorrect. You can change your PIN from the Player Details button on the Event screen.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    if (p.teamPlayer2 == null || p.teamPlayer2.passwordIsValid(p2PwdText)) {
                        saveTeamResults(p1Data, p2Data, submitted);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                p.teamPlayer2.name + " Team Captain PIN is incorrect. You can change your PIN from the Event screen.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the second prompt also discards the first PIN already entered; the
                // next submit starts again from the first side.
                dialog.cancel();
                submitButton.setEnabled(true);
            }
        });

        builder.show();
    }

    /**
     * Saves a team result as one game per captain, then marks the pairing done and saves it. The
     * four paths come from whether each side already has a game: a missing game is created from
     * that side's data map, and an existing one is updated. g1 and g2 are read once at entry, so
     * the path is fixed by p's state at call time. Example: a first submit finds both null and
     * creates two games; if the second creation fails, player1Game is already set, so a retry
     * takes the update branch for side 1 and creates only side 2.
     */
    public void saveTeamResults(final HashMap p1Data, final HashMap p2Data, final BCPStringCallback<String> callback) {
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;

        // With no first captain nothing is saved and callback is not called, so the submitted
        // handler never runs for that submit.
        if (p.teamPlayer1 != null) {
            if (g1 == null) {
                Game.createNewTeamGameWithPairing(p, p1Data, p.teamPlayer1, new BCPGameCallback<Game>() {
                    @Override
                    public void done(Game finalg1, Exception e) {
                        // Kept now, so a submit after a failure below updates this game.
                        p.player1Game = finalg1;
                        if (e != null) {
                            callback.done("status", e);
                            return;
                        }
                        // Side 2 is handled only after side 1 has succeeded, so a failure on side
                        // 1 leaves side 2 untouched.
                        if (g2 == null) {
                            Game.createNewTeamGameWithPairing(p, p2Data, p.teamPlayer2, new BCPGameCallback<Game>() {
                                @Override
                                public void done(Game player2Game, Exception e) {
                                    if (e == null) {
                                        // The pairing is saved last, and only after both games
                                        // succeed, so isDone and both game links are written in
                                        // the same save.
                                        p.isDone = true;
                                        p.player1Game = finalg1;
                                        p.player2Game = player2Game;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                // Passes the pairing save's own string through;
                                                // every other path reports the literal "status"
                                                // instead.
                                                callback.done(s, e);
                                            }
                                        });
                                    } else {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        } else {
                            g2.updateWithDataTeam(p2Data, new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    // The existing side-2 game is saved explicitly after its
                                    // update, and only this save's result decides whether the
                                    // pairing is saved next.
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
                                                        callback.done("status", e);
                                                    }
                                                });
                                            } else {
                                                callback.done("status", e);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            } else {
                // An existing first game is updated in place; an error reports at once and stops
                // before side 2 is touched.
                g1.updateWithDataTeam(p1Data, new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (e != null) {
                            callback.done("status", e);
                            return;
                        }
                        if (g2 == null) {
                            Game.createNewTeamGameWithPairing(p, p2Data, p.teamPlayer2, new BCPGameCallback<Game>() {
                                @Override
                                public void done(Game player2Game, Exception e) {
                                    if (e == null) {
                                        p.isDone = true;
                                        p.player1Game = g1;
                                        p.player2Game = player2Game;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    } else {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        } else {
                            // Both games existed already, so each is updated in turn and then the
                            // pairing is saved with both links.
                            g2.updateWithDataTeam(p2Data, new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    if (e == null) {
                                        p.isDone = true;
                                        p.player1Game = g1;
                                        p.player2Game = g2;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    } else {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Same flow as saveTeamResults for single players, keyed by player1 and player2 and using the
     * non-team game calls, plus a bye path when player2 is null. Example: a bye with no game yet
     * creates one game for player 1, then saves the pairing as done with player2Game left as it
     * was.
     */
    public void saveResults(final HashMap p1Data, final HashMap p2Data, final BCPStringCallback<String> callback) {

        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;

        // Without a first player nothing runs and callback is not called.
        if (p.player1 != null) {
            if (g1 == null) {
                Game.createNewGameWithPairing(p, p1Data, p.player1, new BCPGameCallback<Game>() {
                    @Override
                    public void done(Game finalg1, Exception e) {
                        // Kept now, so a submit after a failure below updates this game.
                        p.player1Game = finalg1;
                        if (e != null) {
                            callback.done("status", e);
                            return;
                        }
                        if (p.player2 == null) {
                            // A bye: only the first player has a game.
                            p.isDone = true;
                            // The caller's callback receives the pairing save's result directly.
                            p.saveAsync(callback);
                        } else if (g2 == null) {
                            Game.createNewGameWithPairing(p, p2Data, p.player2, new BCPGameCallback<Game>() {
                                @Override
                                public void done(Game player2Game, Exception e) {
                                    if (e == null) {
                                        p.isDone = true;
                                        p.player1Game = finalg1;
                                        p.player2Game = player2Game;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                callback.done(s, e);
                                            }
                                        });
                                    } else {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        } else {
                            // The second game is saved after its update, and that save's outcome
                            // decides whether the pairing is saved.
                            g2.updateWithData(p2Data, new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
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
                                                        callback.done("status", e);
                                                    }
                                                });
                                            } else {
                                                callback.done("status", e);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            } else {
                // An existing first game is updated; on error the submit reports at once and
                // neither side 2 nor the pairing is touched.
                g1.updateWithData(p1Data, new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (e != null) {
                            callback.done("status", e);
                            return;
                        }
                        if (p.player2 == null) {
                            // A bye: only the first player has a game.
                            p.isDone = true;
                            p.player1Game = g1;
                            p.saveAsync(callback);
                        } else if (g2 == null) {
                            Game.createNewGameWithPairing(p, p2Data, p.player2, new BCPGameCallback<Game>() {
                                @Override
                                public void done(Game player2Game, Exception e) {
                                    if (e == null) {
                                        p.isDone = true;
                                        p.player1Game = g1;
                                        p.player2Game = player2Game;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    } else {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        } else {
                            g2.updateWithData(p2Data, new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    // Both existing games were updated, so the pairing is marked
                                    // done and saved with both links.
                                    if (e == null) {
                                        p.isDone = true;
                                        p.player1Game = g1;
                                        p.player2Game = g2;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    } else {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
