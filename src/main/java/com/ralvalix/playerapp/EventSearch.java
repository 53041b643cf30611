/*
 * Fragment for an event search form: a game-system spinner filled asynchronously, from and to date
 * fields prefilled relative to today, a name field and a search button. Every click goes through
 * onClick, which branches on the view id. A date field opens a DatePickerDialog and records which
 * field it was in whichDatePressed, and onDateSet later reads that to write the picked date back.
 * The search button parses both dates, looks up the selected system's code, posts the dates and
 * name text as sticky EventBus events, and swaps in an EventFragment for the results.
 */
package com.ralvalix.playerapp;

import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class EventSearch extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener{

    /**
     * Set to "from" or "to" by onClick just before a picker is shown; onDateSet uses it to choose
     * the target field and changes nothing while it is still null.
     */
    private String whichDatePressed;


    public static EventSearch newInstance() {
        EventSearch fragment = new EventSearch();
        return fragment;
    }

    public EventSearch() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_event_search, container, false);

        final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);



        // The callback can arrive after the view is built. The spinner gets "--All Game Systems--"
        // at position 0 on both the success and the error path, so there is always a no-filter
        // entry.
        BCPGameSystem.loadAllGameSystems(new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                // Skips all UI work if the fragment has been detached by the time the load
                // finishes.
                if (getContext() != null) {
                    if (e == null) {
                        EventSearch.this.getActivity().setTitle("Event Search");
                        try {
                            ArrayList list = new ArrayList<>();
                            list.add("--All Game Systems--");

                            // A successful load can still leave the map null, which leaves only
                            // the all-systems entry; names follow the map's entry-set iteration
                            // order.
                            if (BCPGameSystem.ALL_GAME_SYSTEMS != null) {
                                for (Map.Entry<Integer, BCPGameSystem> item : BCPGameSystem.ALL_GAME_SYSTEMS.entrySet()) {
                                    list.add(item.getValue().name);
                                }
                            }

                            ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, list);
                            spinner.setAdapter(arrayAdapter);
                        } catch (Exception ex) {
                            Toast.makeText(EventSearch.this.getActivity(), "An error occured while loading available game systems.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        ArrayList list = new ArrayList<>();
                        list.add("--All Game Systems--");
                        ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, list);
                        spinner.setAdapter(arrayAdapter);
                        Toast.makeText(EventSearch.this.getActivity(), "An error occured while loading available game systems.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        final EditText fromDate = (EditText) v.findViewById(R.id.fromDate);
        final EditText toDate = (EditText) v.findViewById(R.id.toDate);

        // Both date fields and the search button share this fragment's onClick, which tells them
        // apart by view id.
        fromDate.setOnClickListener(this);
        toDate.setOnClickListener(this);

        Calendar fromDateCal = Calendar.getInstance();

        // The default start is 10 days back for subscribers and 3 days back otherwise; any
        // exception while reading the flag, such as a null current user, falls back to 3 days.
        try {
            if (User.getCurrentUser().subscribed) {
                fromDateCal.add(Calendar.DATE, -10);
            }
            else {
                fromDateCal.add(Calendar.DATE, -3);
            }
        }
        catch (Exception e) {
            fromDateCal.add(Calendar.DATE, -3);
        }

        // The default end is six months after today, whatever the subscription.
        Calendar toDateCal = Calendar.getInstance();
        toDateCal.add(Calendar.MONTH, 6);

        // This pattern must match the one onClick uses to parse the fields back into dates.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

        fromDate.setText(formatter.format(fromDateCal.getTime()));
        toDate.setText(formatter.format(toDateCal.getTime()));

        Button searchEvents = (Button) v.findViewById(R.id.button6);
        searchEvents.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Looks the fields up through the clicked view's parent, so the date fields, spinner, name
        // field and button must share that parent for these lookups to find them.
        View parent = (View) v.getParent();
        EditText fromDate = (EditText) parent.findViewById(R.id.fromDate);
        EditText toDate = (EditText) parent.findViewById(R.id.toDate);
        switch (v.getId()) {
            case R.id.fromDate: {
                // Only subscribers can change the start date; others get a toast and keep the
                // prefilled value.
                if (User.getCurrentUser().subscribed) {
                    whichDatePressed = "from";
                    // The picker opens on today's date, not on the date already in the field.
                    final Calendar c = Calendar.getInstance(TimeZone.getDefault());
                    int cYear = c.get(Calendar.YEAR);
                    int cMonth = c.get(Calendar.MONTH);
                    int cDay = c.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), this, cYear, cMonth, cDay);
                    datePickerDialog.show();

                } else {
                    Toast.makeText(this.getActivity(), "You must subscribe to search events earlier than 3 days ago.", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            // The end date can be picked by any user.
            case R.id.toDate: {
                whichDatePressed = "to";
                final Calendar c = Calendar.getInstance(TimeZone.getDefault());
                int cYear = c.get(Calendar.YEAR);
                int cMonth = c.get(Calendar.MONTH);
                int cDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), this, cYear, cMonth, cDay);
                datePickerDialog.show();

            }
            break;
            case R.id.button6: {
                Spinner spinner = (Spinner) parent.findViewById(R.id.spinner);
                // Stays empty if reading the selection throws, and that is then searched like the
                // all-systems entry.
                String spinnerSelection = "";
                try {
                    spinnerSelection = spinner.getSelectedItem().toString();
                } catch (Exception e) {
                    // the game system list may not be loaded yet
                }
                EditText eventName = (EditText) parent.findViewById(R.id.eventName);
                String searchInfo = eventName.getText().toString();
                // Fields hold either the zero-padded prefill or onDateSet's unpadded text such as
                // "3/5/" plus a year; SimpleDateFormat ignores the letter count of numeric fields
                // separated by slashes when parsing, so both forms parse.
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    Date d1 = formatter.parse(fromDate.getText().toString());
                    Date d2 = formatter.parse(toDate.getText().toString());

                    SearchDates dates = new SearchDates(d1, d2);
                    // Remains -1 when no specific system is chosen or no name in the map matches
                    // the selection.
                    int code = -1;

                    // An empty selection (list not loaded yet) is searched like the all-systems entry.
                    if (!spinnerSelection.equals("") && !spinnerSelection.equals("--All Game Systems--")) {
                        BCPGameSystem gameSystem = null;
                        // Linear scan that compares display names; if two systems share a name,
                        // the one met last in iteration order supplies the code.
                        for (Map.Entry<Integer, BCPGameSystem> item : BCPGameSystem.ALL_GAME_SYSTEMS.entrySet()) {

                            if (item.getValue() != null && item.getValue().name.equals(spinner.getSelectedItem().toString())) {
                                code = item.getValue().code;
                                gameSystem = item.getValue();
                            }
                        }
                    }


                    // Sticky posts keep the latest SearchDates and name string on the default bus,
                    // so subscribers that register after this call still receive them. They are
                    // posted before the transaction, so both are stored before the replacement
                    // fragment is created.
                    EventBus.getDefault().postSticky(dates);
                    EventBus.getDefault().postSticky(searchInfo);

                    EventFragment newFrag = EventFragment.newInstance(1, code, true);
                    // Adds the swap to the back stack under "eventList", so Back returns to this
                    // form with its fields.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, newFrag).addToBackStack("eventList").commit();
                } catch (ParseException e) {
                }
            } break;
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Write the chosen date into the field that opened the picker
        EditText dateEntry = null;

        if (whichDatePressed == "from") {
            dateEntry = (EditText) getView().findViewById(R.id.fromDate);
        }
        else if (whichDatePressed == "to") {
            dateEntry = (EditText) getView().findViewById(R.id.toDate);
        }

        if (dateEntry != null) {
            // DatePicker months run from 0, so picking day 5 with month 2 writes "3/5/" followed
            // by the year, without zero padding.
            dateEntry.setText((month + 1) + "/" + day + "/" + year);
        }
    }

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
