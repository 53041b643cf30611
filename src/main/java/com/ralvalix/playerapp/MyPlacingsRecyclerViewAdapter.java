/*
 * Feeds a placings list: header views registered through addHeader fill the first positions, and
 * each entry of the shared placings list after them becomes either a pod-name divider (when its
 * placing is null) or a player row. getItemViewType and onBindViewHolder make the same position
 * split, and onCreateViewHolder builds the matching holder, so the casts at bind time depend on
 * the three staying in step. Much of the state is static in PlacingsContent. The header's toggle
 * and search controls change its viewing flags or filter and reload, and each row reads those
 * flags to choose overall or round values. Tapping a row goes to the listener, and tapping the
 * list icon loads the player's army list as HTML or PDF.
 */
package com.ralvalix.playerapp;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link PlacingEntry} and makes a call to the
 * specified {@link PlacingsFragment.OnListFragmentInteractionListener}.
 */
public class MyPlacingsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows shown after the headers, indexed from 0 at position headers.size(); an entry whose
     * placing is null is drawn as a pod header showing podName instead of a player row.
     */
    private final List<PlacingEntry> mValues;
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; the values
     * only have to differ from one another.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_POD_HEADER = 333;
    private final PlacingsFragment.OnListFragmentInteractionListener mListener;
    /**
     * Header views shown at positions 0 to size-1 in insertion order; each is placed into a
     * HeaderViewHolder's frame at bind time rather than inflated.
     */
    private final List<View> headers = new ArrayList<>();
    public static final int TYPE_ITEM = 222;
    public String eventId;


    public MyPlacingsRecyclerViewAdapter(List<PlacingEntry> items, PlacingsFragment.OnListFragmentInteractionListener listener, String eventId) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A header holder is only an empty wrap-content frame, because the real header view comes
        // from the headers list and is swapped in by prepareHeaderFooter.
        if (viewType == TYPE_HEADER) {
            FrameLayout rl = new FrameLayout(parent.getContext());
            rl.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            return new HeaderViewHolder(rl);
        } else if (viewType == TYPE_POD_HEADER){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_placings_pod_header, parent, false);
            return new PodHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_placings, parent, false);
            return new PlacingViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions past the headers are shifted by headers.size(); with one header, position 3
        // binds mValues entry 2. The holder casts assume getItemViewType made the same choice for
        // this position.
        if (position < headers.size()){
            View v = headers.get(position);
            prepareHeaderFooter((HeaderViewHolder)holder, v);
        } else if (mValues.get(position - headers.size()).placing == null){
            preparePodHeader((PodHeaderViewHolder) holder, position-headers.size());
        } else {
            preparePlacing((PlacingViewHolder)holder, position - headers.size());
        }
    }

    private void preparePodHeader(final PodHeaderViewHolder holder, int position){
        if (mValues.get(position).podName != null){
            holder.podName.setText(mValues.get(position).podName);
        }

    }

    /**
     * Moves the header view into this holder's frame and wires the header's swap, search and
     * cancel controls to PlacingsContent.
     */
    private void prepareHeaderFooter(final HeaderViewHolder holder, View header){
        // Clearing the frame first lets a recycled holder take the header. If addView throws, as
        // Android does for a child that still has another parent, the exception is dropped and the
        // controls below are still wired.
        try {
            ((FrameLayout) holder.mView).removeAllViews();
            ((FrameLayout) holder.mView).addView(header);
        } catch (Exception e){}
        ImageButton searchButton = (ImageButton) header.findViewById(R.id.placingsSearchButton);
        ImageButton cancelButton = (ImageButton) header.findViewById(R.id.cancelFilterButton);
        Button goToPairingsButton = (Button) header.findViewById(R.id.GoToPairingsButton);
        TextView podnum = (TextView) header.findViewById(R.id.placingsPODnum);
        final Button swapPodsButton = (Button) header.findViewById(R.id.swapToPodsButton);

        //Check whether event is a team event.
        if (PlacingsContent.currentEvent.teamEvent && !PlacingsContent.currentEvent.doublesEvent) {
            swapPodsButton.setVisibility(View.VISIBLE);
            if (PlacingsContent.viewingTeams){
                swapPodsButton.setText("Hide Teams");
            } else {
                swapPodsButton.setText("Show Teams");
            }
            // Each tap flips PlacingsContent.viewingTeams, relabels the button, then reloads
            // placings for the current event so the rows are rebuilt in the new mode.
            swapPodsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PlacingsContent.viewingTeams) {
                        PlacingsContent.viewingTeams = false;
                        swapPodsButton.setText("Show Teams");
                    } else {
                        PlacingsContent.viewingTeams = true;
                        swapPodsButton.setText("Hide Teams");
                    }
                    PlacingsContent.loadFirebasePlacings(PlacingsContent.currentEvent.eventId);
                }
            });
            //Otherwise, if displaying overall, show person overall lists.
        } else if (PlacingsContent.currentEvent.displayOverall){
            swapPodsButton.setVisibility(View.VISIBLE);
            if (PlacingsContent.viewingOverall){
                swapPodsButton.setText("Hide Overall");
            } else {
                swapPodsButton.setText("Show Overall");
            }
            // Same toggle pattern for viewingOverall, which preparePlacing reads to show overall
            // rank, values and labels instead of the round ones.
            swapPodsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PlacingsContent.viewingOverall) {
                        PlacingsContent.viewingOverall = false;
                        swapPodsButton.setText("Show Overall");
                    } else {
                        PlacingsContent.viewingOverall = true;
                        swapPodsButton.setText("Hide Overall");
                    }
                    PlacingsContent.loadFirebasePlacings(PlacingsContent.currentEvent.eventId);
                }
            });
            //Otherwise, if pod round is set and we have reached that round, automatically
            //view pods.
        } else if (PlacingsContent.currentEvent.podRound != 0 && PlacingsContent.currentEvent.podRound <= PlacingsContent.currentEvent.currentRound){
            // Binding the header turns pod view on as a side effect: podRound 3 with currentRound
            // 3 or later sets viewingPods, while podRound 0 means no pod round. preparePlacing
            // then counts the record from that round.
            PlacingsContent.viewingPods = true;
            swapPodsButton.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE in the pod branch.
            swapPodsButton.setVisibility(View.INVISIBLE);
        }


        final TextView searchText = (TextView) header.findViewById(R.id.placingsSearch);
        // The keyboard's search action and the search button both pass the current text to
        // PlacingsContent.filterPlacings; returning true consumes only the search action, so other
        // editor actions are left to the default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    PlacingsContent.filterPlacings(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Call filter function
                PlacingsContent.filterPlacings(searchText.getText().toString());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel empties the field and filters by the empty string, so the text box and
                // the applied filter stay in agreement.
                searchText.setText("");
                PlacingsContent.filterPlacings("");
            }
        });

    }


    /**
     * Fetches the player asynchronously and shows the list in the first form available: HTML in a
     * fragment that replaces flContent and is added to the back stack, else a PDF activity, else a
     * toast. Every branch casts mListener to EventList, so the listener must be that activity.
     */
    public void loadListForPlayer(String playerId){
        Player.loadPlayerForPlayerId(playerId, new BCPPlayerCallback<Player>(){

            @Override
            public void done(Player player, Exception error) {
                if (player != null) {
                    HtmlListFragment frag = null;
                    if (player.armyListHtml != null && !player.armyListHtml.equals("")) {
                        try {
                            frag = HtmlListFragment.newInstance(player.armyListHtml);
                        } catch (Exception e) {
                            error.printStackTrace();
                        }
                        try {
                            ((EventList) mListener).getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.flContent, frag)
                                    .addToBackStack(null)
                                    .commit();
                        } catch (Exception e) {
                        }
                    } else if (player.armyList != null && !player.armyList.equals("")){
                        // Posted sticky so that a subscriber which registers after the activity
                        // starts still receives the list text.
                        EventBus.getDefault().postSticky(player.armyList);
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from the application context rather than from an activity; any
                            // failure is shown as a toast with the exception message.
                            Intent intent = new Intent((EventList)mListener, PDFActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ((EventList) mListener).getApplicationContext().startActivity(intent);
                        } catch (Exception e){
                            Toast.makeText((EventList)mListener, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText((EventList) mListener, "No army list found for " + player.getFullName() + ".", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText((EventList) mListener, "An error occured while loading this player's information.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    private void preparePlacing(final PlacingViewHolder holder, int position) {
        // The holder keeps the bound Placing so the click listeners below act on the row's current
        // item after recycling.
        holder.mItem = mValues.get(position).placing;
        // Rank is the stored double truncated to an int, so 3.0 shows as "3"; overall view uses
        // overallPlacing instead.
        if (PlacingsContent.viewingOverall){
            holder.mIdView.setText(String.valueOf(new Double(holder.mItem.overallPlacing).intValue()));
        } else {
            holder.mIdView.setText(String.valueOf(new Double(holder.mItem.placing).intValue()));
        }
        // Player rows make the labels and scores visible again, because a recycled holder may have
        // been a "No results found." row that hid them.
        if (holder.mItem.player != null) {
            holder.faction.setVisibility(View.VISIBLE);
            holder.placingLabel1.setVisibility(View.VISIBLE);
            holder.placingLabel2.setVisibility(View.VISIBLE);
            holder.placingLabel3.setVisibility(View.VISIBLE);

            holder.placingScore1.setVisibility(View.VISIBLE);
            holder.placingScore2.setVisibility(View.VISIBLE);
            holder.placingScore3.setVisibility(View.VISIBLE);

            holder.mContentView.setText(holder.mItem.player.name);
            holder.faction.setText(holder.mItem.player.armyName + " - " + holder.mItem.player.teamName);

            // ITC points are shown only when ITCEvent equals 1.
            if (PlacingsContent.currentEvent.ITCEvent == 1) {
                holder.ITCPoints.setVisibility(View.VISIBLE);
                holder.ITCPoints.setText(String.valueOf(holder.mItem.itcPoints));
            } else {
                holder.ITCPoints.setVisibility(View.INVISIBLE);
            }

            // The record stays empty when games is null and reads "No scores found." when the list
            // has no games.
            String record = "";
            if (holder.mItem.games != null) {
                if (holder.mItem.games.size() == 0) {
                    record = "No scores found.";
                } else {
                    int gameNum = 0;
                    // In pod view the record starts at the pod round: with podRound 4 and results
                    // W, L, W, D, W, the loop begins at index 3 and yields "DW". A result matching
                    // none of the three constants adds no letter.
                    if (PlacingsContent.viewingPods && PlacingsContent.currentEvent.podRound > 0) gameNum = PlacingsContent.currentEvent.podRound-1;
                    // Game results: 2 = win, 1 = draw, 0 = loss.
                    for (int index = gameNum; index < holder.mItem.games.size(); index++) {
                        if (holder.mItem.games.get(index).gameResult == Game.GAME_RESULT_WIN) {
                            record += "W";
                        } else if (holder.mItem.games.get(index).gameResult == Game.GAME_RESULT_TIE) {
                            record += "D";
                        } else if (holder.mItem.games.get(index).gameResult == Game.GAME_RESULT_LOSS) {
                            record += "L";
                        }
                    }
                }
            }

            holder.placingLabel3.setText("RECORD");
            holder.placingScore3.setText(record);

            // Scores use Double.toString, so 12 shows as "12.0"; overall mode swaps both the
            // values and their labels.
            if (PlacingsContent.viewingOverall){
                holder.placingScore1.setText(Double.toString(holder.mItem.overallPrimaryValue));
                holder.placingScore2.setText(Double.toString(holder.mItem.overallSecondaryValue));
                holder.placingLabel1.setText(holder.mItem.overallPrimaryString);
                holder.placingLabel2.setText(holder.mItem.overallSecondaryString);
            } else {
                holder.placingScore1.setText(Double.toString(holder.mItem.primaryValue));
                holder.placingScore2.setText(Double.toString(holder.mItem.secondaryValue));
                holder.placingLabel1.setText(holder.mItem.primaryString);
                holder.placingLabel2.setText(holder.mItem.secondaryString);
            }

            // Icon colour: green when a list exists and listStatus is "passed" in any letter case,
            // yellow when a list exists with any other status, red when armyList is null or empty.
            if (holder.mItem.player.armyList != null && !holder.mItem.player.armyList.equals("")) {
                if (holder.mItem.player.listStatus != null && holder.mItem.player.listStatus.toLowerCase().equals("passed")){
                    holder.listButton.setBackgroundResource(R.drawable.ic_assignment_green_24dp);
                } else {
                    holder.listButton.setBackgroundResource(R.drawable.ic_assignment_yellow_24dp);
                }
            } else {
                holder.listButton.setBackgroundResource(R.drawable.ic_assignment_red_24dp);
            }
        } else {
            // A placing without a player is a placeholder row: the name slot shows the message and
            // the detail fields are hidden.
            holder.mContentView.setText("No results found.");
            holder.faction.setVisibility(View.INVISIBLE);
            holder.placingLabel1.setVisibility(View.INVISIBLE);
            holder.placingLabel2.setVisibility(View.INVISIBLE);
            holder.placingLabel3.setVisibility(View.INVISIBLE);

            holder.placingScore1.setVisibility(View.INVISIBLE);
            holder.placingScore2.setVisibility(View.INVISIBLE);
            holder.placingScore3.setVisibility(View.INVISIBLE);

        }

        // Row taps pass the Placing, not the PlacingEntry, to the listener; nothing is called when
        // the listener is null.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        // Rows without a player ignore the tap. Otherwise hidden lists block everyone, and past
        // that the viewer must be a player of the event, on the dev build, at a sponsored event or
        // subscribed before the list is loaded.
        holder.listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.mItem.player != null) {
                    if (PlacingsContent.currentEvent.hideLists){
                        Toast.makeText((EventList)mListener,
                                "Lists for this event are currently being hidden by the Tournament Organizer. "
                                        + "Lists will be available when the Organizer chooses to unhide them, "
                                        + "or the event has ended.",
                                Toast.LENGTH_LONG).show();
                    } else if (PlacingsContent.currentEvent.userIsPlayer || PlayerApplication.devVersion || PlacingsContent.currentEvent.sponsored || User.checkIfCurrentUserSubscribed()) {
                        loadListForPlayer(holder.mItem.playerId);
                    } else {
                        Toast.makeText((EventList) mListener, "Sorry, only players of this event can view lists.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // The header reads the loaded event, so it shows with the first rows and stays under any filter.
        return PlacingsContent.ALL_PLACINGS.isEmpty() ? 0 : mValues.size() + headers.size();
    }

    /**
     * Holds the views of one player row, looked up once when the row layout is inflated and reused
     * on every rebind.
     */
    public class PlacingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final TextView faction;
        public final ImageView listButton;
        public final TextView placingLabel1;
        public final TextView placingLabel2;
        public final TextView placingLabel3;
        public final TextView placingScore1;
        public final TextView placingScore2;
        public final TextView placingScore3;
        public final TextView ITCPoints;
        public final TextView podNum;
        /**
         * Replaced on each bind and read by the row and list-button listeners when tapped.
         */
        public Placing mItem;

        public PlacingViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.txtEventName);
            listButton = (ImageView) view.findViewById(R.id.placingsArmyList);
            placingLabel1 = (TextView) view.findViewById(R.id.placingLabel1);
            placingLabel2 = (TextView) view.findViewById(R.id.placingLabel2);
            placingLabel3 = (TextView) view.findViewById(R.id.placingLabel3);
            placingScore1 = (TextView) view.findViewById(R.id.placingScore1);
            placingScore2 = (TextView) view.findViewById(R.id.placingScore2);
            placingScore3 = (TextView) view.findViewById(R.id.placingScore3);
            faction = (TextView) view.findViewById(R.id.playerArmy);
            ITCPoints = (TextView) view.findViewById(R.id.placingsITCPoints);
            podNum = (TextView) view.findViewById(R.id.placingsPODnum);
        }


        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    public class PodHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView podName;

        public PodHeaderViewHolder(View view) {
            super(view);
            podName = (TextView) view.findViewById(R.id.podName);
        }
    }

    /**
     * Wraps the empty frame built in onCreateViewHolder; prepareHeaderFooter fills mView with a
     * header view.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public HeaderViewHolder(View view) {
            super(view);

            mView = view;
        }
    }

    /**
     * Takes the header's index while it is still in the list, notifies the removal, then drops it
     * and detaches the view from its frame so it can be added to a frame again later. Views not in
     * the list are ignored.
     */
    public void removeHeader(View v){
        if (headers.contains(v)){
            notifyItemRemoved(headers.indexOf(v));
            headers.remove(v);
            if (v.getParent() != null){
                ((ViewGroup)v.getParent()).removeView(v);
            }
        }
    }

    /**
     * Duplicates are ignored; a new header goes after the existing ones at position
     * headers.size()-1, which pushes every placing row down by one.
     */
    public void addHeader(View v){
        if (!headers.contains(v)){
            headers.add(v);
            notifyItemInserted(headers.size()-1);
        }
    }

    /**
     * Must make the same position split as onBindViewHolder, whose casts to HeaderViewHolder,
     * PodHeaderViewHolder or PlacingViewHolder fail if the two disagree.
     */
    @Override
    public int getItemViewType(int position) {
        if(position < headers.size())
            return TYPE_HEADER;
        else if (mValues.get(position-headers.size()).placing == null){
            return TYPE_POD_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

}
