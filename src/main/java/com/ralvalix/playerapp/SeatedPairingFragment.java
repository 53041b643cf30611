/*
 * Shows one event's seated pairings for a round, under a header with the round number, previous
 * and next buttons, a search box, a clear-filter button and a countdown. onCreateView binds the
 * header, registers the fragment, its RecyclerView and the event id with SeatedPairingContent,
 * starts the load, and attaches an adapter over the shared PAIRINGS list. SeatedPairingContent
 * calls back into updateHeader and updateTimer as data arrives. The countdowns are static, so each
 * updateTimer call cancels both before starting another. The host activity must implement
 * OnListFragmentInteractionListener.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
public class SeatedPairingFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private static final String ARG_EVENT_ROUND = "event-round";
    /**
     * These defaults stay in effect when the fragment is created without arguments.
     */
    private int mColumnCount = 1;
    private String eventId = "0";
    private String round = "1";
    private TextView roundText;
    private Menu currentMenu;
    /**
     * Created and dismissed by SeatedPairingContent's dialog helpers, not by this class.
     */
    public ProgressDialog progress;
    private ImageButton searchButton;
    private Button nextButton;
    private Button prevButton;
    private TextView timerText;
    private ImageButton pauseButton;
    private Button btnNextRound;
    private OnListFragmentInteractionListener mListener;
    /**
     * Static, so a new fragment's updateTimer also cancels a countdown that an earlier instance
     * started.
     */
    private static CountDownTimer countdown;
    /**
     * Counts down to the round start, then starts countdown for the full round.
     */
    private static CountDownTimer countdowntoStart;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SeatedPairingFragment() {
    }

    @SuppressWarnings("unused")
    public static SeatedPairingFragment newInstance(int columnCount, String eId, String eRound) {
        SeatedPairingFragment fragment = new SeatedPairingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eId);
        args.putString(ARG_EVENT_ROUND, eRound);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
            round = getArguments().getString(ARG_EVENT_ROUND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seated_pairing_list, container, false);

        // Must run before the load, which shows its dialog through this fragment. The callbacks
        // that follow use the views bound here.
        prepareHeader(view);

        // Set the adapter
        View recycler = null;
        // Only direct children of the root are searched, and the first RecyclerView wins. With
        // none, nothing is loaded and the view is returned as inflated.
        for(int i=0; i<((ViewGroup) view).getChildCount(); ++i) {
            View nextChild = ((ViewGroup) view).getChildAt(i);
            if(nextChild instanceof RecyclerView) {
                recycler =  nextChild;
                break;
            }
        }
        if (recycler instanceof RecyclerView) {
            Context context = recycler.getContext();
            RecyclerView recyclerView = (RecyclerView) recycler;
            // One column or fewer gives a linear list; otherwise a grid with mColumnCount columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            int roundNo;
            try {
                roundNo = Integer.parseInt(round);
            } catch (Exception ex){
                // A non-numeric round such as "abc" falls back to round 1.
                roundNo = 1;
            }

            // Order matters: the id, the RecyclerView and the fragment must be registered before
            // loadFirebasePairings, which uses all three.
            SeatedPairingContent.setEventId(eventId);
            SeatedPairingContent.setCaller(recyclerView);
            SeatedPairingContent.setFragment(this);
            SeatedPairingContent.loadFirebasePairings(roundNo);

            // The adapter reads the PAIRINGS instance that SeatedPairingContent clears and refills
            // in place.
            recyclerView.setAdapter(new MySeatedPairingRecyclerViewAdapter(SeatedPairingContent.PAIRINGS, mListener));
        }
        return view;
    }

    /**
     * Runs after each pairings update: it redraws the round label, binds the previous-round
     * listener and redraws or hides the countdown.
     */
    public void updateHeader(){

        roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Round 1 is the floor; clicks on round 1 do nothing.
                if (SeatedPairingContent.getRoundNo() > 1){
                    SeatedPairingContent.changeRound(SeatedPairingContent.getRoundNo() - 1);
                    roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));
                    // Redraws the countdown from the stored timer map.
                    updateTimer(SeatedPairingContent.currentTimer);
                }
            }
        });

        if (SeatedPairingContent.currentTimer != null){
            updateTimer(SeatedPairingContent.currentTimer);
        } else {
            timerText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Binds the header views and their listeners; it also hides the countdown when no timer map is
     * stored yet.
     */
    private void prepareHeader(View v){
        roundText = (TextView) v.findViewById(R.id.roundNumber);

        roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));

        nextButton = (Button) v.findViewById(R.id.nextRoundPairingsButton);

        prevButton = (Button) v.findViewById(R.id.prevRoundPairingsButton);

        final ImageButton filterButton = (ImageButton) v.findViewById(R.id.cancelFilterButton);

        final TextView searchText = (TextView) v.findViewById(R.id.pairingsSearch);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action filters; other actions return false so the default
                // handling goes on.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SeatedPairingContent.filterPairings(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads currentEvent, which is set only after the event load succeeds. Example:
                // with currentRound 3, moving from round 2 to 3 is allowed, but at round 3 a toast
                // is shown instead.
                if (SeatedPairingContent.getRoundNo() < SeatedPairingContent.currentEvent.currentRound ){
                    SeatedPairingContent.changeRound(SeatedPairingContent.getRoundNo() + 1);
                    roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));
                    updateTimer(SeatedPairingContent.currentTimer);
                } else {
                    if (SeatedPairingContent.currentEvent.ended){
                        // The toast context is the listener cast to EventList, so this requires an
                        // EventList host that is still attached.
                        Toast.makeText((EventList) mListener, "There are no more rounds in this tournament.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText((EventList) mListener, "Next round is not ready yet.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the box and filtering with "" lists every pairing of the current round.
                searchText.setText("");
                SeatedPairingContent.filterPairings("");
            }
        });

        timerText = (TextView) v.findViewById(R.id.pairingsCountdownTimer);
        pauseButton = (ImageButton) v.findViewById(R.id.pauseButton);

        // A timer map kept from an earlier load may already be stored, so it is drawn right away.
        if (SeatedPairingContent.currentTimer != null){
            updateTimer(SeatedPairingContent.currentTimer);
        } else {
            timerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels both countdowns, then chooses one display: hidden for no timer or round 0, a fixed
     * value when paused, a start countdown chained into the round countdown, a running countdown,
     * or 00:00:00 after the end. If startTime or endTime is missing, it returns without changing
     * visibility.
     */
    public void updateTimer(HashMap<String, Object> timer) {

        if (countdowntoStart != null){
            countdowntoStart.cancel();
        }

        if (countdown != null) {
            countdown.cancel();
        }

        if (timer == null || SeatedPairingContent.getRoundNo() == 0) {
            timerText.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
            return;
        }

        // require start and end
        if (!timer.containsKey("startTime") || !timer.containsKey("endTime")) {
            return;
        }

        // this is safe because we passed timer != null
        final Date startTime = (Date) timer.get("startTime");
        final Date endTime = (Date) timer.get("endTime");
        final Date currentTime = Calendar.getInstance().getTime();
        // A missing "timerPaused" key counts as not paused.
        final Boolean pausedTime = timer.containsKey("timerPaused") ? (Boolean) timer.get("timerPaused") : false;
        Long pausedTimeRemaining = new Long(0);
        if (timer.containsKey("pausedTimeRemaining")) {
            try {
                // A value that is not a Long, such as an Integer, makes this cast throw, so
                // 00:00:00 is shown.
                pausedTimeRemaining = (Long) timer.get("pausedTimeRemaining");
            } catch (Exception e) {
                pausedTimeRemaining = new Long(0);
            }
        }

        if (pausedTime) {

            final Long remainingTime = pausedTimeRemaining;
            timerText.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);

            // The paused remainder is in seconds, not milliseconds. Example: 3725 s gives 1 h, 62
            // - 60 = 2 min and 3725 - 3600 - 120 = 5 s, shown as 01:02:05.
            long hours = TimeUnit.SECONDS.toHours(remainingTime);
            long minutes = TimeUnit.SECONDS.toMinutes(remainingTime) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = remainingTime - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

            String t_hours = String.format("%02d", hours);
            String t_minutes = String.format("%02d", minutes);
            String t_seconds = String.format("%02d", seconds);
            String timeLeft = t_hours + ":" + t_minutes + ":" + t_seconds;

            timerText.setText("Time Left: " + timeLeft);
            return;
        }

        // timer not paused
        if (currentTime.compareTo(startTime) < 0){
            // event hasn't started
            timerText.setVisibility(View.VISIBLE);
            // Before the start, the pause button is hidden until the start countdown finishes.
            pauseButton.setVisibility(View.INVISIBLE);

            // Two countdowns are used: this one runs until the start, and then one runs for the
            // full round length, end minus start. Example: start in 5 min and a 90 min round show
            // "Starting In: 00:05:00", then "Time Left: 01:30:00".
            Long timeLeftinMS = startTime.getTime() - currentTime.getTime();
            final Long roundMS = endTime.getTime() - startTime.getTime();


            countdowntoStart = new CountDownTimer(timeLeftinMS, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Example: 5,400,000 ms gives 1 h, 90 - 60 = 30 min and 5400 - 3600 - 1800 = 0
                    // s, shown as 01:30:00.
                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                    String t_hours = String.format("%02d", hours);
                    String t_minutes = String.format("%02d", minutes);
                    String t_seconds = String.format("%02d", seconds);
                    String timeLeft = t_hours + ":" + t_minutes + ":" + t_seconds;

                    timerText.setText("Starting In: " + timeLeft);
                }

                public void onFinish() {
                    // Cancels any running countdown before the static field is replaced.
                    if (countdown != null) {
                        countdown.cancel();
                    }
                    pauseButton.setVisibility(View.VISIBLE);
                    countdown = new CountDownTimer(roundMS, 1000) {

                        public void onTick(long millisUntilFinished) {
                            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                            String t_hours = String.format("%02d", hours);
                            String t_minutes = String.format("%02d", minutes);
                            String t_seconds = String.format("%02d", seconds);
                            String timeLeft = t_hours + ":" + t_minutes + ":" + t_seconds;

                            timerText.setText("Time Left: " + timeLeft);
                        }

                        public void onFinish() {
                            // CountDownTimer's last onTick comes before zero, so the final value
                            // is written here.
                            timerText.setText("Time Left: 00:00:00");
                        }
                    }.start();

                }
            }.start();

        } else {
            // event has started
            if (currentTime.compareTo(endTime) > 0) {
                // The round is over, so no countdown is started and a fixed zero is shown.
                timerText.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                // event is over
                timerText.setText("Time Left: " + "00:00:00");
            } else {
                timerText.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                // event hasn't ended and has started
                Long timeLeftinMS = endTime.getTime() - currentTime.getTime();

                // Counts only the time still left, end minus now. Example: an end 10 min away
                // gives 600,000 ms.
                countdown = new CountDownTimer(timeLeftinMS, 1000) {

                    public void onTick(long millisUntilFinished) {
                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                        String t_hours = String.format("%02d", hours);
                        String t_minutes = String.format("%02d", minutes);
                        String t_seconds = String.format("%02d", seconds);
                        String timeLeft = t_hours + ":" + t_minutes + ":" + t_seconds;

                        timerText.setText("Time Left: " + timeLeft);
                    }

                    public void onFinish() {
                        // Writes the zero that the last tick may not reach.
                        timerText.setText("Time Left: 00:00:00");
                    }
                }.start();
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails with a RuntimeException.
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
        // Released on detach; the next-round toast casts this field, so it only works while the
        // fragment is attached.
        mListener = null;
    }

    /**
     * Implemented by the host activity and handed to the adapter together with PAIRINGS.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SeatedPairingEntry item);
    }
}
