/*
 * Shows a two-player Malifaux result form for one pairing, fills it with any stored result, and
 * turns the entries into one result map per player that is saved only after both players enter
 * their event PIN. onCreateView finds the views, shows a progress dialog and loads the pairing.
 * For each player present, it then loads that player's sub-factions and the active scheme list,
 * fills the spinners and preselects choices already stored on that player's game. Four load flags
 * shared by those callbacks decide when the progress dialog closes. Submitting maps spinner names
 * back to objects, totals the points, decides win, loss or tie and starts checkPlayer1PIN, which
 * leads to checkPlayer2PIN and then to saveResults or saveTeamResults.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uses inherited members it does not declare: the pairing field p, which the load callback
 * assigns, plus saveResults, saveTeamResults and dismiss, which the PIN chain calls.
 */
public class MalifauxSecondResultsFragment extends ScoreFragment {

    /**
     * Argument bundle key for the pairing id, written by both factories and read in onCreate.
     */
    private static final String ARG_PAIRING_ID = "pairingId";
    /**
     * Argument bundle key for the team-scoring flag; the one-argument factory always stores false
     * under it.
     */
    private static final String ARG_TEAM_SCORING = "teamScoring";

    /**
     * Created and shown in onCreateView; the load callback that finds all four load flags true
     * closes it.
     */
    public ProgressDialog progress;

    /**
     * Chooses between saveTeamResults and saveResults once player 2's PIN is accepted.
     */
    private boolean teamScoring;

    /**
     * Id passed to Pairing.loadPairingWithPairingId; stays null if the fragment was created
     * without arguments.
     */
    private String pairingId;

    public TextView player1Name;
    public TextView player2Name;

    public Spinner player1MasterSpinner;
    public Spinner player2MasterSpinner;

    public TextInputEditText player1StratVP;
    public TextInputEditText player2StratVP;

    public Spinner player1Scheme1LabelSpinner;
    public Spinner player1Scheme2LabelSpinner;
    public TextInputEditText player1Scheme1VP;
    public TextInputEditText player1Scheme2VP;

    public Spinner player2Scheme1LabelSpinner;
    public Spinner player2Scheme2LabelSpinner;
    public TextInputEditText player2Scheme1VP;
    public TextInputEditText player2Scheme2VP;

    public Button submitButton;

    /**
     * Each list is replaced wholesale by its load callback, so position i matches the master
     * spinner's item i. Starting empty means a submit before loading finds no master and shows the
     * validation toast.
     */
    public ArrayList<BCPSubFaction> player1SubFactions = new ArrayList<>();
    public ArrayList<BCPSubFaction> player2SubFactions = new ArrayList<>();
    /**
     * Null until a scheme load finishes; both players' scheme loads write it, so it holds
     * whichever result arrived last.
     */
    public ArrayList<BCPScheme> allSchemes;

    /**
     * One flag per asynchronous load (sub-factions and schemes for each player). Every callback
     * sets its own flag and then checks all four, because the loads can finish in any order. An
     * absent player's two flags are set directly, because no loads start for that side.
     */
    public boolean p1SFLoaded = false;
    public boolean p2SFLoaded = false;
    public boolean p1SCLoaded = false;
    public boolean p2SCLoaded = false;

    /**
     * Set in onAttach and cleared in onDetach; the PIN dialogs also cast it to EventList to use as
     * their context.
     */
    private ScoreFragment.OnFragmentInteractionListener mListener;

