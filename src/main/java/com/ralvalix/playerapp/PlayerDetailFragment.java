/*
 * Check-in dialog: a player confirms their details and is marked as checked in for an event.
 * onCreateView takes the Player and FullEvent that were posted as sticky EventBus events and fills
 * the form from the player. It shows the system-id, password and faction fields according to the
 * event and its game system. When the game system has factions, they load in the background behind
 * a progress dialog and fill the spinner, with the player's army preselected. The check-in button
 * checks the required fields, copies them into the player, saves it and dismisses the dialog on
 * success. The host activity must implement OnFragmentInteractionListener or onAttach throws.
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

import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link PlayerDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlayerDetailFragment extends DialogFragment {

    /**
     * The player being checked in, taken off the sticky bus in onCreateView; while it is null the
     * button passes validation but saves nothing.
     */
    private Player p;
    /**
     * Shown only when a name or faction is missing and a password is also required and empty; an
     * empty password alone does not block check-in.
     */
    public static final String MISSING_FIELDS_MESSAGE = "You must enter a First Name, a Last Name, a Password, and select a Faction to check in.";
    private OnFragmentInteractionListener mListener;
    /**
     * Read from the sticky bus and kept there; both onCreateView and the button click read its
     * game-system and password flags.
     */
    private FullEvent event;
    /**
     * Public so the faction-load callback can dismiss the same dialog it was shown with.
     */
    public ProgressDialog progress;

    public PlayerDetailFragment() {
        // Required empty public constructor
    }
    /**
     * Takes no arguments; the Player and FullEvent must be posted as sticky events before the
     * dialog is shown, because onCreateView reads them from the bus.
     */
    public static PlayerDetailFragment newInstance() {
        return new PlayerDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player_detail, container, false);
        final EditText email = (EditText) view.findViewById(R.id.editText2);
        // Shown but locked; its text is still read on click and saved back to the player.
        email.setEnabled(false);
        final EditText firstName = (EditText) view.findViewById(R.id.editText3);
        final EditText lastName = (EditText) view.findViewById(R.id.editText6);
        final EditText teamName = (EditText) view.findViewById(R.id.editText7);
        final EditText password = (EditText) view.findViewById(R.id.editText8);
        final EditText systemId = (EditText) view.findViewById(R.id.systemIdText);
        final TextInputLayout systemIdLabel = (TextInputLayout) view.findViewById(R.id.systemIdLabel);
        final TextView factionLabel = (TextView) view.findViewById(R.id.textView28);
        final Spinner faction = (Spinner) view.findViewById(R.id.spinner4);

        try {
            // Removing the Player consumes it, so a later inflate finds none. The FullEvent stays
            // posted, so a recreated dialog still has the event its check-in reads. If no
            // FullEvent was posted, event is null and the dereference below throws into the outer
            // catch, which clears p.
            p = EventBus.getDefault().removeStickyEvent(Player.class);
            event = EventBus.getDefault().getStickyEvent(FullEvent.class);

            // With no player or no user, the fields stay blank and the faction list gets no
            // preselection.
            if (p == null || p.user == null) {
            } else {
                email.setText(p.email);
                firstName.setText(p.user.firstName);
                lastName.setText(p.user.lastName);
                teamName.setText(p.teamName);
                if (p.systemId != null) {
                    systemId.setText(p.systemId);
                }

            }

            // The hint falls back to the layout's own hint when the game system gives no system-id
            // name.
            if (event.gameSystem.usesSystemId) {
                systemId.setVisibility(View.VISIBLE);
                systemIdLabel.setVisibility(View.VISIBLE);
                if (event.gameSystem.systemIdName != null) {
                    systemIdLabel.setHint(event.gameSystem.systemIdName);
                }
            } else {
                systemId.setVisibility(View.GONE);
                systemIdLabel.setVisibility(View.GONE);
            }

            // Hidden when the event has passwords off or scores without passwords; the click
            // handler still reads the hidden field.
            if ( !event.passwordsEnabled || event.passwordlessScoring ) {
                password.setVisibility(View.GONE);
            } else {
                password.setVisibility(View.VISIBLE);
            }

            // The progress dialog cannot be cancelled, so it stays until the load callback
            // dismisses it.
            if (event.gameSystem.hasFactions) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle("Loading");
                progress.setMessage("Loading your information...");
                progress.setCancelable(false);
                progress.show();

                Army.loadAllArmiesForSystem(event.gameSystem, new BCPArrayCallback<ArrayList>() {
                    @Override
                    public void done(ArrayList list, Exception e) {
                        try {
                            progress.dismiss();
                            if (e == null) {
                                ArrayList<String> factionNames = new ArrayList<String>();
                                // Each result is wrapped in an Army only to read its name for the
                                // spinner.
                                for (int i = 0; i < list.size(); i++) {
                                    ParseObject armyFromList = (ParseObject) list.get(i);
                                    Army army = new Army(armyFromList);
                                    factionNames.add(army.name);
                                }

                                // With no factions only the spinner is hidden; its label stays
                                // visible.
                                if (factionNames.size() == 0) {
                                    faction.setVisibility(View.GONE);
                                } else {
                                    faction.setVisibility(View.VISIBLE);
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, factionNames);

                                    faction.setAdapter(adapter);
                                }

                                if (p == null) {
                                } else {
                                    // Matches ignoring case and falls back to index 0, so with
                                    // items ["Elves","Orcs"] an armyName of "orcs" selects 1 and
                                    // "Dwarves" selects 0.
                                    int defaultSelection = 0;
                                    for (int i = 0; i < faction.getCount(); i++) {
                                        String factionName = faction.getItemAtPosition(i).toString();
                                        if (factionName.equalsIgnoreCase(p.armyName)) {
                                            defaultSelection = i;
                                            break;
                                        }
                                    }

                                    faction.setSelection(defaultSelection);
                                }
                            }
                        } catch (Exception e2) {
                        }
                    }
                });
            } else {
                // The game system has no factions, so both the spinner and its label are hidden.
                faction.setVisibility(View.GONE);
                factionLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            //Something went wrong. Player is probably null.
            p = null;
        }

        Button logInButton = (Button) view.findViewById(R.id.button2);
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up again from the button's grandparent, so the button must
                // stay exactly two levels below a view that contains all these ids.
                View viewP = (View) v.getParent().getParent();
                final EditText email = (EditText) viewP.findViewById(R.id.editText2);
                final EditText firstName = (EditText) viewP.findViewById(R.id.editText3);
                final EditText lastName = (EditText) viewP.findViewById(R.id.editText6);
                final EditText teamName = (EditText) viewP.findViewById(R.id.editText7);
                final EditText password = (EditText) viewP.findViewById(R.id.editText8);
                final EditText systemIdText = (EditText) viewP.findViewById(R.id.systemIdText);
                final Spinner faction = (Spinner) viewP.findViewById(R.id.spinner4);

                String em = email.getText().toString();
                String fN = firstName.getText().toString();
                String lN = lastName.getText().toString();
                String tN = teamName.getText().toString();
                // Stays empty when the system-id view is not found, which then counts as a missing
                // id in the check below.
                String systemId = "";
                if (systemIdText != null) {
                    systemId = systemIdText.getText().toString();
                }
                String pwd = "";
                String f = "";
                // The faction is read only when the game system has factions. Otherwise f stays ""
                // and that empty string is saved as the army name. With no faction loaded, nothing
                // is selected and f stays "", which asks for a faction below.
                if (event.gameSystem.hasFactions && faction.getSelectedItem() != null) {
                    f = faction.getSelectedItem().toString();
                }

                // Read even when the field is hidden, in which case it carries whatever text the
                // field holds.
                pwd = password.getText().toString();
                // Blocks on a missing first or last name, or on a missing faction when factions
                // apply; for example first "Ann", last "" stops here.
                if (fN.equals("") || lN.equals("") || (f.equals("") && event.gameSystem.hasFactions) ) {
                    // Picks the message only: the password wording appears when a password is
                    // needed and empty, otherwise the wording depends on whether factions apply.
                    if (event.passwordsEnabled && !event.passwordlessScoring && pwd.equals("")) {
                        Toast toast = Toast
                                .makeText(
                                        getActivity()
                                                .getApplicationContext(),
                                        MISSING_FIELDS_MESSAGE, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast toast = Toast
                                .makeText(
                                        getActivity()
                                                .getApplicationContext(),
                                       event.gameSystem.hasFactions ? "You must enter a First Name, a Last Name, and select a Faction to check in." : "You must enter a First Name and a Last Name to check in.",
                                        Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // An empty id blocks only when the game system requires one and names it; with
                    // systemIdName null an empty id passes.
                    if (systemId != null && systemId.equals("") && event.gameSystem.systemIdRequired && event.gameSystem.systemIdName != null) {
                        Toast toast = Toast
                                .makeText(
                                        getActivity()
                                                .getApplicationContext(),
                                "You must enter a " + event.gameSystem.systemIdName + " to check in.",
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Every field read above is copied onto the player and the player is
                        // marked checked in before saving.
                        if (p != null) {
                            p.email = em;
                            p.armyName = f;
                            p.teamName = tN;
                            p.systemId = systemId;
                            p.checkedIn = true;
                            // The password is passed as read, even when its field was hidden.
                            p.changePassword(pwd);

                            // Kept so the save callback can dismiss this dialog; inside the
                            // callback, "this" is the callback.
                            final PlayerDetailFragment currentFragment = PlayerDetailFragment.this;
                            p.save(new BCPPlayerCallback<Player>() {
                                @Override
                                public void done(Player object, Exception e) {
                                    // On success the dialog closes; on error it stays open for
                                    // another try, with the player's fields already changed in
                                    // memory.
                                    if (e == null) {
                                        Toast toast = Toast
                                                .makeText(
                                                        getActivity(),
                                                        "Successfully checked in for event!.",
                                                        Toast.LENGTH_SHORT);
                                        toast.show();
                                        currentFragment.dismiss();
                                    } else {
                                        Toast toast = Toast
                                                .makeText(
                                                        getActivity(),
                                                        "An error occured while checking you in for this event.",
                                                        Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }
                            });
                        }
                    }
                }

            }
        });

        return view;
    }

    /**
     * Forwards the uri to the host only while it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binds the host as listener and fails fast when it does not implement the interface.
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
        // Dropped on detach so onButtonPressed does nothing afterwards.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
