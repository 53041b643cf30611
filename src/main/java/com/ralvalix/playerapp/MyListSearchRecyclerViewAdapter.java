/*
 * Shows event search results in a RecyclerView as three kinds of row. Caller-supplied search
 * header views come first; after them, mValues supplies event header rows for entries that have an
 * event and placing rows for the rest. Every position after the headers is shifted down by
 * search_headers.size() to index mValues, and addHeader is how headers are added. The search
 * header shows the current filters from the static ListSearchContent and opens the filter dialog
 * when tapped. A placing row shows a player's result and game record, and its list button loads
 * that player's army list through loadListForPlayer.
 */
package com.ralvalix.playerapp;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyListSearchRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Result entries that follow the headers, held by reference: an entry with an event becomes an
     * event header, and any other entry becomes a placing row.
     */
    private final List<ListSearchEntry> mValues;
    /**
     * Header views shown at the top in insertion order; each one is placed inside a FrameLayout
     * holder when it is bound.
     */
    private final List<View> search_headers = new ArrayList<>();
    private final ListSearchFragment.OnListFragmentInteractionListener mListener;
    /**
     * View type codes chosen by getItemViewType; onCreateViewHolder treats any value other than
     * the two header codes as a placing row.
     */
    public static final int TYPE_SEARCH_HEADER = 111;
    public static final int TYPE_EVENT_HEADER = 222;
    public static final int TYPE_ITEM = 333;

    public MyListSearchRecyclerViewAdapter(List<ListSearchEntry> items, ListSearchFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SEARCH_HEADER) {
            // The search header holder starts as an empty wrap-content FrameLayout, because the
            // real header view comes from search_headers and is inserted at bind time.
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new SearchHeaderViewHolder(frameLayout);

        } else if (viewType == TYPE_EVENT_HEADER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_list_search_event_header, parent, false);
                return new EventHeaderViewHolder(view);

        } else {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_list_search_placings, parent, false);
            return new PlacingViewHolder(view);
        }
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Positions below the header count are headers, and the rest are offset; for example, with
        // two headers, position 5 binds mValues index 3.
        if (position < search_headers.size()) {

            View view = search_headers.get(position);

            prepareSearchHeader((SearchHeaderViewHolder) holder, view);
        } else {
            ListSearchEntry item = mValues.get(position-search_headers.size());
            // This test mirrors getItemViewType, where an entry with an event is an event header,
            // so each cast matches the holder type created for this position.
            if (item == null || item.event == null) {
                // event placing
                preparePlacing((PlacingViewHolder) holder, position - search_headers.size());
            } else {
                // event header
                prepareEventHeader((EventHeaderViewHolder) holder, position - search_headers.size());
            }
        }
    }

    public void addHeader(View header) {
        // A view that is already present is ignored, so repeated calls with the same view add it
        // only once.
        if (!search_headers.contains(header)) {
            search_headers.add(header);
            // The new header fills the last header slot, index size minus one, and every entry
            // below it moves down by one position.
            notifyItemInserted(search_headers.size() - 1);
        }
    }

    public int getItemViewType(int position) {
        if (position < search_headers.size()) {
            return TYPE_SEARCH_HEADER;
        } else if (mValues.get(position-search_headers.size()).event != null) {
            return TYPE_EVENT_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private void prepareEventHeader(final EventHeaderViewHolder holder, final int position) {
            holder.mItem = mValues.get(position).event;
            holder.eventName.setText(holder.mItem.eventName);
            holder.eventDate.setText(holder.mItem.date);
    }
    private void prepareSearchHeader(final SearchHeaderViewHolder holder, View view) {
        // A recycled holder may still contain an earlier header view, so it is emptied first; any
        // exception while swapping the view, such as the header still having another parent, is
        // ignored, and the fields below are filled anyway.
        try {
            ((FrameLayout) holder.mView).removeAllViews();
            ((FrameLayout) holder.mView).addView(view);
        } catch (Exception ex) {

        }

        TextView txtGameSystem = view.findViewById(R.id.txtGameSystem);
        TextView txtFaction = view.findViewById(R.id.txtFaction);
        TextView txtEventName = view.findViewById(R.id.txtEventName);
        TextView txtDateRange = view.findViewById(R.id.txtDateRange);

        // Each filter read from ListSearchContent shows "All" when it is not set.
        if (ListSearchContent.gameSystem == null) {
            txtGameSystem.setText("All");
        } else {
            txtGameSystem.setText(ListSearchContent.gameSystem.name);
        }

        if (ListSearchContent.faction == null) {
            txtFaction.setText("All");
        } else {
            txtFaction.setText(ListSearchContent.faction);
        }

        if (ListSearchContent.searchString == null) {
            txtEventName.setText("All");
        } else {
            txtEventName.setText(ListSearchContent.searchString);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // Either end of the date range may be open: with only an end date the text is "All - "
        // followed by that date in MM/dd/yyyy, with only a start date it is that date followed by
        // " - All", and with both it is "start - end".
        if (ListSearchContent.startDate == null && ListSearchContent.endDate == null) {
            txtDateRange.setText("All");
        } else if (ListSearchContent.startDate == null) {
            txtDateRange.setText("All - " + sdf.format(ListSearchContent.endDate));
        } else if (ListSearchContent.endDate == null) {
            txtDateRange.setText(sdf.format(ListSearchContent.startDate) + " - All");
        } else {
            txtDateRange.setText(sdf.format(ListSearchContent.startDate) + " - " + sdf.format(ListSearchContent.endDate));
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListSearchFilterFragment filterFragment = new ListSearchFilterFragment();
                // mListener must be the EventList activity, whose fragment manager shows the
                // filter dialog; any other listener type fails this cast.
                filterFragment.show(((EventList) mListener).getSupportFragmentManager(), "fragment_list_search_filter_dialog");
            }
        });
    }

    private void preparePlacing(final PlacingViewHolder holder, final int position) {
        // hideLists is copied onto the holder because the list button's click handler reads it
        // from the holder later.
        holder.mItem = mValues.get(position).placing;
        holder.hideLists = mValues.get(position).hideLists;
        // A placing with no player represents an empty search and is drawn as a single message
        // row, with the score fields hidden.
        if (holder.mItem == null || holder.mItem.player == null) {
            // no results found, hide the placing theatrics
            holder.mContentView.setText("No results found.");
            holder.faction.setVisibility(View.INVISIBLE);
            holder.placingLabel1.setVisibility(View.INVISIBLE);
            holder.placingLabel2.setVisibility(View.INVISIBLE);
            holder.placingLabel3.setVisibility(View.INVISIBLE);
            holder.placingScore1.setVisibility(View.INVISIBLE);
            holder.placingScore2.setVisibility(View.INVISIBLE);
            holder.placingScore3.setVisibility(View.INVISIBLE);
        } else {
            // we have results, make sure everything is visible
            holder.mIdView.setText(Double.toString(holder.mItem.placing));
            holder.faction.setVisibility(View.VISIBLE);
            holder.placingLabel1.setVisibility(View.VISIBLE);
            holder.placingLabel2.setVisibility(View.VISIBLE);
            holder.placingLabel3.setVisibility(View.VISIBLE);
            holder.placingScore1.setVisibility(View.VISIBLE);
            holder.placingScore2.setVisibility(View.VISIBLE);
            holder.placingScore3.setVisibility(View.VISIBLE);
            holder.mContentView.setText(holder.mItem.player.name);

            holder.faction.setText(holder.mItem.player.armyName + " - " + holder.mItem.player.teamName);

            // The points field is hidden on every filled row.
            holder.ITCPoints.setVisibility(View.INVISIBLE);

            holder.placingNumber.setText(Double.toString(holder.mItem.placing));

            // calc record if available
            String record = "";
            // One letter per game, in order: W for a win, D for a tie, L for a loss, and nothing
            // for any other result, so a win, a loss and a tie give WLD. A null games list leaves
            // the field empty, and an empty list shows a message instead.
            if (holder.mItem.games != null) {
                if (holder.mItem.games.size() == 0) {
                    record = "No scores found.";
                } else {
                    for (int j = 0; j < holder.mItem.games.size(); j++) {
                        if (holder.mItem.games.get(j).gameResult == Game.GAME_RESULT_WIN) {
                            record = record + "W";
                        } else if (holder.mItem.games.get(j).gameResult == Game.GAME_RESULT_TIE) {
                            record = record + "D";
                        } else if (holder.mItem.games.get(j).gameResult == Game.GAME_RESULT_LOSS) {
                            record = record + "L";
                        }
                    }
                }
            }

            // display scores correctly
            holder.placingLabel3.setText("RECORD");
            holder.placingScore3.setText(record);

            holder.placingScore1.setText(Double.toString(holder.mItem.primaryValue));
            holder.placingScore2.setText(Double.toString(holder.mItem.secondaryValue));

            // display correct labels
            holder.placingLabel1.setText(holder.mItem.primaryString);
            holder.placingLabel2.setText(holder.mItem.secondaryString);

            // The list icon is green when the player has a non-empty armyList and grey otherwise.
            if (holder.mItem.player.armyList != null && !holder.mItem.player.armyList.equals("")) {
                holder.listButton.setImageResource(R.drawable.ic_assignment_green_24dp);
            } else {
                holder.listButton.setImageResource(R.drawable.ic_assignment_grey_24dp);
            }
        }

        // The handler reads the holder's fields at tap time, so it acts on the placing the row
        // shows then; on a no-results row there is no player and the tap does nothing.
        holder.listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if (holder.mItem != null && holder.mItem.player != null) {
                     // When the event is hiding lists, only a message is shown and nothing is
                     // loaded.
                     if (holder.hideLists) {
                         Toast.makeText(((EventList)mListener), "Lists for this event are currently being hidden by the Tournament Organizer. Lists will be available when the Organizer chooses to unhide them, or the event has ended.", Toast.LENGTH_LONG).show();
                     } else {
                         loadListForPlayer(holder.mItem.playerId);
                     }
                 }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Headers and entries together, matching the offset used by onBindViewHolder and
        // getItemViewType.
        return mValues.size()+ search_headers.size();
    }

    public class PlacingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final ImageView listButton;
        public final TextView placingLabel1;
        public final TextView placingLabel2;
        public final TextView placingLabel3;
        public final TextView placingScore1;
        public final TextView placingScore2;
        public final TextView placingScore3;

        /**
         * Found with the same id as mIdView, so both fields refer to one view.
         */
        public final TextView placingNumber;
        public final TextView faction;
        public final TextView ITCPoints;
        public Placing mItem;
        public boolean hideLists;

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

            placingNumber = (TextView) view.findViewById(R.id.id);
            faction = (TextView) view.findViewById(R.id.playerArmy);
            ITCPoints = (TextView) view.findViewById(R.id.placingsITCPoints);
        }
    }

    public class EventHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView eventName;
        public final TextView eventDate;
        public Event mItem;

        public EventHeaderViewHolder(View view) {
            super(view);
            mView = view;
            eventName = (TextView) view.findViewById(R.id.txtEventName);
            eventDate = (TextView) view.findViewById(R.id.txtEventDate);
        }
    }

    /**
     * Holds only the FrameLayout; prepareSearchHeader swaps the header view into it.
     */
    public class SearchHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public SearchHeaderViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * Loads the player asynchronously and shows their list in the first form available. An HTML
     * list replaces the flContent fragment and adds a back-stack entry, so Back returns here.
     * Otherwise a plain armyList is handed to PDFActivity, and otherwise a toast says no list was
     * found. A null player produces an error toast.
     */
    public void loadListForPlayer(String playerId) {
        Player.loadPlayerForPlayerId(playerId, new BCPPlayerCallback<Player>() {

            @Override
            public void done(Player player, Exception e) {

                if (player != null) {
                    if (player.armyListHtml != null && !player.armyListHtml.equals("")) {
                        HtmlListFragment listFragment = null;
                        try {
                            listFragment = HtmlListFragment.newInstance(player.armyListHtml);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            ((EventList) mListener).getSupportFragmentManager().beginTransaction().replace(R.id.flContent, listFragment).addToBackStack(null).commit();
                        } catch (Exception ex){

                        }
                    } else if (player.armyList != null && player.armyList.equals("") == false) {

                        // A sticky event is kept by EventBus after it is posted, so a subscriber
                        // that registers later still receives it; it is posted before the activity
                        // starts.
                        EventBus.getDefault().postSticky(player.armyList);

                        try {
                            // Starting an activity from the application context, outside an
                            // activity, needs FLAG_ACTIVITY_NEW_TASK; if the start fails, its
                            // message is shown as a toast.
                            Intent pdfActIntent = new Intent(((EventList) mListener), PDFActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ((EventList) mListener).getApplicationContext().startActivity(pdfActIntent);
                        } catch (Exception listFragmentException) {
                            Toast.makeText(((EventList) mListener), listFragmentException.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(((EventList) mListener), "No army list found for " + player.getFullName() + ".", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(((EventList) mListener), "An error occured while loading this player's information.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
