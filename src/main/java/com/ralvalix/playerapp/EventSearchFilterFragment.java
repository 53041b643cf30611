/*
 * Shows a dialog that edits the event search filter kept in static fields of EventSearchContent,
 * then runs the search. onCreateView fills the widgets from those fields and loads the game system
 * names asynchronously behind a non-cancelable progress dialog. It also wires the listeners. The
 * spinner and the two date pickers write their choices straight into EventSearchContent, while the
 * range and the name are copied only when Search is pressed, which then calls
 * EventSearchContent.searchEvents and dismisses the dialog. Tapping the location field opens the
 * Places autocomplete screen, and onActivityResult stores the chosen coordinates as strings in
 * EventSearchContent. The host activity must implement OnFragmentInteractionListener, or onAttach
 * throws.
 */
package com.ralvalix.playerapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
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

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EventSearchFilterFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EventSearchFilterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventSearchFilterFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks {

    public int PLACE_PICKER_REQUEST = 1;

    Spinner gameSystemSpinner;
    EditText txtEventName;
    TextView txtLocationText;
    EditText txtLocationRange;
    TextView txtDateStart;
    TextView txtDateEnd;
    Button searchButton;
    /**
     * Used by both the game-system load in onCreateView and the location step in onActivityResult;
     * each of them assigns a new dialog to this field, replacing the previous reference.
     */
    ProgressDialog progress;

    /**
     * Need location permission to get location
     */
    private static final int RC_LOC_PERM = 122;
    /**
     * Passed to startActivityForResult in AutocompleteTask and matched in onActivityResult to
     * recognise the autocomplete result.
     */
    private static final int AUTOCOMPLETE_REQUEST_CODE = 2;

    /**
     * Set in onAttach to the host activity and cleared in onDetach, so it is null whenever the
     * fragment is detached; onButtonPressed checks for that.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The fragment framework recreates fragments through this no-argument constructor, so it must
     * stay public and empty.
     */
    public EventSearchFilterFragment() {
        // Required empty public constructor
    }

    /**
     * Sets no argument Bundle; every prefilled value comes from EventSearchContent's static fields
     * instead.
     */
    public static EventSearchFilterFragment newInstance() {
        EventSearchFilterFragment fragment = new EventSearchFilterFragment();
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
        View view = inflater.inflate(R.layout.fragment_event_search_filter, container, false);

        gameSystemSpinner = view.findViewById(R.id.txtGameSystem);
        txtEventName = view.findViewById(R.id.txtEventName);
        txtLocationText = view.findViewById(R.id.txtLocationText);
        txtLocationRange = view.findViewById(R.id.txtLocationRange);
        txtDateStart = view.findViewById(R.id.txtDateStart);
        txtDateEnd = view.findViewById(R.id.txtDateEnd);

        searchButton = view.findViewById(R.id.btnSearch);

        // The stored range is in meters and is shown as whole miles, because intValue truncates.
        // For example, with 1609 meters per mile, 16090 meters shows as 10 and 16000 meters shows
        // as 9.
        Double distInMiles = EventSearchContent.distanceInMeters / Event.METERS_PER_MILE;
        txtLocationRange.setText(Integer.toString(distInMiles.intValue()));

        if(EventSearchContent.searchString != null ){
            txtEventName.setText(EventSearchContent.searchString);
        }

        // The same month/day/four-digit-year pattern is used here and in both date picker
        // handlers, so the text looks the same whichever path set it.
        final DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

        // A null date leaves the field with whatever text the layout gives it.
        if(EventSearchContent.startDate != null ){
            String dateString = formatter.format(EventSearchContent.startDate);
            txtDateStart.setText(dateString);
        }

        if(EventSearchContent.endDate != null ){
            String dateString = formatter.format(EventSearchContent.endDate);
            txtDateEnd.setText(dateString);
        }

        if(EventSearchContent.address != null ){
            txtLocationText.setText(EventSearchContent.address);
        }

        // The dialog is not cancelable, so the spinner cannot be used before its adapter exists.
        // Both the success and the failure path dismiss it once the names are bound.
        progress = new ProgressDialog(this.getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Loading Game Systems");
        progress.setCancelable(false);
        progress.show();
        // The callback can arrive after the fragment has been detached; the getContext() check
        // skips all UI work in that case.
        BCPGameSystem.loadAllGameSystems(new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception e) {
                if (getContext() != null) {
                    if (e == null) {

                        try {

                            List<String> names = new ArrayList<String>();

                            // This placeholder is always at index 0 and stands for no game-system
                            // filter; the item listener maps it back to a null gameSystem.
                            names.add("--All Game Systems--");

                            if (BCPGameSystem.ALL_GAME_SYSTEMS != null) {

                                // Names are added in the iteration order of ALL_GAME_SYSTEMS, so
                                // positions 1 to n follow that order after the placeholder.
                                for (Map.Entry<Integer, BCPGameSystem> item : BCPGameSystem.ALL_GAME_SYSTEMS.entrySet()) {
                                    names.add(item.getValue().name);

                                }

                            }

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, names);

                            gameSystemSpinner.setAdapter(dataAdapter);
                            // The dialog is dismissed only after the adapter is set, so the
                            // spinner is never usable while it is empty.
                            progress.dismiss();
                            // if we have a search filter, then set the selection appropriately
                            // otherwise we leave it at the default selection
                            if (EventSearchContent.gameSystem != null) {
                                // The loop does not stop at the first match, so if two systems
                                // share a name, the last position wins. For example, names
                                // [placeholder, A, B] with a filter of B select position 2.
                                for (int position = 0; position < names.size(); position++) {
                                    if (names.get(position).toString().equals(EventSearchContent.gameSystem.name)) {
                                        gameSystemSpinner.setSelection(position);
                                    }
                                }
                            }else{
                                // if there's no search filter, then we default to all game systems
                                gameSystemSpinner.setSelection(0);
                            }


                            // Registered only after the adapter and the initial selection are in
                            // place.
                            gameSystemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    // Looks the system up by display name, not by position; if
                                    // several systems share a name, the last one in iteration
                                    // order is kept. Selecting the placeholder matches no system,
                                    // and the check below then clears the filter to null.
                                    for (BCPGameSystem system : BCPGameSystem.ALL_GAME_SYSTEMS.values()) {
                                        if (gameSystemSpinner.getSelectedItem().equals(system.name))
                                            EventSearchContent.gameSystem = system;
                                    }
                                    if(gameSystemSpinner.getSelectedItem().equals("--All Game Systems--")){
                                        EventSearchContent.gameSystem = null;
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                }

                            });


                        } catch (Exception exception) {
                            // Reached when building the list or restoring the selection throws;
                            // the spinner keeps whatever adapter it already had.
                            Toast.makeText(getActivity(), "An error occured while loading available game systems.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // On a failed load, only the placeholder is offered, so the filter can
                        // still be submitted with all game systems.
                        List<String> names = new ArrayList<String>();
                        names.add("--All Game Systems--");
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, names);
                        gameSystemSpinner.setAdapter(dataAdapter);
                        progress.dismiss();
                        Toast.makeText(getActivity(), "An error occured while loading available game systems.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(txtLocationRange.getText().toString().trim() != ""){
                    String rangeString = txtLocationRange.getText().toString();
                    try{
                        // Miles typed by the user become meters; for example, 25 becomes 25 times
                        // METERS_PER_MILE. Empty or non-numeric text, including text with
                        // surrounding spaces, makes Integer.valueOf throw NumberFormatException.
                        // That exception is swallowed, so the previous range is kept.
                        EventSearchContent.distanceInMeters = Integer.valueOf(rangeString) * Event.METERS_PER_MILE;
                    }
                    catch(Exception e){
                        //do nothing
                    }

                }

                // The name is trimmed and lowercased before it is stored; blank input is stored as
                // null.
                String searchString = txtEventName.getText().toString().trim().toLowerCase();
                if(!searchString.equals("")){
                    EventSearchContent.searchString = searchString;
                }
                else{
                    EventSearchContent.searchString = null;
                }

                // Runs the search with the context of the fragment stored in
                // EventSearchContent.frag, not this dialog's context, and then closes the dialog.
                EventSearchContent.searchEvents(EventSearchContent.frag.getContext());
                dismiss();
            }
        });



        txtLocationText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AutocompleteTask();
            }
        });

        txtDateStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each tap inflates a fresh picker layout and dialog; only the set button on that
                // layout commits a date.
                final View dialogView = View.inflate(getActivity(), R.layout.date_picker, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                        // DatePicker months are zero-based, like the GregorianCalendar
                        // constructor, so they pass straight through; the resulting time is
                        // midnight local time.
                        GregorianCalendar date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        // The cut-off is now minus three days and keeps the current time of day.
                        // For example, on the 10th at 15:00 it is the 7th at 15:00, so picking the
                        // 7th, which is midnight, already counts as too early.
                        Calendar threeDaysAgo = Calendar.getInstance();
                        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -3);


                        // The date is refused only when a user is logged in and not subscribed;
                        // with no current user, any past date is accepted. A refused pick closes
                        // the picker without changing the field or the filter.
                        if (threeDaysAgo.compareTo(date) > 0 && User.getCurrentUser() != null && !User.getCurrentUser().subscribed) {
                            Toast.makeText(getActivity(), "You must subscribe to search for events more than 3 days ago.", Toast.LENGTH_SHORT).show();
                            alertDialog.dismiss();
                        }
                        else {
                            DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                            String dateString = formatter.format(date.getTime());
                            txtDateStart.setText(dateString);
                            EventSearchContent.startDate = date.getTime();
                            alertDialog.dismiss();
                        }
                    }
                });
                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });

        txtDateEnd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final View dialogView = View.inflate(getActivity(), R.layout.date_picker, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                        // Unlike the start date, any end date is accepted here without an age
                        // check.
                        GregorianCalendar date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                        String dateString = formatter.format(date.getTime());
                        txtDateEnd.setText(dateString);
                        EventSearchContent.endDate = date.getTime();
                        alertDialog.dismiss();

                    }
                });
                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });

        return view;
    }

    /**
     * Requests only LAT_LNG, so the Place read in onActivityResult carries coordinates; the result
     * comes back there under AUTOCOMPLETE_REQUEST_CODE.
     */
    private void AutocompleteTask(){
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
     * If fine location is already granted, launches the picker directly. Otherwise it asks through
     * EasyPermissions, and onPermissionsGranted launches the picker once the permission is
     * granted.
     */
    private void locationTask() {
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            launchPlacePicker();
        } else {
            EasyPermissions.requestPermissions(this, "This app needs access to your location.",
                    RC_LOC_PERM, Manifest.permission.ACCESS_FINE_LOCATION);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // EasyPermissions reads the grant results and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        launchPlacePicker();
    }

    /**
     * Denial leaves the dialog as it is, with no retry and no message.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    public void launchPlacePicker(){

        try{
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this.getActivity());
            Task<Location> currentLocation = locationClient.getLastLocation();
            currentLocation.addOnSuccessListener(this.getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                }
            });
        }
        catch(SecurityException e){
            //do nothing
        }

    }

    /**
     * Forwards the uri to the host activity only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here means mListener can be assumed non-null for the whole time the
        // fragment is attached.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the LAT_LNG field was requested, so the coordinates are the only data
                // relied on below.
                Place place = Autocomplete.getPlaceFromIntent(data);

                progress = new ProgressDialog(this.getContext());
                progress.setTitle("Processing");
                progress.setMessage("Processing location...");
                progress.setCancelable(false);
                progress.show();
                LatLng latLng = place.getLatLng();
                Geocoder geocoder = new Geocoder(this.getContext());

                ParseGeoPoint loc = new ParseGeoPoint(latLng.latitude, latLng.longitude);

                // getFromLocation runs on the calling thread. If it throws IOException, the lines
                // after it are skipped, so the coordinates are not stored and the progress dialog
                // is just dismissed.
                try {

                    geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    // The coordinates become the field's hint, for example "40.5,-74.25", and the
                    // hint shows only while the field has no text. They are stored in
                    // EventSearchContent as strings.
                    txtLocationText.setHint(Double.toString(latLng.latitude) + "," + Double.toString(latLng.longitude));
                    EventSearchContent.latitude = Double.toString(latLng.latitude);
                    EventSearchContent.longitude = Double.toString(latLng.longitude);

                    progress.dismiss();
                } catch (IOException e) {
                    progress.dismiss();
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Autocomplete.getStatusFromIntent(data);
                progress.dismiss();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                progress.dismiss();
                //user canceled, don't do anything
            }
        }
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
