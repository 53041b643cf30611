/*
 * Feeds a RecyclerView with zero or more header views followed by one row per pairing from
 * mValues. Positions below headers.size() are headers, and the rest index mValues after the header
 * count is subtracted. Binding a header connects its round navigation, search, refresh and
 * countdown controls to static calls on TeamPairingsContent, which holds the round number, current
 * event, filter and timer data. Binding a row fills in two player names, each with an optional
 * result string, and passes taps to the listener. The round clock runs on two static
 * CountDownTimer fields that updateTimer cancels and replaces, and they write into timerText,
 * which is set when a header is bound.
 */
package com.ralvalix.playerapp;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * {@link RecyclerView.Adapter} that can display a {@link BCPPairingListModel}.
 */
public class MyTeamPairingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * These two values only need to differ from each other; getItemViewType returns them and
     * onCreateViewHolder uses them to pick a wrapper or a pairing row.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_ITEM = 222;
    /**
     * Header views added through addHeader; their order in this list gives their adapter
     * positions, starting at 0.
     */
    private final List<View> headers = new ArrayList<>(); // Header's list for header's holder.
    /**
     * The caller's list is kept by reference, so later changes to it appear only after a notify
     * call.
     */
    private final List<BCPPairingListModel> mValues;
    private final TeamPairingFragment.OnListFragmentInteractionListener mListener;
    /**
     * Both timers are static, so every instance of this adapter shares one pre-start timer and one
     * round timer.
     */
    private static CountDownTimer countdowntoStart;
    private static CountDownTimer countdown;
    /**
     * Label inside the header that the timers write to; it is assigned only in
     * prepareHeaderFooter, so a header must be bound before updateTimer runs.
     */
    private TextView timerText;

    public MyTeamPairingRecyclerViewAdapter(List<BCPPairingListModel> items, TeamPairingFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A header holder is an empty FrameLayout, and the real header view is placed inside it at
        // bind time, so one holder can show whichever header its position maps to.
        if (viewType == TYPE_HEADER) {
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderViewHolder(frameLayout);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_teampairing, parent, false);
            return new NormalViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example: with one header and three pairings, position 0 binds the header and positions 1
        // to 3 bind mValues entries 0 to 2.
        if(position < headers.size()){
            final View view = headers.get(position);
            prepareHeaderFooter((HeaderViewHolder) holder, view);
        }else {
            preparePairing((NormalViewHolder) holder, position - headers.size());
        }
    }

    private void prepareHeaderFooter(HeaderViewHolder holder, final View view) {
        // Any exception while the header is moved into the wrapper is ignored, for example when
        // the view still has another parent, and the lookups below still run on the header view.
        try {
            ((FrameLayout) holder.mView).removeAllViews();
            ((FrameLayout) holder.mView).addView(view);
        }catch (Exception ex){}
        TextView roundText = (TextView) view.findViewById(R.id.roundNumber);
        // For example, round 3 shows "Round #3".
        roundText.setText("Round #" + Integer.toString(TeamPairingsContent.getRoundNo()));
        final Button nextButton = (Button) view.findViewById(R.id.nextRoundPairingsButton);
        final Button prevButton = (Button) view.findViewById(R.id.prevRoundPairingsButton);

        final ImageButton btnSearch = (ImageButton) view.findViewById(R.id.pairingsSearchButton);
        final ImageButton btnCancel = (ImageButton) view.findViewById(R.id.cancelFilterButton);
        final ImageButton btnRefresh = (ImageButton) view.findViewById(R.id.refresh);
        final TextView searchText = (TextView) view.findViewById(R.id.pairingsSearch);
        // The keyboard's search action filters exactly as the search button does; returning true
        // consumes that action, and any other action returns false and gets default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            TeamPairingsContent.filterPairings(searchText.getText().toString());
                            return true;
                        }
                        return false;
                    }
                }
        );

        // In round 1 the previous button is only made non-clickable and gets no listener here;
        // from round 2 on, a tap steps back one round, so round 3 calls changeRound(2).
        if(TeamPairingsContent.getRoundNo() == 1){
            prevButton.setClickable(false);
        }
        else {
            prevButton.setClickable(true);

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TeamPairingsContent.changeRound(TeamPairingsContent.getRoundNo() - 1);
                }
            });
        }

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the pairings of the round already shown rather than changing the round.
                TeamPairingsContent.loadFirebasePairings(TeamPairingsContent.getRoundNo());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving forward is allowed only up to the event's currentRound. Beyond that, the
                // message depends on whether the event has ended; with no event loaded the next
                // round is not ready. The toast casts mListener to EventList for a Context, so the
                // listener must be an EventList.
                if(TeamPairingsContent.currentEvent != null && TeamPairingsContent.getRoundNo() < TeamPairingsContent.currentEvent.currentRound){
                    TeamPairingsContent.changeRound(TeamPairingsContent.getRoundNo() + 1);
                }
                else{
                    if(TeamPairingsContent.currentEvent != null && TeamPairingsContent.currentEvent.ended == true){
                        Toast.makeText((EventList)mListener, "There are no more rounds in this tournament.", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText((EventList)mListener, "Next round is not ready yet.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamPairingsContent.filterPairings(searchText.getText().toString());
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field and filtering with "" together reset both what is shown and
                // what is typed.
                searchText.setText("");
                TeamPairingsContent.filterPairings("");
            }
        });

        timerText = (TextView) view.findViewById(R.id.pairingsCountdownTimer);
        // The label is hidden when there is no event or the event has no roundTimers; otherwise
        // updateTimer draws it from currentTimer, and a null currentTimer also hides it.
        if(TeamPairingsContent.currentEvent == null || TeamPairingsContent.currentEvent.roundTimers == null) {
            timerText.setVisibility(View.INVISIBLE);
        }
        else {
            updateTimer(TeamPairingsContent.currentTimer);
        }


    }

    /**
     * Reads startTime and endTime and the optional timerPaused and pausedTimeRemaining from the
     * map. A paused timer shows fixed text; otherwise it compares the current time with start and
     * end, counts down to the start and then through the round, shows zeros after the end, or
     * counts down to the end. A null map hides the label.
     */
    public void updateTimer(HashMap<String, Object> timerInfo){

        // Cancelling first stops older timers from writing to the label; because the fields are
        // static, this also stops timers started by another instance.
        if(countdowntoStart != null)
            countdowntoStart.cancel();

        if(countdown != null)
            countdown.cancel();

        if(timerInfo != null) {
            // Both times are cast to java.util.Date, so any other stored type throws a
            // ClassCastException here.
            Date start = (Date) timerInfo.get("startTime");
            Date end = (Date) timerInfo.get("endTime");
            Date currentDate = Calendar.getInstance().getTime();
            Boolean paused = false;
            Long pausedTime = new Long(0);

            if (timerInfo.containsKey("timerPaused")) {
                paused = (Boolean) timerInfo.get("timerPaused");
            }

            if (timerInfo.containsKey("pausedTimeRemaining")) {
                try {
                    // The remaining time is read as seconds; if the stored value is not a Long,
                    // the cast throws, the catch sets 0, and the label shows 00:00:00.
                    pausedTime = (Long) timerInfo.get("pausedTimeRemaining");
                } catch (Exception ex) {
                    pausedTime = new Long(0);

                }
            }

            if(paused){
                timerText.setVisibility(View.VISIBLE);
                // Example: 3725 seconds gives 1 hour, then 62 minus 60 = 2 minutes, then 3725 -
                // 3600 - 120 = 5 seconds, shown as "Time Left: 01:02:05".
                long hours = TimeUnit.SECONDS.toHours(pausedTime);
                long minutes = TimeUnit.SECONDS.toMinutes(pausedTime) - TimeUnit.HOURS.toMinutes(hours);
                long seconds = pausedTime - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
            }
            else {
                // compareTo below zero means the current time is earlier than start.
                if (currentDate.compareTo(start) < 0){
                    //Before Start Time - Count to Start Time;
                    timerText.setVisibility(View.VISIBLE);
                    Long millisUntilStart = start.getTime() - currentDate.getTime();
                    // The second countdown runs the full scheduled length, end minus start,
                    // because it starts only when the first one reaches the start time. Example:
                    // start 10:00, end 11:30, now 9:55 gives 5 minutes to start and then 90
                    // minutes.
                    final Long millisUntilEnd = end.getTime() - start.getTime();

                    // Ticks every 100 ms keep the seconds digit current; the format truncates to
                    // whole seconds.
                    countdowntoStart = new CountDownTimer(millisUntilStart, 100) {
                        public void onTick(long millisUntilFinished) {
                            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                            // Example: 5,430,000 ms gives 1 hour, 90 - 60 = 30 minutes and 5430 -
                            // 3600 - 1800 = 30 seconds, shown as "01:30:30".
                            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                            timerText.setText("Starting In: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
                        }

                        public void onFinish() {
                            // Cancels any round timer started since this one began before the
                            // static field is replaced.
                            if(countdown != null)
                                countdown.cancel();
                            countdown = new CountDownTimer(millisUntilEnd, 100) {
                                public void onTick(long millisUntilFinished) {
                                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                                    timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
                                }

                                public void onFinish() {
                                    timerText.setText("Time Left: 00:00:00");
                                }
                            }.start();
                        }
                    }.start();
                }
                else if(currentDate.compareTo(end) > 0){
                    //After End Time - Say Finished.
                    timerText.setVisibility(View.VISIBLE);
                    timerText.setText("Time Left: 00:00:00");
                }
                else{
                    // Round in progress - count down to end time.
                    timerText.setVisibility(View.VISIBLE);
                    // Time left from now to the end, so a round already underway shows only what
                    // remains.
                    Long millisUntilEnd = end.getTime() - currentDate.getTime();

                    countdown = new CountDownTimer(millisUntilEnd, 100) {
                        public void onTick(long millisUntilFinished) {
                            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                            timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
                        }

                        public void onFinish() {
                            timerText.setText("Time Left: 00:00:00");
                        }
                    }.start();
                }
            }
        }
        else {
            // Without timer data the label is hidden.
            timerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * position is already an index into mValues because the header count was subtracted in
     * onBindViewHolder. A null entry shows "Team Not Found" for both players and hides the points
     * and secondary fields.
     */
    private void preparePairing(NormalViewHolder holder, int position){
        // Storing the pairing on the holder lets the click listener read whatever pairing is bound
        // at tap time.
        holder.mItem = mValues.get(position);
        if(mValues.get(position) != null) {
            holder.tableNo.setText(Integer.toString(mValues.get(position).tableNumber));
        }


        if(mValues.get(position) != null) {
            if (mValues.get(position).getPlayer1FullName() != null) {
                holder.player1.setText(mValues.get(position).getPlayer1FullName());
                // Visibility is set in both branches because recycled holders keep the previous
                // row's state.
                if(mValues.get(position).player1ResultString == null){
                    holder.player1Points.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.player1Points.setVisibility(View.VISIBLE);
                    holder.player1Points.setText(mValues.get(position).player1ResultString);
                }
            } else {
                // With no player name the row shows dashes, and no result is shown even if one
                // exists.
                holder.player1.setText("------");
                holder.player1Points.setVisibility(View.INVISIBLE);
            }
            if (mValues.get(position).getPlayer2FullName() != null) {
                holder.player2.setText(mValues.get(position).getPlayer2FullName());
                if(mValues.get(position).player2ResultString == null){
                    holder.player2Points.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.player2Points.setVisibility(View.VISIBLE);
                    holder.player2Points.setText(mValues.get(position).player2ResultString);
                }
            } else {
                holder.player2.setText("------");
                holder.player2Points.setVisibility(View.INVISIBLE);
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem, true);
                }
            });
        }
        else{
            holder.player1.setText("Team Not Found");
            holder.player2.setText("Team Not Found");
            holder.player1Points.setVisibility(View.INVISIBLE);
            holder.player2Points.setVisibility(View.INVISIBLE);
            holder.player12ndary.setVisibility(View.INVISIBLE);
            holder.player22ndary.setVisibility(View.INVISIBLE);
        }
    }



    @Override
    public int getItemCount() {
        // Headers are counted so that positions match the split used in getItemViewType and
        // onBindViewHolder.
        return headers.size() + mValues.size();
    }
    /**
     * A view that is not a header is ignored. Otherwise the removal is announced at the header's
     * current index, the view is taken out of the list, and it is detached from its wrapper so
     * that it can be added to a parent again.
     */
    public void removeHeader(View v){
        if(headers.contains(v)){
            notifyItemRemoved(headers.indexOf(v));
            headers.remove(v);
            if(v.getParent() != null )
                ((ViewGroup)v.getParent()).removeView(v);
        }
    }
    /**
     * Adding the same view twice does nothing. A new header goes after the existing ones, so with
     * one header already present it takes position 1 and the first pairing moves to position 2.
     */
    public void addHeader(View v){
        if(!headers.contains(v)){
            headers.add(v);
            notifyItemInserted(headers.size()-1);
        }
    }
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
        }
    }
    @Override
    public int getItemViewType(int position) {
        // Uses the same boundary as onBindViewHolder, so a header position always gets a
        // HeaderViewHolder to cast.
        if (position < headers.size()){
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    public class NormalViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView player1;
        public final TextView player2;
        public final TextView player1Points;
        public final TextView player2Points;
        public final TextView player12ndary;
        public final TextView player22ndary;
        public final TextView tableNo;
        public final ImageButton listButton;
        public BCPPairingListModel mItem;

        /**
         * Each lookup runs once per inflated row and is reused on every bind.
         */
        public NormalViewHolder(View view) {
            super(view);
            mView = view;
            player1 = (TextView) view.findViewById(R.id.txtMetricOne);
            player2 = (TextView) view.findViewById(R.id.txtMetricOneTeamTwo);
            player1Points = (TextView) view.findViewById(R.id.player1Points);
            player2Points = (TextView) view.findViewById(R.id.player2Points);
            player12ndary = (TextView) view.findViewById(R.id.player12ndary);
            player22ndary = (TextView) view.findViewById(R.id.player22ndary);
            tableNo = (TextView) view.findViewById(R.id.tableNo);
            listButton = (ImageButton) view.findViewById(R.id.pairingsArmyList);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tableNo.getText() + "'";
        }
    }
}
