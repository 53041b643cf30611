/*
 * Shows one event's pairings for a chosen round in a list, under a header with the round number,
 * previous and next buttons, a search box and a round timer. onCreateView inflates the layout and
 * wires the header. It then gives the event id, the list view and itself to the static
 * PairingsContent and starts the load. The adapter is bound to PairingsContent.PAIRINGS, so later
 * changes to that list appear through the notifyDataSetChanged calls PairingsContent makes.
 * PairingsContent calls back into updateHeader and updateTimer as data arrives. The host activity
 * must implement OnListFragmentInteractionListener, which onAttach enforces.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PairingFragment extends Fragment {

    /**
     * Keys for the argument Bundle that newInstance writes and onCreate reads back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private static final String ARG_EVENT_ROUND = "event-round";
    /**
     * A value of 1 or less gives a single-column list; anything larger gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    /**
     * The host activity, set in onAttach and cleared in onDetach; it is passed to the adapter and
     * cast to EventList as the context for toasts.
     */
    private OnListFragmentInteractionListener mListener;
    private Button nextButton;
    private Button prevButton;
    private TextView roundText;
    private TextView timerText;
    /**
     * Static, so they are shared by every instance of this fragment. countdowntoStart runs until a
     * round's start time, and its onFinish starts countdown for the round's length.
     */
    private static CountDownTimer countdowntoStart;
    private static CountDownTimer countdown;

    /**
     * Created and shown by PairingsContent.startLoadingDialog and dismissed by hideLoadingDialog,
     * which is why it is public.
     */
    public ProgressDialog progress;

    /**
     * Defaults kept when no arguments were supplied; round stays as text and is parsed in
     * onCreateView.
     */
    private String eventId = "0";
    private String round = "1";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PairingFragment() {
    }

    /**
     * Stores the settings in the arguments Bundle rather than in fields, so onCreate can read them
     * again when the framework recreates the fragment through the empty constructor.
     */
    @SuppressWarnings("unused")
    public static PairingFragment newInstance(int columnCount, String eventId, String round) {
        PairingFragment fragment = new PairingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        args.putString(ARG_EVENT_ROUND, round);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment built with the empty constructor and no arguments keeps the field defaults.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
            round = getArguments().getString(ARG_EVENT_ROUND);
        }


        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_pairing_list, container, false);

        // The header is wired before the load starts, because updateHeader and updateTimer use
        // roundText, prevButton and timerText, which are only set here.
        prepareHeader(view);

        // Set the adapter
        RecyclerView recyclerView = null;

        // Looks only at direct children of the root, which must be a ViewGroup for the cast to
        // work, and takes the first RecyclerView found. If there is none, no adapter is set and no
        // load starts.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
            View nextChild = ((ViewGroup) view).getChildAt(i);
            if (nextChild instanceof RecyclerView) {
                recyclerView = (RecyclerView) nextChild;
                break;
            }
        }

        // A null reference fails instanceof, so this also covers the case where no RecyclerView
        // was found.
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // A round that cannot be parsed, such as null or "abc", falls back to 1; "3" gives 3.
            int roundNumber = 1;
            try {
                roundNumber = Integer.parseInt(round);
            } catch(Exception e) {

            }

            // The event id, list view and fragment are registered before loadFirebasePairings. The
            // load reads eventId, the loading dialog needs frag, and the data callbacks notify the
            // caller's adapter and call frag.updateHeader.
            PairingsContent.setEventId(eventId);
            PairingsContent.setCaller(recyclerView);
            PairingsContent.setFragment(this);
            PairingsContent.loadFirebasePairings(roundNumber);

            // The adapter receives the shared PAIRINGS list object itself, so filtering in
            // PairingsContent changes what it shows without a new adapter.
            recyclerView.setAdapter(new MyPairingRecyclerViewAdapter(PairingsContent.PAIRINGS, mListener));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Empties the shared lists and has the model drop its pairing and team-pairing observers
        // before this view goes away.
        PairingsContent.clearData();
        super.onDestroyView();
    }

    /**
     * Called by PairingsContent after each pairings update. It refreshes the round label, sets the
     * previous-round listener, and redraws or hides the timer.
     */
    public void updateHeader() {
        roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));

        // Moves back one round only while the current round is above 1: round 3 goes to 2, and
        // round 1 stays. changeRound refilters PAIRINGS, and the timer then redrawn is
        // PairingsContent.currentTimer as it stands, since changeRound does not change it.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PairingsContent.getRoundNo() > 1) {
                    PairingsContent.changeRound((PairingsContent.getRoundNo() - 1));

                    roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));

                    updateTimer(PairingsContent.currentTimer);
                }

            }
        });

        // With no timer data the text is hidden rather than left showing an earlier value.
        if (PairingsContent.currentTimer != null) {
            updateTimer(PairingsContent.currentTimer);
        }
        else {
            this.timerText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Finds the header views and attaches the search, next and cancel listeners; the
     * previous-round listener is attached in updateHeader.
     */
    private void prepareHeader(View view) {
        roundText = (TextView) view.findViewById(R.id.roundNumber);
        roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));

        nextButton = (Button) view.findViewById(R.id.nextRoundPairingsButton);
        prevButton = (Button) view.findViewById(R.id.prevRoundPairingsButton);

        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.cancelFilterButton);
        // Final so that the anonymous listeners below can read it.
        final TextView searchText = (TextView) view.findViewById(R.id.pairingsSearch);

        // Only the keyboard's search action applies the filter; any other action returns false so
        // it gets its default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    PairingsContent.filterPairings(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves forward only up to currentEvent.currentRound: viewing round 2 with
                // currentRound 3 moves to 3, while viewing 3 shows a toast instead. currentEvent
                // is set once the event load succeeds.
                if (PairingsContent.getRoundNo() < PairingsContent.currentEvent.currentRound) {
                    PairingsContent.changeRound((PairingsContent.getRoundNo() + 1));

                    roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));

                    updateTimer(PairingsContent.currentTimer);
                }
                else {
                    // Event is over or round is not ready yet
                    if (PairingsContent.currentEvent.ended) {
                        // Event ended
                        Toast.makeText((EventList) mListener, "There are no more rounds in this tournament.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Round is not ready yet
                        Toast.makeText((EventList) mListener, "Next round is not ready yet.", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        // Clearing the box and filtering with "" brings back every pairing of the current round,
        // subject to the hide-done setting.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
                PairingsContent.filterPairings("");
            }
        });


        // timerText is found last, then drawn at once from any timer data PairingsContent still
        // holds.
        timerText = (TextView) view.findViewById(R.id.pairingsCountdownTimer);
        if (PairingsContent.currentTimer != null) {
            updateTimer(PairingsContent.currentTimer);
        }
        else {
            this.timerText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Draws the round timer from a map holding Date values startTime and endTime, an optional
     * Boolean timerPaused and an optional pausedTimeRemaining in seconds. Both countdowns are
     * cancelled first so that only the newly drawn state ticks. A paused timer shows a fixed
     * remaining time. Before the start it counts down to the start and then through the round.
     * After the end it shows zeros, and otherwise it counts down to the end.
     */
    public void updateTimer(HashMap<String, Object> timer) {

        if (this.countdowntoStart != null) {
            this.countdowntoStart.cancel();
        }
        if (this.countdown != null) {
            this.countdown.cancel();
        }

        // A null map or round 0 hides the timer. A map missing either time leaves the text as it
        // was, but the countdowns are still cancelled.
        if (timer != null && PairingsContent.getRoundNo() != 0) {
            // Have timer - Get the times ready
            if (timer.containsKey("startTime") == false || timer.containsKey("endTime") == false) {
                return;
            }

            Date startTime = (Date) timer.get("startTime");
            Date endTime = (Date) timer.get("endTime");
            Date currentTime = Calendar.getInstance().getTime();

            Boolean pausedTimer = false;
            Long pausedTimeRemaining = new Long(0);

            if (timer.containsKey("timerPaused")) {
                pausedTimer = (Boolean) timer.get("timerPaused");
            }

            if (timer.containsKey("pausedTimeRemaining")) {
                try {
                    // A value that is not a Long makes the cast throw, and it is then treated as
                    // 0.
                    pausedTimeRemaining = (Long) timer.get("pausedTimeRemaining");
                } catch (Exception e) {
                    pausedTimeRemaining = new Long(0);
                }
            }

            if (pausedTimer) {
                this.timerText.setVisibility(View.VISIBLE);
                // For example, 3725 seconds gives hours 1, minutes 62 - 60 = 2 and seconds 3725 -
                // 3600 - 120 = 5, shown as 01:02:05.
                long hours = TimeUnit.SECONDS.toHours(pausedTimeRemaining);
                long min = TimeUnit.SECONDS.toMinutes(pausedTimeRemaining) - TimeUnit.HOURS.toMinutes(hours);
                long sec = pausedTimeRemaining - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(min);

                this.timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, min, sec));
            }
            else {

                // Determine when to start
                if (currentTime.compareTo(startTime) < 0) {
                    // Start Time in future
                    this.timerText.setVisibility(View.VISIBLE);
                    // Create new countdown timer
                    Long timeToStart = startTime.getTime() - currentTime.getTime();
                    // Once started, the round runs for endTime minus startTime: a 10:00 start and
                    // an 11:30 end give 90 minutes, however long the wait before the start was.
                    Long countdownTime = endTime.getTime() - startTime.getTime();

                    this.countdowntoStart = new CountDownTimer(timeToStart, 1000) {
                        @Override
                        public void onTick(long milliseconds) {
                            // The same breakdown as the paused case, but in milliseconds:
                            // 3,725,000 ms shows as 01:02:05.
                            long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
                            long min = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hours);
                            long sec = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(min);

                            timerText.setText("Starting In: " + String.format("%02d:%02d:%02d", hours, min, sec));
                        }

                        @Override
                        public void onFinish() {

                            // Any countdown already running is cancelled before the field is
                            // replaced with the round countdown.
                            if (countdown != null) countdown.cancel();

                            countdown = new CountDownTimer(countdownTime, 1000) {

                                @Override
                                public void onTick(long milliseconds) {
                                    long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
                                    long min = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hours);
                                    long sec = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(min);

                                    timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, min, sec));
                                }

                                @Override
                                public void onFinish() {
                                    timerText.setText("Time Left: 00:00:00");
                                }
                            };
                            countdown.start();
                        }
                    };
                    this.countdowntoStart.start();
                } else if (currentTime.compareTo(endTime) > 0) {
                    // Timer already over
                    this.timerText.setVisibility(View.VISIBLE);
                    this.timerText.setText("Time Left: 00:00:00");

                } else {
                    // Show a countdown timer
                    this.timerText.setVisibility(View.VISIBLE);
                    // The remaining time is measured from now, so reopening the screen mid-round
                    // resumes at the right value; an end 40 minutes away starts at 00:40:00.
                    Long timeToEnd = endTime.getTime() - currentTime.getTime();

                    this.countdown = new CountDownTimer(timeToEnd, 1000) {
                        @Override
                        public void onTick(long milliseconds) {
                            long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
                            long min = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hours);
                            long sec = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(min);

                            timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, min, sec));
                        }

                        @Override
                        public void onFinish() {
                            timerText.setText("Time Left: 00:00:00");
                        }
                    };
                    this.countdown.start();
                }
            }
        }
        else {
            this.timerText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that lacks the interface fails as soon as the fragment is attached.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives a pairing item reported by the list; the adapter is given mListener for this.
         */
        void onListFragmentInteraction(BCPPairingListModel item);
    }
}
