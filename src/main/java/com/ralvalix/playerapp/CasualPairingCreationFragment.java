/*
 * Builds the form for creating a casual game between two players in one game system, whose code
 * arrives through the fragment arguments. On view creation it shows the system's name, shows or
 * hides the faction fields, and starts an asynchronous score card load that fills the spinner with
 * that system's cards. When an email field loses focus, a user lookup fills that player's name
 * fields and remembers the user, and faction choices come back through setFaction. The create
 * button checks the inputs, packs them into a nested map, sends it for the signed-in user, and on
 * success swaps in the casual game list.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CasualPairingCreationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CasualPairingCreationFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_GAME_SYSTEM_CODE = "gameSystemCode";

    /**
     * Read from the arguments in onCreate; it stays 0 when the fragment has no arguments.
     */
    private int gameSystemCode;
    /**
     * Its object id both filters the score cards shown and is sent as gameSystemId.
     */
    private BCPGameSystem gameSystem;
    /**
     * Holds every card from the last successful load, including cards of other game systems, while
     * the spinner lists only this system's names; the create button matches the selected name
     * against this whole list.
     */
    ArrayList<ScoreCard> cards = new ArrayList<ScoreCard>();

    private EditText txtGameSystem;
    private Spinner spnScoreCard;
    private EditText txtGameTitle;
    private EditText txtPlayerOneEmail;
    private EditText txtPlayerOneFirst;
    private EditText txtPlayerOneLast;
    private EditText txtPlayerTwoEmail;
    private EditText txtPlayerTwoFirst;
    private EditText txtPlayerTwoLast;
    private Button btnCreateCasualGame;
    private AppCompatEditText txtFactionOne;
    private AppCompatEditText txtFactionTwo;

    /**
     * Armies chosen through setFaction for player one and player two; when the system has
     * factions, both must be set before a game can be created.
     */
    private Army a1;
    private Army a2;
    /**
     * Set only when an email lookup finds a user. When set, its object id is sent as "userId" for
     * that player while the player's email field still holds that user's email.
     */
    private User p1;
    private User p2;

    /**
     * Shared by the initial score card load and each email lookup; lookupPlayer replaces it with a
     * new dialog every time it queries.
     */
    private ProgressDialog progress;

    private OnFragmentInteractionListener mListener;

    public CasualPairingCreationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param gameSystemCode The game system code.
     * @return A new instance of fragment CasualPairingCreationFragment.
     */
    public static CasualPairingCreationFragment newInstance(int gameSystemCode) {
        // The code goes into the argument bundle rather than a field, so onCreate can read it
        // again when the framework recreates the fragment.
        CasualPairingCreationFragment fragment = new CasualPairingCreationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GAME_SYSTEM_CODE, gameSystemCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gameSystemCode = getArguments().getInt(ARG_GAME_SYSTEM_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_casual_pairing_creation, container, false);

        txtGameSystem = (EditText) view.findViewById(R.id.txtGameSystem);
        spnScoreCard = (Spinner) view.findViewById(R.id.spnScoreCard);
        txtGameTitle = (EditText) view.findViewById(R.id.txtGameTitle);
        txtPlayerOneEmail = (EditText) view.findViewById(R.id.txtPlayerOneEmail);
        txtPlayerOneFirst = (EditText) view.findViewById(R.id.txtPlayerOneFirst);
        txtPlayerOneLast = (EditText) view.findViewById(R.id.txtPlayerOneLast);
        txtPlayerTwoEmail = (EditText) view.findViewById(R.id.txtPlayerTwoEmail);
        txtPlayerTwoFirst = (EditText) view.findViewById(R.id.txtPlayerTwoFirst);
        txtPlayerTwoLast = (EditText) view.findViewById(R.id.txtPlayerTwoLast);
        btnCreateCasualGame = (Button) view.findViewById(R.id.btnCreateCasualGame);
        txtFactionOne = (AppCompatEditText) view.findViewById(R.id.txtFactionOne);
        txtFactionTwo = (AppCompatEditText) view.findViewById(R.id.txtFactionTwo);

        // Not cancelable, so the form stays blocked until the score card callback dismisses it,
        // whether the load succeeded or failed.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Loading score cards...");
        progress.setCancelable(false);
        progress.show();

        // Show the selected game system and whether it uses factions
        if(BCPGameSystem.ALL_GAME_SYSTEMS != null && BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameSystemCode)) {
            // The name and gameSystem come from the same map entry. gameSystem stays null when the
            // map lacks the code, and the faction listeners and create button both check it.
            txtGameSystem.setText(BCPGameSystem.ALL_GAME_SYSTEMS.get(new Integer(gameSystemCode)).name);
            gameSystem = BCPGameSystem.ALL_GAME_SYSTEMS.get(new Integer(gameSystemCode));

            // The create button also demands both armies only when hasFactions is true, so hidden
            // faction fields never block creation.
            if(gameSystem.hasFactions) {
                txtFactionOne.setVisibility(View.VISIBLE);
                txtFactionTwo.setVisibility(View.VISIBLE);
            } else {
                txtFactionOne.setVisibility(View.GONE);
                txtFactionTwo.setVisibility(View.GONE);
            }

        } else {
            // gameSystem stays null here, so the spinner ends up empty and the create button
            // refuses with a prompt to select a game system.
            txtGameSystem.setText("ERROR");
        }
        // Load ScoreCards
        ScoreCard.loadPublicScorecards(this.getContext(), new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList list, Exception e) {
                // Dismissed before the error check so a failed load does not leave the blocking
                // dialog up; on failure cards and the spinner are left as they were.
                progress.dismiss();
                if(e == null) {
                    // Cleared so cards mirrors only the latest result.
                    cards.clear();
                    ArrayList<String> cardNames = new ArrayList<String>();
                    for(int i = 0; i < list.size(); i++) {
                        cards.add((ScoreCard)list.get(i));
                        // Example: with three public cards, two of whose gameSystemId equals this
                        // system's object id, cards ends with three entries and the spinner with
                        // two names.
                        if(gameSystem != null && ((ScoreCard)list.get(i)).gameSystemId.equals(gameSystem.parseSelf.getObjectId())) {
                            cardNames.add(((ScoreCard)list.get(i)).scoreCardName);
                        }
                    }

                    ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, cardNames);
                    spnScoreCard.setAdapter(spnAdapter);
                }
            }
        });

        txtFactionOne.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The dialog opens only when the field gains focus and a game system is known.
                if(hasFocus && gameSystem != null) {
                    // This fragment is registered with FactionContent before the dialog opens; the
                    // last argument to newInstance is 1 here and 2 for the second field, the same
                    // numbers setFaction uses to choose a player.
                    FactionContent.setPlayerFragment(CasualPairingCreationFragment.this);
                    FactionFragment factionFragment = FactionFragment.newInstance(1, gameSystem.code, 1);
                    factionFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
                }
            }
        });

        txtFactionTwo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && gameSystem != null) {
                    FactionContent.setPlayerFragment(CasualPairingCreationFragment.this);
                    FactionFragment factionFragment = FactionFragment.newInstance(1, gameSystem.code, 2);
                    factionFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
                }
            }
        });

        txtPlayerOneEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus triggers the lookup; an empty field then just gets trimmed and
                // no request is made.
                if(!hasFocus) {
                    //Look up the player once the email field loses focus
                    View parentView = (View)v.getParent();
                    View grandparentView = (View)parentView.getParent();
                    lookupPlayer(grandparentView, 1);
                }
            }
        });

        txtPlayerTwoEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    //Look up the player once the email field loses focus
                    View parentView = (View)v.getParent();
                    View grandparentView = (View)parentView.getParent();
                    lookupPlayer(grandparentView, 2);
                }
            }
        });

        btnCreateCasualGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: both names and the title, then a known game system, then
                // both armies if the system has factions; emails, the score card and armies for
                // systems without factions are optional.
                if(txtPlayerOneFirst.getText().toString().trim().equals("")
                        || txtPlayerOneLast.getText().toString().trim().equals("")
                        || txtPlayerTwoFirst.getText().toString().trim().equals("")
                        || txtPlayerTwoLast.getText().toString().trim().equals("")
                        || txtGameTitle.getText().toString().trim().equals("")) {
                    Toast.makeText(getContext(), "You must enter names for both players and a title for the game.", Toast.LENGTH_SHORT).show();
                } else {

                    if (gameSystem == null) {
                        Toast.makeText(getContext(), "You must select a game system.", Toast.LENGTH_SHORT).show();
                    } else if (gameSystem.hasFactions && (a1 == null || a2 == null)) {
                        Toast.makeText(getContext(), "You must select factions for both players.", Toast.LENGTH_SHORT).show();
                    } else{
                    //create map to hold values for the casual pairing
                        HashMap<String, Object> values = new HashMap<String, Object>();
                        values.put("pairingType", "Pairing");
                        values.put("pairingName", txtGameTitle.getText().toString().trim());
                        // The sent map holds pairingType, pairingName, gameSystemId, an optional
                        // scorecardId and players, whose player1 and player2 maps carry firstName,
                        // lastName and the optional email, userId, armyId and armyName.
                        values.put("gameSystemId", gameSystem.parseSelf.getObjectId());

                        //get scorecard id from selected scorecard
                        for (int i = 0; i < cards.size(); i++) {
                            // scorecardId is added only when the spinner has a selection whose
                            // name matches a card; if several cards share that name, the last one
                            // in cards wins.
                            if (spnScoreCard.getSelectedItem() != null && cards.get(i).scoreCardName.equals(spnScoreCard.getSelectedItem().toString())) {
                                values.put("scorecardId", cards.get(i).objectId);
                            }
                        }

                        //put player 1 values
                        HashMap<String, Object> playerValues = new HashMap<String, Object>();
                        HashMap<String, String> p1Values = new HashMap<String, String>();
                        p1Values.put("firstName", txtPlayerOneFirst.getText().toString().trim());
                        p1Values.put("lastName", txtPlayerOneLast.getText().toString().trim());
                        if (!txtPlayerOneEmail.getText().toString().trim().equals("")) {
                            p1Values.put("email", txtPlayerOneEmail.getText().toString().trim());
                        }
                        // The comparison ignores case and uses the trimmed text, which
                        // lookupPlayer has already written back into the field.
                        if (p1 != null && txtPlayerOneEmail.getText().toString().trim().equalsIgnoreCase(p1.email)) {
                            p1Values.put("userId", p1.parseSelf.getObjectId());
                        }
                        // Army values are sent whenever an army was chosen, independent of
                        // hasFactions.
                        if (a1 != null) {
                            p1Values.put("armyId", a1.parseSelf.getObjectId());
                            p1Values.put("armyName", a1.name);
                        }
                        HashMap<String, String> p2Values = new HashMap<String, String>();
                        p2Values.put("firstName", txtPlayerTwoFirst.getText().toString().trim());
                        p2Values.put("lastName", txtPlayerTwoLast.getText().toString().trim());
                        if (!txtPlayerTwoEmail.getText().toString().trim().equals("")) {
                            p2Values.put("email", txtPlayerTwoEmail.getText().toString().trim());
                        }
                        if (p2 != null && txtPlayerTwoEmail.getText().toString().trim().equalsIgnoreCase(p2.email)) {
                            p2Values.put("userId", p2.parseSelf.getObjectId());
                        }
                        if (a2 != null) {
                            p2Values.put("armyId", a2.parseSelf.getObjectId());
                            p2Values.put("armyName", a2.name);
                        }

                        playerValues.put("player1", p1Values);
                        playerValues.put("player2", p2Values);

                        values.put("players", playerValues);

                        //create casual pairing record
                        BCPCasualPairing.createCasualPairingForUserId(User.getCurrentUser().parseSelf.getObjectId(), values, getContext(), new BCPStringCallback<String>() {
                            @Override
                            public void done(String s, Exception e) {
                                // The response can arrive after the fragment has left its
                                // activity, and then it returns before touching the context or the
                                // fragment manager.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (e != null) {
                                    // On failure the form keeps its contents, so the user can
                                    // press create again.
                                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // On success the screen is replaced by the list under the back
                                // stack name "eventList".
                                CasualPairingListFragment cpListFragment = CasualPairingListFragment.newInstance(1);
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, cpListFragment).addToBackStack("eventList").commit();
                            }
                        });

                    }
                }

            }
        });
        return view;
    }

    /**
     * Trims the chosen player's email and writes it back into the field; for a non-empty email it
     * fetches the matching user, stores a found user in p1 or p2 and overwrites that player's name
     * fields. An empty email makes no request and keeps any earlier match, and a null user leaves
     * the names as typed. Player 1 selects player one and any other value trims player two's
     * field, but the callback only stores a user when player is 2.
     */
    public void lookupPlayer(View grandparentView, int player) {
        String email;
        if(player == 1) {
            email = txtPlayerOneEmail.getText().toString().trim();
            txtPlayerOneEmail.setText(email);
        } else {
            email = txtPlayerTwoEmail.getText().toString().trim();
            txtPlayerTwoEmail.setText(email);
        }
        if(!email.equals("")) {
            progress = new ProgressDialog(getActivity());
            progress.setTitle("Loading");
            progress.setMessage("Loading your information...");
            progress.setCancelable(false);
            progress.show();

            User.getUserForEmail(email, null, new BCPUserCallback<User>() {
                @Override
                public void done(User user, Exception e) {
                    // Both branches dismiss the dialog, so a failed lookup only ends the waiting
                    // state and changes no fields.
                    if (e == null) {
                        if (user != null) {
                            if (player == 1) {
                                p1 = user;
                                txtPlayerOneFirst.setText(user.firstName);
                                txtPlayerOneLast.setText(user.lastName);
                            } else if (player == 2) {
                                p2 = user;
                                txtPlayerTwoFirst.setText(user.firstName);
                                txtPlayerTwoLast.setText(user.lastName);
                            }

                        }
                        progress.dismiss();
                    } else {
                        progress.dismiss();
                    }
                }
            });
        }
    }



    /**
     * Stores the army for player 1, or for player two on any other value, and shows its name in
     * that player's faction field; army must not be null because its name is read.
     */
    public void setFaction(int player, Army army) {
        if(player == 1) {
            a1 = army;
            txtFactionOne.setText(a1.name);
        } else {
            a2 = army;
            txtFactionTwo.setText(a2.name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws.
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
        // The listener reference is dropped so the fragment keeps no hold on the activity after
        // detaching.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