    /**
     * Builds the fragment with both arguments in its bundle, so they are restored with the
     * fragment and read back in onCreate.
     */
    public static MalifauxSecondResultsFragment newInstance(String pId, boolean teamScoring) {
        MalifauxSecondResultsFragment fragment = new MalifauxSecondResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAIRING_ID, pId);
        args.putBoolean(ARG_TEAM_SCORING, teamScoring);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance(pId, false): the results go through saveResults rather than
     * saveTeamResults.
     */
    public static MalifauxSecondResultsFragment newInstance(String pId) {
        MalifauxSecondResultsFragment fragment = new MalifauxSecondResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAIRING_ID, pId);
        args.putBoolean(ARG_TEAM_SCORING, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the arguments into fields before onCreateView needs pairingId; with no bundle the
     * fields keep null and false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pairingId = getArguments().getString(ARG_PAIRING_ID);
            teamScoring = getArguments().getBoolean(ARG_TEAM_SCORING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_malifiux_results_new_2, container, false);

        player1Name = view.findViewById(R.id.playerOneLabel);
        player2Name = view.findViewById(R.id.playerTwoLabel);

        player1MasterSpinner = view.findViewById(R.id.player1Master);
        player2MasterSpinner = view.findViewById(R.id.player2Master);

        player1StratVP = view.findViewById(R.id.player1StratVPInput);
        player2StratVP = view.findViewById(R.id.player2StratVPInput);

        player1Scheme1LabelSpinner = view.findViewById(R.id.player1Scheme1Label);
        player1Scheme2LabelSpinner = view.findViewById(R.id.player1Scheme2Label);
        player1Scheme1VP = view.findViewById(R.id.player1Scheme1VPInput);
        player1Scheme2VP = view.findViewById(R.id.player1Scheme2VPInput);

        player2Scheme1LabelSpinner = view.findViewById(R.id.player2Scheme1Label);
        player2Scheme2LabelSpinner = view.findViewById(R.id.player2Scheme2Label);
        player2Scheme1VP = view.findViewById(R.id.player2Scheme1VPInput);
        player2Scheme2VP = view.findViewById(R.id.player2Scheme2VPInput);

        submitButton = view.findViewById(R.id.genericResultsSubmitButton);

        // Submission builds both players' data from the current spinner and text values, so it
        // reflects any edits made after the stored values were prefilled.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parent = (View)v.getParent().getParent();

                // The last entry with a matching name wins
                String player1Master = (String) player1MasterSpinner.getSelectedItem();
                BCPSubFaction player1MasterSubFaction = null;
                for (int i = 0; i < player1SubFactions.size(); i++) {
                    if (player1Master != null) {
                        if (player1Master.equals(player1SubFactions.get(i).factionName)) {
                            player1MasterSubFaction = player1SubFactions.get(i);
                        }
                    }
                }

                // Scheme lookups follow the same last-match rule against allSchemes; an empty
                // spinner returns a null selection, which leaves the object null and fails
                // validation below.
                String player1Scheme1 = (String) player1Scheme1LabelSpinner.getSelectedItem();
                BCPScheme player1Scheme1Object = null;
                for (int i = 0; i < allSchemes.size(); i++) {
                    if (player1Scheme1 != null) {
                        if (player1Scheme1.equals(allSchemes.get(i).schemeName)) {
                            player1Scheme1Object = allSchemes.get(i);
                        }
                    }
                }

                String player1Scheme2 = (String) player1Scheme2LabelSpinner.getSelectedItem();
                BCPScheme player1Scheme2Object = null;
                for (int i = 0; i < allSchemes.size(); i++) {
                    if (player1Scheme2 != null) {
                        if (player1Scheme2.equals(allSchemes.get(i).schemeName)) {
                            player1Scheme2Object = allSchemes.get(i);
                        }
                    }
                }

                // Player 2's master is searched only in player 2's own sub-faction list, the list
                // that filled player 2's spinner.
                String player2Master = (String) player2MasterSpinner.getSelectedItem();
                BCPSubFaction player2MasterSubFaction = null;
                for (int i = 0; i < player2SubFactions.size(); i++) {
                    if (player2Master != null) {
                        if (player2Master.equals(player2SubFactions.get(i).factionName)) {
                            player2MasterSubFaction = player2SubFactions.get(i);
                        }
                    }
                }

                String player2Scheme1 = (String) player2Scheme1LabelSpinner.getSelectedItem();
                BCPScheme player2Scheme1Object = null;
                for (int i = 0; i < allSchemes.size(); i++) {
                    if (player2Scheme1 != null) {
                        if (player2Scheme1.equals(allSchemes.get(i).schemeName)) {
                            player2Scheme1Object = allSchemes.get(i);
                        }
                    }
                }

                String player2Scheme2 = (String) player2Scheme2LabelSpinner.getSelectedItem();
                BCPScheme player2Scheme2Object = null;
                for (int i = 0; i < allSchemes.size(); i++) {
                    if (player2Scheme2 != null) {
                        if (player2Scheme2.equals(allSchemes.get(i).schemeName)) {
                            player2Scheme2Object = allSchemes.get(i);
                        }
                    }
                }

                // Every object must be resolved and every point field non-empty before parsing. A
                // field holding only spaces passes this check but fails parseInt and reaches the
                // catch.
                if ((player1MasterSubFaction != null)
                        && (player2MasterSubFaction != null)
                        && (player1Scheme1Object != null)
                        && (player1Scheme2Object != null)
                        && (player2Scheme1Object != null)
                        && (player2Scheme2Object != null)
                        && (!("".equals(player1StratVP.getText().toString())))
                        && (!("".equals(player2StratVP.getText().toString())))
                        && (!("".equals(player1Scheme1VP.getText().toString())))
                        && (!("".equals(player1Scheme2VP.getText().toString())))
                        && (!("".equals(player2Scheme1VP.getText().toString())))
                        && (!("".equals(player2Scheme2VP.getText().toString())))) {
                    // Any exception in this block shows the invalid-scores toast, for example text
                    // like "5a" or a number beyond int range. checkPlayer1PIN also runs inside the
                    // try, so an exception from it shows the same toast.
                    try {
                        int player1StratVPInt = Integer.parseInt(player1StratVP.getText().toString());
                        int player2StratVPInt = Integer.parseInt(player2StratVP.getText().toString());

                        int player1Scheme1VPInt = Integer.parseInt(player1Scheme1VP.getText().toString());
                        int player1Scheme2VPInt = Integer.parseInt(player1Scheme2VP.getText().toString());

                        int player2Scheme1VPInt = Integer.parseInt(player2Scheme1VP.getText().toString());
                        int player2Scheme2VPInt = Integer.parseInt(player2Scheme2VP.getText().toString());

                        int player1Result;
                        int player2Result;

                        // Calculate Results (2 = win, 1 = tie, 0 = loss)
                        int player1TotalVP = player1StratVPInt + player1Scheme1VPInt + player1Scheme2VPInt;
                        int player2TotalVP = player2StratVPInt + player2Scheme1VPInt + player2Scheme2VPInt;

                        // Strictly higher total wins and equal totals tie. Example: 5+3+2=10
                        // against 4+4+4=12 gives player 1 a loss and player 2 a win; 10 against 10
                        // gives both a tie.
                        if (player1TotalVP > player2TotalVP) {
                            player1Result = Game.GAME_RESULT_WIN;
                            player2Result = Game.GAME_RESULT_LOSS;
                        } else if (player2TotalVP > player1TotalVP) {
                            player1Result = Game.GAME_RESULT_LOSS;
                            player2Result = Game.GAME_RESULT_WIN;
                        } else {
                            player1Result = Game.GAME_RESULT_TIE;
                            player2Result = Game.GAME_RESULT_TIE;
                        }

                        // Both maps use identical keys: the total, the result code, the chosen
                        // master and scheme objects, and each separate point value.
                        HashMap<String,Object> player1Data = new HashMap<>();
                        HashMap<String,Object> player2Data = new HashMap<>();

                        player1Data.put("gamePoints", player1TotalVP);
                        player2Data.put("gamePoints", player2TotalVP);

                        player1Data.put("gameResult", player1Result);
                        player2Data.put("gameResult", player2Result);

                        player1Data.put("MFMaster", player1MasterSubFaction);
                        player2Data.put("MFMaster", player2MasterSubFaction);

                        player1Data.put("MFStrategyPoints", player1StratVPInt);
                        player2Data.put("MFStrategyPoints", player2StratVPInt);

                        player1Data.put("MFScheme1", player1Scheme1Object);
                        player1Data.put("MFScheme2", player1Scheme2Object);

                        player2Data.put("MFScheme1", player2Scheme1Object);
                        player2Data.put("MFScheme2", player2Scheme2Object);

                        player1Data.put("MFScheme1Points", player1Scheme1VPInt);
                        player1Data.put("MFScheme2Points", player1Scheme2VPInt);

                        player2Data.put("MFScheme1Points", player2Scheme1VPInt);
                        player2Data.put("MFScheme2Points", player2Scheme2VPInt);

                        // The margin is signed and the two values are always negatives of each
                        // other: 10 against 12 gives player 1 −2 and player 2 +2, and a tie gives
                        // 0 to both.
                        player1Data.put("marginOfVictory", player1TotalVP - player2TotalVP);
                        player2Data.put("marginOfVictory", player2TotalVP - player1TotalVP);

                        // Only starts the PIN chain; nothing is saved until both PINs are
                        // accepted.
                        checkPlayer1PIN(player1Data, player2Data);
                    } catch (Exception e) {
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached when a spinner has no matching object or any point field is empty.
                    Toast.makeText(getActivity().getApplicationContext(), "You must select Masters, Schemes, and enter values for both players.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shown before the pairing request starts, so the form is covered while the spinners are
        // empty.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Loading your information...");
        progress.show();

        // Only the first element of the returned list is used as the pairing.
        Pairing.loadPairingWithPairingId(pairingId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList object, Exception e) {
                if ((e == null) && (object != null) && (object.size() > 0)) {
                    // Stored in the inherited field p, which the spinner preselection and both PIN
                    // dialogs read later.
                    p = (Pairing)object.get(0);

                    if (p.player1 != null) {
                        player1Name.setText(p.player1.getFullName());

                        if (p.player1Game != null) {
                            // Prefills points from an existing game so that reopening a pairing
                            // shows the earlier scores for editing.
                            player1StratVP.setText(Integer.toString(p.player1Game.MFStrategyPoints));
                            player1Scheme1VP.setText(Integer.toString(p.player1Game.MFScheme1Points));
                            player1Scheme2VP.setText(Integer.toString(p.player1Game.MFScheme2Points));
                        }

                        // Sub-factions come from player 1's own army, so each player's master
                        // spinner lists only that army's entries.
                        BCPSubFaction.loadSubFactionsWithArmyId(p.player1.armyId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList object, Exception e) {
                                // The list is kept so that submit can turn the selected name back
                                // into its BCPSubFaction object.
                                player1SubFactions = object;
                                ArrayList<String> subFactionNames = new ArrayList<String>();

                                for (int i = 0; i < object.size(); i++) {
                                    subFactionNames.add(((BCPSubFaction) object.get(i)).factionName);
                                }

                                // Put arraylist of subfaction names into spinner
                                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),
                                        android.R.layout.simple_spinner_item, subFactionNames);
                                player1MasterSpinner.setAdapter(spinnerAdapter);

                                // Preselects the stored master by case-insensitive name, taking
                                // the first match. If no entry matches, the selection falls back
                                // to position 0.
                                if ((p.player1Game != null) && (p.player1Game.MFMaster != null)) {
                                    int selection = 0;
                                    for (int i = 0; i < player1MasterSpinner.getCount(); i++) {
                                        if (player1MasterSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player1Game.MFMaster.factionName)) {
                                            selection = i;
                                            break;
                                        }
                                    }
                                    player1MasterSpinner.setSelection(selection);
                                }

                                // Whichever of the four callbacks finishes last sees every flag
                                // true and closes the progress dialog.
                                p1SFLoaded = true;
                                if (p1SFLoaded && p2SFLoaded && p1SCLoaded && p2SCLoaded) {
                                    progress.dismiss();
                                }
                            }
                        });

                        // Each player starts their own scheme load, and each callback fills only
                        // that player's two scheme spinners.
                        BCPScheme.loadAllActiveSchemes(new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList object, Exception e) {
                                // The player 2 callback also writes this field, so submit uses
                                // whichever list arrived last.
                                allSchemes = object;
                                ArrayList<String> schemeNames = new ArrayList<String>();

                                for (int i = 0; i < object.size(); i++) {
                                    schemeNames.add(((BCPScheme) object.get(i)).schemeName);
                                }

                                // Put arraylist of scheme names into spinner
                                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),
                                        android.R.layout.simple_spinner_item, schemeNames);
                                // Scheme 1 and scheme 2 get separate adapters over the same name
                                // list, so each spinner keeps its own selection.
                                player1Scheme1LabelSpinner.setAdapter(spinnerAdapter);

                                // Same preselection rule as the master: case-insensitive, first
                                // match, otherwise position 0.
                                if ((p.player1Game != null) && (p.player1Game.MFScheme1 != null)) {
                                    int selection = 0;
                                    for (int i = 0; i < player1Scheme1LabelSpinner.getCount(); i++) {
                                        if (player1Scheme1LabelSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player1Game.MFScheme1.schemeName)) {
                                            selection = i;
                                            break;
                                        }
                                    }
                                    player1Scheme1LabelSpinner.setSelection(selection);
                                }

