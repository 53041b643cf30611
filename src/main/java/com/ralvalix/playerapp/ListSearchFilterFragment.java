/*
 * A dialog fragment that lets the user set list-search filters (event name, a range in miles,
 * start and end dates, a place chosen through Places autocomplete, a game system and, for systems
 * with factions, a faction) and keeps each choice in static fields of ListSearchContent.
 * onCreateView fills the controls from those same static fields and shows a progress dialog while
 * game systems load. It then builds the game-system spinner, whose selection in turn loads that
 * system's factions into a second spinner. The search button stores the range and name, runs
 * ListSearchContent.searchLists and closes the dialog. The hosting context must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.ralvalix.playerapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activities containing this fragment MUST implement the
 * {@link ListSearchFilterFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ListSearchFilterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListSearchFilterFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks {
    public int PLACE_PICKER_REQUEST = 1;
    /**
     * Matched in onActivityResult so that only the autocomplete screen's result is processed.
     */
    private static final int AUTOCOMPLETE_REQUEST_CODE = 2;
    EditText txtEventName;
    TextView txtLocationText;
    EditText txtLocationRange;
    Button searchButton;
    Spinner gameSystemSpinner;
    TextView txtDateStart;
    TextView txtDateEnd;
    /**
     * Maps each faction's display name to its Parse object id. It is null until the first faction
     * load and is rebuilt on every load.
     */
    HashMap<String, String> factionIds;
    /**
     * Reassigned for each loading phase (game systems, factions, location), so every callback
     * dismisses whichever dialog the field holds at that moment.
     */
    ProgressDialog progress;
    Spinner factionSpinner;
    TextView factionLabel;
    /**
     * Set in onAttach and cleared in onDetach, which is why onButtonPressed checks it for null.
     */
    private OnFragmentInteractionListener mListener;

    public ListSearchFilterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ListSearchFilterFragment.
     */
    public static ListSearchFilterFragment newInstance() {
        ListSearchFilterFragment fragment = new ListSearchFilterFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_list_search_filter_dialog, container, false);

        gameSystemSpinner = v.findViewById(R.id.txtGameSystem);
        factionSpinner = v.findViewById(R.id.txtFaction);
        txtEventName = v.findViewById(R.id.txtEventName);
        txtLocationText = v.findViewById(R.id.txtLocationText);
        txtLocationRange = v.findViewById(R.id.txtLocationRange);
        txtDateStart = v.findViewById(R.id.txtDateStart);
        txtDateEnd = v.findViewById(R.id.txtDateEnd);
        factionLabel = v.findViewById(R.id.factionLabel);
        searchButton = v.findViewById(R.id.btnSearch);

        //Initialize existing values if already set
        txtLocationRange.setText(Integer.toString(Double.valueOf(ListSearchContent.distanceInMeters/ BCPArmyList.METERS_PER_MILE).intValue()));
        // The name was stored lowercased by the search button, so a restored name reappears in
        // lowercase.
        if (ListSearchContent.searchString != null) {
            txtEventName.setText(ListSearchContent.searchString);
        }

        // Dates and address are restored as hints rather than text, and the date pickers below
        // write their choice back as hints the same way.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

        if (ListSearchContent.startDate != null) {
            txtDateStart.setHint(formatter.format(ListSearchContent.startDate));
        }

        if (ListSearchContent.endDate != null) {
            txtDateEnd.setHint(formatter.format(ListSearchContent.endDate));
        }

        if (ListSearchContent.address != null) {
            txtLocationText.setHint(ListSearchContent.address);
        }

        // Faction controls stay hidden until a game system with factions is selected and its
        // armies have loaded.
        factionSpinner.setVisibility(View.GONE);
        factionLabel.setVisibility(View.GONE);

        //Show progress while the game system list loads
        progress = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays up until the game-system callback dismisses it on
        // the success or the error path.
        progress.setTitle("Loading");
        progress.setMessage("Loading Game Systems");
        progress.setCancelable(false);
        progress.show();

        // Stores the id looked up in factionIds for the selected name when the condition holds,
        // and otherwise clears factionId; it is also cleared when nothing is selected.
        factionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (factionSpinner.getSelectedItem().toString() != "--All Factions--" && factionIds != null) {
                    ListSearchContent.factionId = factionIds.get(factionSpinner.getSelectedItem().toString());
                } else {
                    ListSearchContent.factionId = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ListSearchContent.factionId = null;
            }
        });

        // The callback can arrive after the fragment has been detached, so it does nothing when
        // there is no context.
        BCPGameSystem.loadAllGameSystems(new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception e) {
                if (getContext() != null) {
                    if (e == null) {
                        try {
                            // names of the available game systems
                            ArrayList list = new ArrayList<>();
                            list.add("--All Game Systems--");
                            if (BCPGameSystem.ALL_GAME_SYSTEMS != null) {
                                for (Map.Entry<Integer, BCPGameSystem> entry : BCPGameSystem.ALL_GAME_SYSTEMS.entrySet()) {
                                    list.add(entry.getValue().name);
                                }
                            }

                            ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);
                            gameSystemSpinner.setAdapter(adapter);
                            // The dialog is dismissed only after the adapter is set, so the
                            // spinner is filled before the user can touch it.
                            progress.dismiss();

                            // Restores the earlier choice by matching names. For example, if the
                            // saved system's name is at index 3, the spinner selects 3. With
                            // duplicate names, the last match wins.
                            if (ListSearchContent.gameSystem != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).toString().equals(ListSearchContent.gameSystem.name)) {
                                        gameSystemSpinner.setSelection(i);
                                    }
                                }
                            } else {
                                gameSystemSpinner.setSelection(0);
                            }

                            // A selection finds the system with the chosen name, stores it in
                            // ListSearchContent, and then either loads its factions or hides the
                            // faction controls.
                            gameSystemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Null map values are skipped. Each match triggers its own
                                    // faction load.
                                    for (BCPGameSystem system : BCPGameSystem.ALL_GAME_SYSTEMS.values()) {
                                        if (system != null) {
                                            if (gameSystemSpinner.getSelectedItem().equals(system.name)) {
                                                ListSearchContent.gameSystem = system;

                                                if (ListSearchContent.gameSystem.hasFactions) {
                                                    // Replaces the field, so the faction callback
                                                    // dismisses this dialog rather than the game-system
                                                    // one.
                                                    progress = new ProgressDialog(getActivity());
                                                    progress.setTitle("Loading");
                                                    progress.setMessage("Loading Factions");
                                                    progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                                                    progress.show();
                                                    Army.loadAllArmiesForSystem(ListSearchContent.gameSystem, new BCPArrayCallback<ArrayList>() {
                                                        @Override
                                                        public void done(final ArrayList resultArray, Exception e) {
                                                            // The dialog may be gone by the time the armies arrive.
                                                            if (getContext() == null) {
                                                                return;
                                                            }
                                                            factionSpinner.setVisibility(View.VISIBLE);
                                                            factionLabel.setVisibility(View.VISIBLE);

                                                            ArrayList displayArray = new ArrayList<>();
                                                            displayArray.add("--All Factions--");

                                                            // A new map per load keeps names from a previously
                                                            // selected system from resolving to stale ids.
                                                            factionIds = new HashMap<>();
                                                            // Receives the name of the army whose object id
                                                            // equals the previously stored factionId, if any.
                                                            String defaultFaction = null;

                                                            // A failed load offers only the placeholder, as a failed game-system load does.
                                                            for (int x = 0; resultArray != null && x < resultArray.size(); x++) {
                                                                // Keyed by name, so when two armies share a name the
                                                                // later one's id overwrites the earlier one's.
                                                                factionIds.put(new Army((ParseObject) resultArray.get(x)).name, ((ParseObject) resultArray.get(x)).getObjectId());
                                                                if (ListSearchContent.factionId != null && ((ParseObject) resultArray.get(x)).getObjectId().equals(ListSearchContent.factionId)) {
                                                                    defaultFaction = new Army((ParseObject) resultArray.get(x)).name;
                                                                }
                                                                displayArray.add(new Army((ParseObject) resultArray.get(x)).name);
                                                            }

                                                            ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, displayArray);

                                                            factionSpinner.setAdapter(adapter);

                                                            //If faction has been set previously.
                                                            if (defaultFaction != null) {
                                                                for (int i = 0; i < displayArray.size(); i++) {
                                                                    if (defaultFaction.equals(displayArray.get(i))) {
                                                                        factionSpinner.setSelection(i);
                                                                    }
                                                                }
                                                            } else {
                                                                ListSearchContent.factionId = null;
                                                            }

                                                            // The error toast comes after the spinner is built,
                                                            // so after a failure the spinner still offers the
                                                            // placeholder.
                                                            progress.dismiss();
                                                            if (e != null) {
                                                                Toast.makeText(getActivity(), "An error occured while loading factions.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    factionSpinner.setVisibility(View.GONE);
                                                    factionLabel.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    } // end of for loop

                                    // When the placeholder is chosen, no system matches in the
                                    // loop, so the stored system is cleared and the faction
                                    // controls keep whatever visibility they had.
                                    if (gameSystemSpinner.getSelectedItem().equals("--All Game Systems--")) {
                                        ListSearchContent.gameSystem = null;
                                    }

                                } // end of onItemSelected

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    // Only hides the faction controls. The stored game system and
                                    // faction id stay as they were.
                                    factionSpinner.setVisibility(View.GONE);
                                    factionLabel.setVisibility(View.GONE);
                                }

                            });
                        } catch (Exception ex) {
                            // Any exception while building the list or restoring the selection
                            // lands here and is reported with a toast.
                            Toast.makeText(getActivity(), "An error occured while loading available game systems.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // On a load error the spinner gets only the placeholder, so a search can
                        // still run without a game-system filter.
                        ArrayList list = new ArrayList<>();
                        list.add("--All Game Systems--");
                        ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);
                        gameSystemSpinner.setAdapter(adapter);
                        progress.dismiss();
                        Toast.makeText(getActivity(), "An error occured while loading available game systems.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A range that isn't a whole number leaves the previous distance unchanged.
                if (!txtLocationRange.getText().toString().trim().equals("")) {
                    String range = txtLocationRange.getText().toString();
                    try {
                        // Input "25" stores 25 times METERS_PER_MILE. Input " 25 " passes the
                        // emptiness check, which trims, but fails parsing, which does not.
                        ListSearchContent.distanceInMeters = Integer.valueOf(range)*BCPArmyList.METERS_PER_MILE;
                    } catch (Exception ignored) {
                    }
                }

                if (!txtEventName.getText().toString().trim().equals("")) {
                    // Stored lowercased. A blank field clears the name filter instead of keeping
                    // the old one.
                    ListSearchContent.searchString = txtEventName.getText().toString().toLowerCase();
                } else {
                    ListSearchContent.searchString = null;
                }

                // All fields are written before the search runs. It uses the context of
                // ListSearchContent.frag, and then this dialog closes itself.
                ListSearchContent.searchLists(ListSearchContent.frag.getContext());
                dismiss();
            }
        });


        // Tapping the location field opens the fullscreen Places autocomplete, and its result is
        // handled in onActivityResult.
        txtLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutocompleteTask();
            }
        });


        txtDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a one-off AlertDialog around the date_picker layout for each tap, so no
                // state persists between taps.
                final View dialogView = View.inflate(getActivity(), R.layout.date_picker, null);
                final AlertDialog datePickerDialog = new AlertDialog.Builder(getActivity()).create();

                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                        // DatePicker and GregorianCalendar both use zero-based months, so the date
                        // carries over unchanged. The time fields are zero, giving midnight in the
                        // default time zone.
                        Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                        txtDateStart.setHint(formatter.format(c.getTime()));
                        // The hint shows the chosen date in MM/dd/yyyy, and the Date object itself
                        // is kept for the search.
                        ListSearchContent.startDate = c.getTime();
                        datePickerDialog.dismiss();
                    }
                });
                datePickerDialog.setView(dialogView);
                datePickerDialog.show();
            }
        });

        txtDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Works the same as the start-date picker, but writes the end-date hint and
                // ListSearchContent.endDate.
                final View dialogView = View.inflate(getActivity(), R.layout.date_picker, null);
                final AlertDialog datePickerDialog = new AlertDialog.Builder(getActivity()).create();

                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                        // Builds midnight of the picked day, with zero-based months on both sides,
                        // as in the start-date picker.
                        Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                        txtDateEnd.setHint(formatter.format(c.getTime()));
                        ListSearchContent.endDate = c.getTime();
                        datePickerDialog.dismiss();
                    }
                });

                datePickerDialog.setView(dialogView);
                datePickerDialog.show();
            }
        });

        return v;
    }

    /**
     * Requests only the LAT_LNG field, so the returned Place carries coordinates. The result comes
     * back through onActivityResult under AUTOCOMPLETE_REQUEST_CODE.
     */
    private void AutocompleteTask() {
        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        List<Place.Field> fields = Arrays.asList(Place.Field.LAT_LNG);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields)
                .build(getContext());
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
    }


    /**
     * Request code passed to EasyPermissions for the fine-location request.
     */
    private static final int RC_LOC_PERM = 122;
    /**
     * Goes straight to launchPlacePicker when fine location is already granted. Otherwise it asks
     * for it, and a grant later reaches launchPlacePicker through onPermissionsGranted.
     */
    private void locationTask() {
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            launchPlacePicker();
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs access to your location.",
                    RC_LOC_PERM,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this
        // fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Runs for any request code that is granted, not only RC_LOC_PERM.
        launchPlacePicker();
    }

    /**
     * A denial changes nothing, and no message is shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Asks the fused location provider for the last known location, with the listener tied to the
     * activity's lifecycle. A SecurityException thrown without permission is swallowed.
     */
    public void launchPlacePicker() {
        try {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            Task<android.location.Location> location = locationClient.getLastLocation();
            location.addOnSuccessListener(getActivity(), new OnSuccessListener<android.location.Location>() {
                @Override
                public void onSuccess(android.location.Location loc) {
                }
            });
        } catch (SecurityException e) {
            // location permission missing; nothing to do
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // A new non-cancelable dialog is shown while the picked place is processed.
                progress = new ProgressDialog(getContext());
                progress.setTitle("Processing");
                progress.setMessage("Processing location...");
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.show();

                // Present because LAT_LNG was the requested field when the autocomplete intent was
                // built.
                LatLng latLng = place.getLatLng();
                Geocoder geocoder = new Geocoder(getContext());
                new ParseGeoPoint(latLng.latitude, latLng.longitude);
                try {
                    // If the geocoder throws IOException, the hint and stored coordinates are left
                    // unchanged and only the dialog is dismissed.
                    geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    // The coordinates are shown and stored as decimal strings. For example,
                    // latitude 40.5 and longitude -73.25 give the hint "40.5,-73.25".
                    txtLocationText.setHint(Double.toString(latLng.latitude) + "," + Double.toString(latLng.longitude));
                    ListSearchContent.latitude = Double.toString(latLng.latitude);
                    ListSearchContent.longitude = Double.toString(latLng.longitude);
                    progress.dismiss();
                } catch (IOException e) {
                    progress.dismiss();
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // On an error or a cancel, the stored location stays as it was and only the dialog
                // held in progress is dismissed.
                Autocomplete.getStatusFromIntent(data);
                progress.dismiss();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                progress.dismiss();
                // The user canceled the operation.
            }
        }
    }


    /**
     * Forwards the URI to the host while the fragment is attached, and does nothing otherwise.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time when the host lacks the callback interface.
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
        // Dropping the reference stops onButtonPressed from calling a detached host.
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
         * Called by onButtonPressed with the URI it receives.
         */
        void onFragmentInteraction(Uri uri);
    }
}
