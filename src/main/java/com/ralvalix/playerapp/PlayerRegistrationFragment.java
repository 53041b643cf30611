/*
 * Shows a dialog form that either edits a player handed over through a sticky EventBus event or
 * registers a new one for TeamRosterContent.currentEvent. onCreateView fills and shapes the form
 * from that event's settings, loads the faction list for the game system, and looks up an existing
 * account when the email field loses focus for a new player. The field p is shared by all steps:
 * null means a new registration. addPlayer reads the form, validates it, then chains save or
 * create, check-in, team add and roster reload before closing the dialog.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.parse.ParseObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Activities that contain this fragment must implement the
 * {@link PlayerRegistrationFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PlayerRegistrationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlayerRegistrationFragment extends DialogFragment {

    public static final String MISSING_FIELDS_MESSAGE = "You must enter a First Name, a Last Name, a Password, and select a Faction to save this player.";
    /**
     * Holds whichever loading dialog was shown last, either for the faction load or for the email
     * lookup. Each new load replaces it, and the callbacks dismiss the current one.
     */
    public ProgressDialog progress;

    private OnFragmentInteractionListener mListener;
    /**
     * Set when the email lookup finds an account. Its names and system ID are then copied into the
     * form.
     */
    private User tempUser;
    /**
     * Player being edited, or null for a new registration. addPlayer sets it after a successful
     * create, so a second press of Save after a later step fails updates that player instead of
     * creating another.
     */
    private Player p;

    public PlayerRegistrationFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, because the player to edit reaches the fragment as a sticky EventBus
     * event rather than as fragment arguments.
     */
    public static PlayerRegistrationFragment newInstance() {
        PlayerRegistrationFragment fragment = new PlayerRegistrationFragment();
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
        final View v = inflater.inflate(R.layout.fragment_player_registration, container, false);
        // Reset on each view creation, so a recreated form with no sticky event starts as a new
        // registration.
        p = null;

        final EditText emailEditText = (EditText)v.findViewById(R.id.editText2);
        final EditText firstNameEditText = (EditText)v.findViewById(R.id.editText3);
        final EditText lastNameEditText = (EditText)v.findViewById(R.id.editText6);
        final EditText teamNameEditText = (EditText)v.findViewById(R.id.editText7);
        final EditText passwordEditText = (EditText)v.findViewById(R.id.editText8);
        final EditText systemIdEditText = (EditText)v.findViewById(R.id.systemIdText);
        final TextView systemIdLabel = (TextView)v.findViewById(R.id.systemIdLabel);
        final TextView factionLabel = (TextView)v.findViewById(R.id.textView28);
        final TextView passwordLabel = (TextView)v.findViewById(R.id.textView29);
        final Spinner factionSpinner = (Spinner )v.findViewById(R.id.spinner4);
        try {
            // removeStickyEvent returns the posted Player and consumes it, so the next opening of
            // the dialog only edits a player if one is posted again.
            p = EventBus.getDefault().removeStickyEvent(Player.class);
            // Prefill happens only when the player has a user. The player's faction is applied
            // later, once the faction list has loaded.
            if (p != null && p.user != null) {
                emailEditText.setText(p.email);
                firstNameEditText.setText(p.user.firstName);
                lastNameEditText.setText(p.user.lastName);
                teamNameEditText.setText(p.teamName);

                if (p.systemId != null) {
                    systemIdEditText.setText(p.systemId);
                }
            }

            // Relies on TeamRosterContent.currentEvent and its game system being set. If any step
            // in this block throws, the catch below resets p, and the form then treats its input
            // as a new player.
            if (!TeamRosterContent.currentEvent.gameSystem.usesSystemId) {
                systemIdEditText.setVisibility(View.GONE);
                systemIdLabel.setVisibility(View.GONE);
            } else {
                systemIdEditText.setVisibility(View.VISIBLE);
                systemIdLabel.setVisibility(View.VISIBLE);
                // When the game system gives no name, the label keeps its layout text.
                if (TeamRosterContent.currentEvent.gameSystem.systemIdName != null) {
                    systemIdLabel.setText(TeamRosterContent.currentEvent.gameSystem.systemIdName);
                }
            }

            if (!TeamRosterContent.currentEvent.passwordsEnabled) {
                passwordEditText.setVisibility(View.GONE);
                passwordLabel.setVisibility(View.GONE);
            } else {
                passwordEditText.setVisibility(View.VISIBLE);
                passwordLabel.setVisibility(View.VISIBLE);
            }


            // A non-cancelable dialog blocks the form while the armies for the game system load.
            // It is dismissed first thing in the callback, whether or not the load succeeded.
            if (TeamRosterContent.currentEvent.gameSystem.hasFactions) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle("Loading");
                progress.setMessage("Loading your information...");
                progress.setCancelable(false);
                progress.show();

                Army.loadAllArmiesForSystem(TeamRosterContent.currentEvent.gameSystem, new BCPArrayCallback<ArrayList>() {
                    // On error, no adapter is set and the spinner stays empty. No faction can then
                    // be selected, so addPlayer rejects the save.
                    public void done(ArrayList armies, Exception e) {
                        try {
                            progress.dismiss();
                            if (e == null) {
                                ArrayList<String> armyNames = new ArrayList<String>();
                                int playerSelectedIndex = 0;
                                for (int i = 0; i < armies.size(); i++) {
                                    Army a = new Army((ParseObject)armies.get(i));
                                    armyNames.add(a.name);
                                }

                                // With no armies the spinner is hidden but its label stays.
                                // getSelectedItem in addPlayer is then null, the faction becomes
                                // "", and the save is refused.
                                if (armyNames.size() == 0) {
                                    factionSpinner.setVisibility(View.GONE);
                                }
                                else {
                                    factionSpinner.setVisibility(View.VISIBLE);

                                    ArrayAdapter<String> dataAdapter;
                                    dataAdapter = new ArrayAdapter<String>(getContext(),
                                            android.R.layout.simple_spinner_item, armyNames);
                                    factionSpinner.setAdapter(dataAdapter);
                                }

                                // Preselects the player's faction by a case-insensitive name
                                // match, falling back to index 0. For example, with armies "Orks"
                                // and "Eldar" and armyName "eldar", index 1 is selected. getCount
                                // is 0 when no adapter was set.
                                if (p != null) {
                                    for (int i = 0; i < factionSpinner.getCount(); i++) {
                                        if (factionSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.armyName)) {
                                            playerSelectedIndex = i;
                                            break;
                                        }
                                    }

                                    factionSpinner.setSelection(playerSelectedIndex);
                                }
                            }
                        } catch (Exception ex2) { }
                    }
                });
            }
            else {
                // Both the spinner and its label are hidden. addPlayer then sends an empty faction
                // name, which is accepted because the system has no factions.
                factionSpinner.setVisibility(View.GONE);
                factionLabel.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            p = null;
        }

        // When focus leaves the email field during a new registration, a non-empty email is first
        // checked against the displayed roster and then looked up as an existing account.
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // This v is the email field, which shadows the outer view. The other fields
                    // are found from its grandparent, so the layout must keep the email field two
                    // levels below a container holding them all.
                    View pRegistrationLayout = (View)(v.getParent().getParent());
                    final EditText emailText = (EditText)pRegistrationLayout.findViewById(R.id.editText2);
                    final EditText firstName = (EditText)pRegistrationLayout.findViewById(R.id.editText3);
                    final EditText lastName = (EditText)pRegistrationLayout.findViewById(R.id.editText6);
                    final EditText systemIdText = (EditText)pRegistrationLayout.findViewById(R.id.systemIdText);
                    // The check p == null keeps the lookup from overwriting names while an
                    // existing player is being edited.
                    if (!emailText.getText().toString().equals("") && p == null) {
                        for (int i = 0; i < RosterContent.DISPLAYED_PLAYERS.size(); i++) {
                            // The comparison is exact and case-sensitive, and entries without a
                            // player are skipped. On a match the email is cleared and no lookup is
                            // made.
                            if (RosterContent.DISPLAYED_PLAYERS.get(i).player != null && emailText.getText().toString().equals(RosterContent.DISPLAYED_PLAYERS.get(i).player.email)) {
                                emailText.setText("");
                                Toast.makeText(getActivity().getApplicationContext(), "That player already exists in this event.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        progress = new ProgressDialog(getActivity());
                        progress.setTitle("Loading");
                        progress.setMessage("Loading your information...");
                        progress.setCancelable(false);
                        progress.show();
                        User.getUserForEmail(emailText.getText().toString(), TeamRosterContent.currentEvent.gameSystem.systemIdName, new BCPUserCallback<User>() {
                            public void done(User u, Exception e) {
                                // When no account matches (u is null), the typed names stay as
                                // they are. An error only dismisses the dialog.
                                if (e == null) {
                                    if (u != null) {
                                        tempUser = u;
                                        firstName.setText(tempUser.firstName);
                                        lastName.setText(tempUser.lastName);
                                        systemIdText.setText(tempUser.systemId);
                                    }

                                    progress.dismiss();
                                }
                                else {
                                    progress.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        });

        // The clicked button is passed as the view, so addPlayer finds the fields from the
        // button's grandparent. The button must therefore sit at the same depth as the email
        // field. Saving from here always checks the player in.
        Button saveButton = (Button)v.findViewById(R.id.button2);
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                addPlayer(true, view);
            }
        });

        return v;
    }

    /**
     * Forwards the uri to the host activity, and does nothing once the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Validates the form, then updates p or creates a new player. With checkin, the player is
     * checked in and added to TeamRosterContent.teamPlayer. Finally the roster reloads and the dialog
     * closes. view must be two levels below the form's input container, as with the email field.
     */
    public void addPlayer(final boolean checkin, View view) {
        // The fields are located relative to the passed view, not the fragment's root, so the
        // view's grandparent must contain every field.
        View pRegistrationLayout = (View)(view.getParent().getParent());
        EditText emailEditText = (EditText)pRegistrationLayout.findViewById(R.id.editText2);
        EditText firstNameEditText = (EditText)pRegistrationLayout.findViewById(R.id.editText3);
        EditText lastNameEditText = (EditText)pRegistrationLayout.findViewById(R.id.editText6);
        EditText teamNameEditText = (EditText)pRegistrationLayout.findViewById(R.id.editText7);
        final EditText passwordEditText = (EditText)pRegistrationLayout.findViewById(R.id.editText8);
        EditText systemIdEditText = (EditText)pRegistrationLayout.findViewById(R.id.systemIdText);
        Spinner factionSpin = (Spinner )pRegistrationLayout.findViewById(R.id.spinner4);

        final String email = emailEditText.getText().toString();
        final String firstName = firstNameEditText.getText().toString();
        final String lastName = lastNameEditText.getText().toString();
        final String teamName = teamNameEditText.getText().toString();
        // A missing system ID field yields an empty string rather than an exception.
        final String systemId = systemIdEditText != null ? systemIdEditText.getText().toString() : "";

        String selectedArmy;
        // The selected army is read only when the game system has factions. Otherwise an empty
        // name is used.
        if (TeamRosterContent.currentEvent.gameSystem.hasFactions) {
            // No item is selected when the faction list failed to load or was empty
            Object selectedItem = factionSpin.getSelectedItem();
            selectedArmy = selectedItem != null ? selectedItem.toString() : "";
        }
        else {
            selectedArmy = "";
        }

        final String armyName = selectedArmy;
        final String passwordText = passwordEditText.getText().toString();
        // First and last name are required, and a faction is required only for systems with
        // factions. Email and team name may be empty. The PIN is checked separately, so its
        // message differs from the one in the else branch.
        if (!firstName.equals("") && !lastName.equals("") &&
                (!armyName.equals("") || !TeamRosterContent.currentEvent.gameSystem.hasFactions)){
            if (TeamRosterContent.currentEvent.passwordsEnabled && passwordText.equals("")) {
                Toast.makeText(getActivity().getApplicationContext(), "You must enter an Event PIN to save this player.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Only email, faction and team are copied onto the existing player before it is saved.
            if (p != null) {
                p.email = email;
                p.armyName = armyName;
                p.teamName = teamName;

                final PlayerRegistrationFragment currentFragment = this;
                // Steps run in order: save, set password, check in, add to the team roster,
                // reload, dismiss. The dialog stays open until the last step runs; a failed step
                // shows its error and stops there.
                p.save(new BCPPlayerCallback<Player>() {
                    public void done(Player player, Exception e) {
                        if (e != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving this player: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // changePassword takes no callback, so the chain continues as soon as the
                        // call returns.
                        p.changePassword(passwordText);
                        if (checkin) {
                            p.checkIn(new BCPStringCallback<String>() {
                                public void done(String s, Exception e) {
                                    if (e != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while checking in this player: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Runs only after check-in succeeds. Failure at any step
                                    // leaves the dialog open with an error toast.
                                    TeamRosterContent.teamPlayer.addPlayer(p, new BCPStringCallback<String>() {
                                        public void done(String s2, Exception e2) {
                                            if (e2 != null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while adding this player to the team: " + e2.getMessage(), Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // The roster for the current event and team is
                                            // reloaded before the dialog closes, so the list shows
                                            // the change.
                                            TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.teamPlayer);
                                            currentFragment.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                        else {
                            // Without check-in, the save goes straight to reload and dismiss.
                            TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.teamPlayer);
                            currentFragment.dismiss();
                        }
                    }
                });
            }
            else {
                // An ended event blocks only new registrations. Edits to existing players still go
                // through the branch above.
                if (TeamRosterContent.currentEvent.ended) {
                    Toast.makeText(getActivity().getApplicationContext(), "You cannot add players after an event has ended.", Toast.LENGTH_SHORT).show();
                    return;
                }

                final PlayerRegistrationFragment currentFragment = this;
                // The entered system ID is sent together with the game system's name for it. The
                // PIN text is passed at creation, so no separate password step is needed here.
                Player.createNewPlayer(firstName, lastName, email, armyName, teamName, passwordText, TeamRosterContent.currentEvent.eventId, systemId, TeamRosterContent.currentEvent.gameSystem.systemIdName, new BCPPlayerCallback<Player>() {
                    public void done(Player player, Exception e) {
                        if (e != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving this player: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Keeping the created player means a retry after a failed check-in or team
                        // add updates this player rather than creating a duplicate.
                        p = player;
                        if (checkin) {
                            // Follows the same chain as the update branch: check in, add to the
                            // team, reload, then dismiss.
                            p.checkIn(new BCPStringCallback<String>() {
                                public void done(String s, Exception e) {
                                    if (e != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while checking in this player: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    TeamRosterContent.teamPlayer.addPlayer(p, new BCPStringCallback<String>() {
                                        public void done(String s2, Exception e2) {
                                            if (e2 != null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while adding this player to the team: " + e2.getMessage(), Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.teamPlayer);
                                            currentFragment.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                        else {
                            TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.teamPlayer);
                            currentFragment.dismiss();
                        }
                    }
                });
            }
        }
        else {
            // This message is shown when a name is blank, or when no faction is chosen for a
            // system with factions.
            Toast.makeText(getActivity().getApplicationContext(), (TeamRosterContent.currentEvent.gameSystem.hasFactions ? "You must enter a First Name, a Last Name, and select a Faction to save this player." : "You must enter a First Name and a Last Name to save this player."), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching throws a RuntimeException.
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
        // Cleared so that onButtonPressed never calls an activity the fragment has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