                                // Put arraylist of scheme names into spinner
                                ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(getContext(),
                                        android.R.layout.simple_spinner_item, schemeNames);
                                player1Scheme2LabelSpinner.setAdapter(spinnerAdapter2);

                                if ((p.player1Game != null) && (p.player1Game.MFScheme2 != null)) {
                                    int selection = 0;
                                    for (int i = 0; i < player1Scheme2LabelSpinner.getCount(); i++) {
                                        if (player1Scheme2LabelSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player1Game.MFScheme2.schemeName)) {
                                            selection = i;
                                            break;
                                        }
                                    }
                                    player1Scheme2LabelSpinner.setSelection(selection);
                                }

                                // Only set after both scheme spinners have their adapters, so the
                                // dialog never closes with a scheme spinner still empty.
                                p1SCLoaded = true;
                                if (p1SFLoaded && p2SFLoaded && p1SCLoaded && p2SCLoaded) {
                                    progress.dismiss();
                                }
                            }
                        });
                    } else {
                        // With no player 1, no loads start, so both player 1 flags are marked done
                        // here to let player 2's callbacks close the dialog.
                        player1Name.setText("----");
                        p1SFLoaded = true;
                        p1SCLoaded = true;
                    }

                    if (p.player2 != null) {
                        player2Name.setText(p.player2.getFullName());

                        if (p.player2Game != null) {
                            player2StratVP.setText(Integer.toString(p.player2Game.MFStrategyPoints));
                            player2Scheme1VP.setText(Integer.toString(p.player2Game.MFScheme1Points));
                            player2Scheme2VP.setText(Integer.toString(p.player2Game.MFScheme2Points));
                        }

                        // Mirrors player 1's loading, using player 2's army and player 2's own
                        // spinners and list.
                        BCPSubFaction.loadSubFactionsWithArmyId(p.player2.armyId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList object, Exception e) {
                                player2SubFactions = object;
                                ArrayList<String> subFactionNames = new ArrayList<String>();

                                for (int i = 0; i < object.size(); i++) {
                                    subFactionNames.add(((BCPSubFaction) object.get(i)).factionName);
                                }

                                // Put arraylist of subfaction names into spinner
                                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),
                                        android.R.layout.simple_spinner_item, subFactionNames);
                                player2MasterSpinner.setAdapter(spinnerAdapter);

                                // Preselects player 2's stored master by case-insensitive name,
                                // falling back to position 0.
                                if ((p.player2Game != null) && (p.player2Game.MFMaster != null)) {
                                    int selection = 0;
                                    for (int i = 0; i < player2MasterSpinner.getCount(); i++) {
                                        if (player2MasterSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player2Game.MFMaster.factionName)) {
                                            selection = i;
                                            break;
                                        }
                                    }
                                    player2MasterSpinner.setSelection(selection);
                                }

                                // Marks player 2's sub-faction load done before the shared
                                // four-flag check.
                                p2SFLoaded = true;

                                if (p1SFLoaded && p2SFLoaded && p1SCLoaded && p2SCLoaded) {
                                    progress.dismiss();
                                }
                            }
                        });

                        // A second, independent scheme load that fills only player 2's two scheme
                        // spinners.
                        BCPScheme.loadAllActiveSchemes(new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList object, Exception e) {
                                allSchemes = object;
                                ArrayList<String> schemeNames = new ArrayList<String>();

                                for (int i = 0; i < object.size(); i++) {
                                    schemeNames.add(((BCPScheme) object.get(i)).schemeName);
                                }

                                // Put arraylist of scheme names into spinner
                                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),
                                        android.R.layout.simple_spinner_item, schemeNames);
                                player2Scheme1LabelSpinner.setAdapter(spinnerAdapter);

                                // Same case-insensitive preselection for player 2's first scheme,
                                // falling back to position 0.
                                if ((p.player2Game != null) && (p.player2Game.MFScheme1 != null)) {
                                    int selection = 0;
                                    for (int i = 0; i < player2Scheme1LabelSpinner.getCount(); i++) {
                                        if (player2Scheme1LabelSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player2Game.MFScheme1.schemeName)) {
                                            selection = i;
                                            break;
                                        }
                                    }
                                    player2Scheme1LabelSpinner.setSelection(selection);
                                }

                                // Put arraylist of scheme names into spinner
                                ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(getContext(),
                                        android.R.layout.simple_spinner_item, schemeNames);
                                player2Scheme2LabelSpinner.setAdapter(spinnerAdapter2);

                                if ((p.player2Game != null) && (p.player2Game.MFScheme2 != null)) {
                                    int selection = 0;
                                    for (int i = 0; i < player2Scheme2LabelSpinner.getCount(); i++) {
                                        if (player2Scheme2LabelSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player2Game.MFScheme2.schemeName)) {
                                            selection = i;
                                            break;
                                        }
                                    }
                                    player2Scheme2LabelSpinner.setSelection(selection);
                                }

                                // Marks player 2's scheme load done; the dialog closes once all
                                // four flags are true.
                                p2SCLoaded = true;

                                if (p1SFLoaded && p2SFLoaded && p1SCLoaded && p2SCLoaded) {
                                    progress.dismiss();
                                }
                            }
                        });
                    } else {
                        // No player 2 means no loads for that side, so both player 2 flags are set
                        // here directly.
                        player2Name.setText("----");
                        p2SFLoaded = true;
                        p2SCLoaded = true;
                    }
                } else {
                    // Covers a request error, a null result and an empty result list; the pairing
                    // field is not set on this path.
                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while loading your pairing information.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    public void checkPlayer1PIN(final HashMap player1Data, final HashMap player2Data) {
        // The host activity must be an EventList, because mListener is cast to it for the dialog
        // context; any other host fails this cast.
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        builder.setTitle(p.player1.getFullName() + " Event PIN:");

        final EditText p1Pwd = new EditText((EventList)mListener);
        // The password variation masks the typed PIN on screen.
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Check player 1's PIN
                String pin = p1Pwd.getText().toString();

                // A wrong PIN shows a toast and the dialog closes on the button press, so the
                // players must press submit again to retry.
                if (!p.player1.passwordIsValid(pin)) {
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    // Player 2 is asked for a PIN only after player 1's PIN is accepted, so both
                    // must pass before anything is saved.
                    checkPlayer2PIN(player1Data, player2Data);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling ends the submission with nothing saved; the form keeps its entries.
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void checkPlayer2PIN(final HashMap player1Data, final HashMap player2Data) {
        // Same EventList context requirement as player 1's dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);
        builder.setTitle(p.player2.getFullName() + " Event PIN:");

        final EditText p2Pwd = new EditText((EventList)mListener);
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p2Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Check player 2's PIN
                String pin = p2Pwd.getText().toString();

                // A wrong player 2 PIN also ends the chain, so a retry asks for player 1's PIN
                // again.
                if (!p.player2.passwordIsValid(pin)) {
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    // Submit the scores
                    if (teamScoring) {
                        // teamScoring comes from the fragment arguments; both save paths pass the
                        // same two maps and report through the same kind of callback.
                        saveTeamResults(player1Data, player2Data, new BCPStringCallback<String>() {
                            @Override
                            public void done(String object, Exception e) {
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                                    // The fragment closes only after a successful save, so a
                                    // failed save leaves the form open with its entries.
                                    dismiss();
                                } else {
                                    // Shows the save error's own message, so the text depends on
                                    // what the save call reports.
                                    Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // Used when teamScoring is false, which is always the case after the
                        // one-argument factory.
                        saveResults(player1Data, player2Data, new BCPStringCallback<String>() {
                            @Override
                            public void done(String object, Exception e) {
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                                    dismiss();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Forwards the uri only while a listener is attached, so calls after onDetach do nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener; attaching to any other
        // context throws immediately.
        if (context instanceof ScoreFragment.OnFragmentInteractionListener) {
            mListener = (ScoreFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the detached activity.
        mListener = null;
    }
}
