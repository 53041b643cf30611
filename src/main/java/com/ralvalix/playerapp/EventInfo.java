/*
 * Shows one event's details and sends the user to its related screens: roster, placings, pairings,
 * pods, player details, an external link, a map and sharing. onCreate reads the event id from the
 * arguments. onCreateView then inflates the layout, shows a blocking progress dialog and loads the
 * event asynchronously. Nested callbacks load the sub-events and the user's player record, and
 * they fill the fields (currentEvent, subEvents, player, eventLocation) that onClick and the
 * check-in logic read later. A check-in may ask for fine location; once it is granted, the first
 * location fix goes to checkDistance, which opens the player detail dialog within 5000 m. onAttach
 * must run first so that mLocationManager is set.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EventInfo.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EventInfo#newInstance} factory method to
 * create an instance of this fragment.
 */

public class EventInfo extends Fragment implements View.OnClickListener, LocationListener {
    /**
     * Set in onAttach from the host context and cleared in onDetach, so onButtonPressed must
     * null-check it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * newInstance writes the event id under this key and onCreate reads it back, so both sides
     * must use this constant.
     */
    private static final String ARG_EVENT_ID = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Last device coordinates from onLocationChanged. A value of 0.0 also means no fix yet, so
     * checkDistance returns early while either one is 0.0.
     */
    double currentLatitude = 0.0;
    double currentLongitude = 0.0;

    /**
     * Assigned in onAttach. onRequestPermissionsResult uses it to start location updates and
     * onLocationChanged uses it to stop them.
     */
    LocationManager mLocationManager;
    /**
     * Filled only when loadAllSubEvents returns a non-empty list without error; otherwise it stays
     * null, and the pods case in onClick then does nothing.
     */
    ArrayList<FullEvent> subEvents;

    // Arguments
    private String eventId;

    /**
     * The framework recreates fragments through this no-argument constructor, so inputs travel in
     * the arguments bundle set by newInstance rather than as constructor parameters.
     */
    public EventInfo() {
        // Required empty public constructor
    }

    /**
     * Null until the event load succeeds. onClick refuses every button while it is null, and
     * checkInOpen dereferences it.
     */
    private FullEvent currentEvent;
    /**
     * Posted as a sticky EventBus event by the team roster and team captain PIN cases in onClick.
     */
    private TeamPlayer currentTeamPlayer;
    Button pairingsButton;
    Button checkInButton;
    Button playerDetailButton;
    Button podsButton;
    /**
     * One reference shared by the loading dialog and the location dialog.
     * onRequestPermissionsResult replaces it, and onLocationChanged dismisses whichever one it
     * currently holds.
     */
    private ProgressDialog progress;
    private ImageLoader imageLoader;
    /**
     * The first player record returned for this user and event, set in the player-load callback.
     * The check-in paths test it for null before opening the detail dialog.
     */
    Player player;

