/*
 * "Player Details" screen for the signed-in user's player in one event, found from the event id in
 * the arguments. onCreateView shows a blocking progress dialog and loads the player; the first
 * result is kept in player and drives showPlayer, savePin and viewList, which each do nothing
 * until it is set. playerName also marks whether the view still exists: onDestroyView clears it,
 * so a load that finishes late does not write into discarded views. viewList opens an HTML list in
 * the host's flContent container, or hands a list file to PDFActivity through a sticky EventBus
 * String.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * "Player Details": the signed-in user's player in an event. Shows name, faction and team, changes
 * the event PIN, and opens the player's list.
 */
public class PlayerEdit extends Fragment {

    private static final String ARG_EVENT_ID = "event-id";
    private String eventId;
    /**
     * Null until a load returns at least one player.
     */
    private Player player;
    /**
     * Shared by the load and the PIN save; savePin replaces it with a new dialog.
     */
    private ProgressDialog progress;

    private TextView playerName;
    private TextView playerArmy;
    private TextView playerTeam;
    private TextView pinLabel;
    private EditText txtPin;
    private Button savePinButton;

    private OnFragmentInteractionListener mListener;

    public PlayerEdit() {
        // Required empty public constructor
    }

    public static PlayerEdit newInstance(String eventId) {
        PlayerEdit fragment = new PlayerEdit();
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            eventId = getArguments().getString(ARG_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_player_edit, container, false);
        getActivity().setTitle("Player Details");

        playerName = (TextView) v.findViewById(R.id.playerName);
        playerArmy = (TextView) v.findViewById(R.id.playerArmy);
        playerTeam = (TextView) v.findViewById(R.id.playerTeam);
        pinLabel = (TextView) v.findViewById(R.id.pinLabel);
        txtPin = (EditText) v.findViewById(R.id.eventPassword);
        savePinButton = (Button) v.findViewById(R.id.savePinButton);
        Button viewListButton = (Button) v.findViewById(R.id.viewListButton);

        // Not cancelable, so only the load callback closes it.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Loading your player details...");
        progress.setCancelable(false);
        progress.show();

        // The raw list is cast per element; when several players come back, only the first is
        // used.
        Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList players, Exception e) {
                progress.dismiss();
                // An empty result counts as a failure. The toast is skipped once the fragment is
                // no longer attached.
                if (e == null && players.size() > 0) {
                    player = (Player) players.get(0);
                    showPlayer();
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to load your player details.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Both buttons read the player field at click time, so clicks before the load finishes are
        // ignored by the methods' guards.
        savePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePin();
            }
        });

        viewListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewList();
            }
        });

        return v;
    }

    /**
     * Fills the screen from the loaded player. The PIN controls are hidden for events without
     * PINs.
     */
    private void showPlayer() {
        // Null here means onDestroyView ran before the load returned.
        if (playerName == null) {
            return;
        }
        playerName.setText(player.getFullName());
        playerArmy.setText(player.armyName != null ? player.armyName : "");
        playerTeam.setText(player.teamName != null ? player.teamName : "");
        // With no event on the player, the PIN controls stay visible; only an event with
        // passwordsEnabled false hides all three.
        if (player.event != null && !player.event.passwordsEnabled) {
            pinLabel.setVisibility(View.GONE);
            txtPin.setVisibility(View.GONE);
            savePinButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the new PIN on the player and saves the player through savePlayerInfoForEvent.
     */
    private void savePin() {
        if (player == null) {
            return;
        }
        String pin = txtPin.getText().toString();
        // Whitespace-only input is refused, but the untrimmed text is what is passed on, so " 1234
        // " keeps its spaces.
        if (pin.trim().equals("")) {
            Toast.makeText(getActivity(), "You must enter a PIN to save.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The PIN is set on the player before save is called, so the save carries it.
        player.changePassword(pin);

        progress = new ProgressDialog(getActivity());
        progress.setTitle("Saving");
        progress.setMessage("Saving your PIN...");
        progress.setCancelable(false);
        progress.show();

        // Taken before the asynchronous save, because getActivity() can be null by the time the
        // callback runs.
        final Context context = getActivity().getApplicationContext();
        player.save(new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player result, Exception e) {
                progress.dismiss();
                if (e == null) {
                    Toast.makeText(context, "Save successful!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "An error occured while saving your PIN.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * An HTML list opens in-app; otherwise the list file is shown by PDFActivity, as the roster
     * does.
     */
    private void viewList() {
        if (player == null) {
            return;
        }
        // HTML takes precedence when a player has both an HTML list and a list file.
        if (player.armyListHtml != null && !player.armyListHtml.equals("")) {
            HtmlListFragment listFragment = HtmlListFragment.newInstance(player.armyListHtml);
            // Added to the back stack, so Back returns to this screen; the host activity must have
            // an flContent container.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flContent, listFragment).addToBackStack(null).commit();
        } else if (player.armyList != null && !player.armyList.equals("")) {
            // Posted before startActivity, because PDFActivity reads and removes the sticky String
            // in its onCreate.
            EventBus.getDefault().postSticky(player.armyList);
            Intent intent = new Intent(getActivity(), PDFActivity.class);
            startActivity(intent);
        } else {
            // Reached when both the HTML list and the list file are null or empty.
            Toast.makeText(getActivity(), "No list found for " + player.getFullName() + ".", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        // Marks the view as gone for showPlayer, since the load callback keeps a reference to this
        // fragment.
        playerName = null;
        super.onDestroyView();
    }

    /**
     * Forwards a Uri to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws.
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