    /**
     * Copied from the loaded event only when the user is a player in it. checkDistance also needs
     * its coordinate before it can measure anything.
     */
    Location eventLocation = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param eventid The event id.
     * @return A new instance of fragment EventInfo.
     */
    public static EventInfo newInstance(String eventid) {
        // The id goes into the arguments bundle, not a field, because arguments survive the
        // framework recreating the fragment.
        EventInfo fragment = new EventInfo();
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, eventid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, eventId stays null and is passed unchanged to loadEventWithEventId.
        if (getArguments() != null) {
            eventId = getArguments().getString(ARG_EVENT_ID);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_event_info, container, false);
        // An exception thrown synchronously while binding views ends setup at that line. The empty
        // catch below ignores it and the inflated view is still returned, so buttons after the
        // failing line get no listener. Exceptions inside the asynchronous callbacks are not
        // covered by this try.
        try {
            imageLoader = new ImageLoader(container.getContext());
            final ImageView iViewNotSponsored = (ImageView) rootView.findViewById(R.id.eventInfoImage);
            final ImageView iViewSponsored = (ImageView) rootView.findViewById(R.id.eventSponsoredImage);
            final TextView nameEditor = (TextView) rootView.findViewById(R.id.infoEventName);
            final TextView descriptionEditor = (TextView) rootView.findViewById(R.id.infoEventDescription);
            Button btnPlacings = (Button) rootView.findViewById(R.id.placingsButton);

            // The team captain label, PIN button and team roster button start hidden, and this
            // method never makes them visible again.
            Button btnTeamCptPIN = (Button) rootView.findViewById(R.id.teamCptPINbtn);
            TextView lblTeamCapt = (TextView) rootView.findViewById(R.id.txtTeamCaptLabel);
            lblTeamCapt.setVisibility(View.GONE);
            btnTeamCptPIN.setOnClickListener(this);
            btnTeamCptPIN.setVisibility(View.GONE);
            Button btnTeamRoster = (Button) rootView.findViewById(R.id.teamRosterbtn);
            btnTeamRoster.setOnClickListener(this);
            btnTeamRoster.setVisibility(View.GONE);
            playerDetailButton = (Button) rootView.findViewById(R.id.playerDetailButton);
            pairingsButton = (Button) rootView.findViewById(R.id.pairingsButton);
            checkInButton = (Button) rootView.findViewById(R.id.checkInButton);
            // The check-in and pods buttons start hidden; only the load callbacks below reveal
            // them, once their data arrives.
            checkInButton.setVisibility(View.GONE);
            podsButton = (Button) rootView.findViewById(R.id.podsButton);
            podsButton.setVisibility(View.GONE);
            podsButton.setOnClickListener(this);
            // The dialog is not cancelable, so the screen stays blocked until a callback dismisses
            // it. Each outcome of the event load and of the player load calls dismiss: load
            // failure, player-load error, not a player, and player.
            progress = new ProgressDialog(getActivity());
            progress.setTitle("Loading");
            progress.setMessage("Loading your information...");
            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progress.show();
            // This is the same view as the playerDetailButton field, looked up again as a final
            // local so the player callback can change its label.
            final Button btnPlayerDetailButton = (Button) rootView.findViewById(R.id.playerDetailButton);
            btnPlayerDetailButton.setOnClickListener(this);

            final Button btnRoster = (Button) rootView.findViewById(R.id.rosterButton);
            btnRoster.setOnClickListener(this);

            // Runs asynchronously. This callback is the only place currentEvent is set, and it
            // starts two more loads (sub-events and the player record) whose callbacks may finish
            // in either order.
            FullEvent.loadEventWithEventId(this.eventId, new BCPFullEventCallback<FullEvent>() {
                @Override
                public void done(FullEvent fEvent, Exception e) {
                    if(e == null) {
                        currentEvent = fEvent;
                        // getActivity() is null if the fragment detached before the load finished,
                        // and then setTitle throws inside the callback.
                        if(fEvent.eventName != null) {
                            nameEditor.setText(fEvent.eventName);
                            getActivity().setTitle(fEvent.eventName);
                        }

                        if(fEvent.eventDescription != null) {
                            descriptionEditor.setText(fEvent.eventDescription);
                        }

                        // A sponsored event shows its photo in the separate sponsored view.
                        // Otherwise the regular view shows it and the sponsored view is hidden.
                        if(fEvent.photoUrl != null) {
                            if(!fEvent.sponsored) {
                                imageLoader.DisplayImage(fEvent.photoUrl, iViewNotSponsored);
                                iViewSponsored.setVisibility(View.GONE);
                            }
                            else {
                                iViewSponsored.setVisibility(View.VISIBLE);
                                imageLoader.DisplayImage(fEvent.photoUrl, iViewSponsored);
                            }

                            // Roster and placings visibility is adjusted only inside the photo
                            // branch, so for an event without a photo both keep their layout
                            // visibility. Example: hideRoster true and started false makes both
                            // invisible; once started is true, both become visible.
                            if(currentEvent.hideRoster && !currentEvent.started) {
                                btnRoster.setVisibility(View.INVISIBLE);
                                btnPlacings.setVisibility(View.INVISIBLE);
                            }
                            else {
                                btnRoster.setVisibility(View.VISIBLE);
                                btnPlacings.setVisibility(View.VISIBLE);
                            }
                        }

                        // Only an error-free, non-empty result reveals the pods button and stores
                        // subEvents. An empty list changes nothing.
                        currentEvent.loadAllSubEvents(new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList results, Exception e) {
                                if(e == null) {
                                    if(results.size() > 0) {
                                        podsButton.setVisibility(View.VISIBLE);
                                        subEvents = results;
                                    }
                                }
                            }
                        });

                        // A team event hides the main navigation buttons and shows a dialog whose
                        // single button opens the event's web page, built from currentEvent.url.
                        if(currentEvent.teamEvent) {
                            btnRoster.setVisibility(View.INVISIBLE);
                            btnPlacings.setVisibility(View.INVISIBLE);
                            pairingsButton.setVisibility(View.INVISIBLE);
                            checkInButton.setVisibility(View.INVISIBLE);
                            playerDetailButton.setVisibility(View.INVISIBLE);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setTitle("Teams Event")
                                    .setMessage("Team Events are not currently supported in-app.")
                                    .setPositiveButton("Open in Web", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://eventhub.example/event/" + currentEvent.url));
                                            startActivity(intent);
                                        }

                                    });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }

                        // The player lookup sets the role of the player-detail button. Zero
                        // results means the user is not in the event, so the button becomes a
                        // purchase link. Otherwise the first result is used as the user's player
                        // record.
                        Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList results, Exception e) {
                                if(e == null) {
                                    // Stored on the event so onClick can branch on it later;
                                    // onClick reads it from currentEvent rather than from this
                                    // callback.
                                    currentEvent.userIsPlayer = results.size() > 0;
                                    if(!currentEvent.userIsPlayer) {
                                        btnPlayerDetailButton.setText("Purchase Ticket");
                                        progress.dismiss();
                                    } else {
                                        btnPlayerDetailButton.setText("Player Details");
                                        eventLocation = fEvent.location;
                                        player = (Player) results.get(0);

                                        // Check-in applies only to non-team events. Not checked in
                                        // and not started: show the button. Already checked in:
                                        // show it as a status with no listener. Not checked in but
                                        // started: leave it hidden.
                                        if(!currentEvent.teamEvent) {
                                            if(!((Player)results.get(0)).checkedIn && !currentEvent.started) {
                                                checkInButton.setVisibility(View.VISIBLE);
                                                // Permission is requested only while the check-in
                                                // window is open. When it is granted, the handler
                                                // starts location updates that end in checkDistance.
                                                if(checkInOpen()) {
                                                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                                                }
                                                checkInButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The window is checked again at tap time because it
                                                        // may have opened or closed since the page loaded.
                                                        // The checkedIn flag comes from the captured results
                                                        // list, not from a fresh load.
                                                        if(checkInOpen() && !((Player)results.get(0)).checkedIn) {

                                                            // Check-in Code
                                                            // TODO: check if close to correct location

                                                            if(player != null) {
                                                                // Hiding the button first stops a second tap from
                                                                // opening another dialog.
                                                                checkInButton.setVisibility(View.GONE);
                                                                // PlayerDetailFragment gets no arguments. The player
                                                                // and the event reach it as sticky EventBus events,
                                                                // which stay available to subscribers that register
                                                                // after the post.
                                                                EventBus.getDefault().postSticky(player);
                                                                EventBus.getDefault().postSticky(currentEvent);
                                                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                                                PlayerDetailFragment dialogFragment = new PlayerDetailFragment();
                                                                dialogFragment.show(fm, "fragment_player_detail");
                                                            }
                                                            else {
                                                                Toast.makeText(getActivity(), "An error occured while checking you in.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                        else {
                                                            // Reached when a tap falls outside the check-in
                                                            // window, or when the captured player record is
                                                            // already checked in.
                                                            Toast.makeText(getActivity(), "Check-in is only available 24 hours prior to the event start, and disabled once the event starts.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                            else if(((Player)results.get(0)).checkedIn) {
                                                checkInButton.setVisibility(View.VISIBLE);
                                                checkInButton.setText("You are Checked In.");
                                                checkInButton.setOnClickListener(null);
                                            }
                                        }

                                        progress.dismiss();
                                    }
                                }
                                else {
                                    progress.dismiss();
                                }
                            }
                        });
                    }
                    else {
                        // After a failed load currentEvent stays null, so every later tap shows
                        // this same error from onClick.
                        Toast.makeText(getActivity(), "An error occured while loading your event information.", Toast.LENGTH_SHORT).show();
                        progress.dismiss();
                    }
                }
            });

            btnPlacings.setOnClickListener(this);
            Button btnPairings = (Button) rootView.findViewById(R.id.pairingsButton);
            btnPairings.setOnClickListener(this);
            Button eventLinkButton = (Button) rootView.findViewById(R.id.eventLinkButton);
            eventLinkButton.setOnClickListener(this);
            ImageButton mapButton = (ImageButton) rootView.findViewById(R.id.eventMapButton);
            mapButton.setOnClickListener(this);
            ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(this);


        } catch (Exception e) {

        }

        return rootView;
    }

    /**
     * The request code that links the requestPermissions call in the player callback to
     * onRequestPermissionsResult.
     */
    public final static int REQUEST_LOCATION=1;
    /**
     * Minimum of 60000 ms and 100 m between updates. onLocationChanged unregisters after the first
     * fix anyway.
     */
    public final static int LOCATION_UPDATE_MILLISECONDS = 60000;
    public final static int LOCATION_UPDATE_METERS = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the current permission state instead of grantResults. A denial ends here with no
        // message to the user.
        if(requestCode==REQUEST_LOCATION){
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // PERMISSION GRANTED

                progress = new ProgressDialog(getActivity());
                // This new dialog replaces the reference to the loading dialog. It is cancelable
                // by default, and onLocationChanged dismisses it when a fix arrives.
                progress.setTitle("Requesting Location");
                progress.setMessage("Loading your location information...");
                progress.show();

                // Both the network and GPS providers report to this listener. Whichever reports
                // first triggers onLocationChanged, which unregisters the listener from both.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MILLISECONDS, LOCATION_UPDATE_METERS, this);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MILLISECONDS, LOCATION_UPDATE_METERS, this);
            }
        }

    }

    @Override
    public void onClick(View view)
    {
        // Used only in the playerDetailButton case, where it is unboxed in the if test.
        Boolean userIsPlayer = false;
        // Every button needs the event, which is null while it loads or after its load failed.
        if(currentEvent == null) {
            Toast.makeText(getActivity(), "An error occured while loading your event information.", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            case R.id.eventLinkButton:
                // A null or empty external link shows a toast. If no activity can open the link,
                // the exception is printed and nothing else happens.
                if(currentEvent.externalUrl != null && !currentEvent.externalUrl.equals("")) {
                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse(currentEvent.externalUrl));
                        startActivity(i);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getActivity(), "No event link available for this event.", Toast.LENGTH_SHORT).show();
                }

                break;
            // Builds a geo query from the non-empty address parts. Example: streetNum "12",
            // streetName "Main St", city "Springfield", the rest empty gives "geo:0,0?q=12 Main
            // St, Springfield". With only a city "Springfield" the query starts with ",
            // Springfield".
            case R.id.eventMapButton:
                try {
                    // A null location does nothing and shows no toast.
                    if(currentEvent.location != null) {
                        String base = "geo:0,0?q=";
                        String location = "";

                        if(currentEvent.location.streetNum != null && !currentEvent.location.streetNum.equals("")) {
                            location = currentEvent.location.streetNum;
                        }

                        if(currentEvent.location.streetName != null && !currentEvent.location.streetName.equals("")) {
                            location = location + " " + currentEvent.location.streetName;
                        }

                        if(currentEvent.location.city != null && !currentEvent.location.city.equals("")) {
                            location = location + ", " + currentEvent.location.city;
                        }

                        if(currentEvent.location.state != null && !currentEvent.location.state.equals("")) {
                            location = location + ", " + currentEvent.location.state;
                        }

                        if(currentEvent.location.country != null && !currentEvent.location.country.equals("")) {
                            location = location + ", " + currentEvent.location.country;
                        }

                        String url = base + location;

                        Uri gmmIntentUri = Uri.parse(url);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // The intent is limited to the maps app package. If that app is missing,
                        // startActivity throws ActivityNotFoundException, and the catch below
                        // reports it with the no-address toast.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                }
                catch(Exception e) {
                    Toast.makeText(getActivity(), "No address available for this event.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.playerDetailButton:

                userIsPlayer = currentEvent.userIsPlayer;
                if(userIsPlayer) {
                    // If newInstance throws, fr stays null and the transaction below still runs.
                    // Any exception from the transaction is caught and the screen stays as it is.
                    PlayerEdit fr = null;

                    try {
                        // Instantiate the fragment using the parameter number
                        fr = PlayerEdit.newInstance(eventId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Intent myIntent = new Intent(getActivity(), PlayerEdit.class);

                        // Replaces the flContent container and adds the change to the back stack,
                        // so Back returns to this fragment.
                        fragmentManager.beginTransaction()
                                .replace(R.id.flContent, fr)
                                .addToBackStack(null)
                                .commit();
                            } catch (Exception e) {

                    }

                }
                else {
                    // A non-player with an event url is sent to the event's web page, which
                    // matches the "Purchase Ticket" label set in the player callback.
                    if(currentEvent.url != null && !currentEvent.url.equals("")) {
                        try {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            i.setData(Uri.parse("http://www.eventhub.example/event/" + currentEvent.url));
                            startActivity(i);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), "You are not a player in this event.", Toast.LENGTH_SHORT).show();
                    }

                }


                break;

            case R.id.pairingsButton:
                // Pairings open only after the event starts. Board game events use
                // SeatedPairingFragment and all others use PairingFragment; both get the current
                // round as a string.
                if(!currentEvent.started) {
                    Toast.makeText(getActivity(), "You cannot view pairings until the event has started.", Toast.LENGTH_SHORT).show();
                }
                else {


                    if (currentEvent.boardGameEvent) {
                        SeatedPairingFragment fr = null;

                        try {
                            // Instantiate the fragment using the parameter number
                            fr = SeatedPairingFragment.newInstance(1, eventId, String.valueOf(currentEvent.currentRound));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fr).addToBackStack(null).commit();
                        } catch (Exception e) {

                        }
                    } else {

                        PairingFragment fr = null;

                        try {
                            // Instantiate the fragment using the parameter number
                            fr = PairingFragment.newInstance(1, eventId, String.valueOf(currentEvent.currentRound));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fr).addToBackStack(null).commit();
                        } catch (Exception e) {

                        }
                    }
                }

                break;

            case R.id.placingsButton:
                // The start check comes first. A not-started event shows the start message even
                // when placings are also hidden.
                if(!currentEvent.started) {
                    Toast.makeText(getActivity(), "You cannot view placings until the event has started.", Toast.LENGTH_SHORT).show();
                }
                else if(currentEvent.hidePlacings) {
                    Toast.makeText(getActivity(), "The TO has chosen to hide placings for this event.", Toast.LENGTH_SHORT).show();
                }
                else {
                    PlacingsFragment fr = null;

                    try {
                        // Instantiate the fragment using the parameter number
                        fr = PlacingsFragment.newInstance(1, eventId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fr).addToBackStack(null).commit();
                    } catch (Exception e) {

                    }

                }

                break;
            case R.id.shareButton:
                if(currentEvent.url != null && !currentEvent.url.equals("")) {
                    try {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm attending an event. Follow along at: https://www.eventhub.example/event/" + this.currentEvent.url);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Here url is null or empty, so the appended text is "null" or nothing.
                    Toast.makeText(getActivity(), "This event does not include a link to share." + this.currentEvent.url, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.rosterButton:
                 // Same rule as the visibility check in onCreateView: the roster is unavailable
                 // only while hideRoster is true and the event has not started.
                 if(currentEvent.hideRoster && !currentEvent.started) {
                     Toast.makeText(getActivity(), "The roster for this event is not available.", Toast.LENGTH_SHORT).show();
                 }
                 else {

                     RosterFragment fr = null;

                     try {
                         // Instantiate the fragment using the parameter number
                         fr = RosterFragment.newInstance(1, eventId);

                     } catch (Exception e) {
                         e.printStackTrace();
                     }

                     try {
                         getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fr).addToBackStack(null).commit();
                     } catch (Exception e) {

                     }

                 }
                break;

            case R.id.teamRosterbtn:
                if(currentEvent.hideRoster && !currentEvent.started) {
                    Toast.makeText(getActivity(), "The roster for this event is not available.", Toast.LENGTH_SHORT).show();
                }
                else {

                    TeamRosterFragment fr = null;

                    try {
                        // Instantiate the fragment using the parameter number
                        fr = TeamRosterFragment.newInstance(1, eventId);
                        // Posted before the transaction so TeamRosterFragment can read it as a
                        // sticky event when it subscribes.
                        EventBus.getDefault().postSticky(this.currentTeamPlayer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fr).addToBackStack(null).commit();
                    } catch (Exception e) {

                    }

                }
                break;

            case R.id.teamCptPINbtn:
                EventBus.getDefault().postSticky(this.currentTeamPlayer);
                FragmentManager teamCaptPinFM = getActivity().getSupportFragmentManager();
                TeamCaptainPinFragment pinFragment = new TeamCaptainPinFragment();
                pinFragment.show(teamCaptPinFM, "fragment_team_captain_pin");
                break;

            case R.id.podsButton:
                // Without a stored non-empty sub-event list, a tap does nothing.
                if(this.subEvents != null && this.subEvents.size() != 0) {
                    EventBus.getDefault().postSticky(this.subEvents);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    PodFragment dialogFragment = new PodFragment();
                    dialogFragment.show(fm, "fragment_pod");
                }
                break;
        }

    }



    /**
     * Forwards the uri to the host only while attached; after onDetach mListener is null and the
     * call is dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getActivity() returns the host at this point, so the location manager is ready before
        // any view or permission callback needs it.
        mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching to a host that does not implement the interface fails at once instead of
            // later at the first callback.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps onButtonPressed from calling a host that is no longer
        // attached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The host receives the uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onResume() {
        // Adds no work of its own; loading happens once, in onCreateView.
        super.onResume();

    }

    /** Check-in is open from 24 hours before the event start until the event starts. */
    private boolean checkInOpen() {
        // Check-in opens 24 hours before eventDate and closes when started becomes true; there is
        // no upper time bound. Example: eventDate 10:00 on day D gives a cutoff of 10:00 on D-1.
        // At 09:00 on D-1 it returns false, and from just after 10:00 on D-1 it returns true.
        // currentEvent and its eventDate must be non-null.
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        cal.setTime(currentEvent.eventDate);
        cal.add(Calendar.HOUR,-24);
        Date yesterday = cal.getTime();
        return !currentEvent.started && currentDate.after(yesterday);
    }

    public void checkDistance() {
        // Because 0.0 stands for no fix, a real reading on the equator or the prime meridian also
        // returns without checking.
        if(currentLatitude == 0.0 || currentLongitude == 0.0 || eventLocation == null) {
            return;
        }

        if(eventLocation.coordinate == null) {
            return;
        }

        double latitude2 = eventLocation.coordinate.getLatitude();
        double longitude2 = eventLocation.coordinate.getLongitude();

        float[] results = new float[1];
        // distanceBetween writes the distance in meters into results[0].
        android.location.Location.distanceBetween(currentLatitude, currentLongitude, latitude2, longitude2, results);

        // The 5000 m threshold is inclusive. Example: 4999.5 m opens the detail dialog, while 5200
        // m shows the toast with "5200.0m away".
        if(results[0] <= 5000) {
            if(player != null) {
                checkInButton.setVisibility(View.INVISIBLE);
                Intent myIntent = new Intent(getActivity(), PlayerDetailFragment.class);
                EventBus.getDefault().postSticky(player);
                EventBus.getDefault().postSticky(currentEvent);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                PlayerDetailFragment dialogFragment = new PlayerDetailFragment();
                dialogFragment.show(fm, "fragment_player_detail");
            }
            else {
                Toast.makeText(getActivity(), "An error occured while checking you in.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getActivity(), "You must be within 5000m of the event location to check in. You are currently " + results[0] + "m away.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Dismisses whichever dialog progress now holds, which is usually the location dialog
        // created when permission was granted.
        if(progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // Stored before checkDistance runs, because checkDistance reads these fields rather than
        // taking parameters.
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();

        // checkDistance repeats this check, together with its coordinate checks.
        if (eventLocation != null) {
            checkDistance();
        }

        // Unregisters from both providers after the first fix, so each permission grant leads to
        // one distance check.
        mLocationManager.removeUpdates(this);
    }

    /**
     * Required by LocationListener. Changes in provider status and enablement are not handled.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


}
