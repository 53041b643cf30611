/*
 * Displays an event roster that mixes team header rows and player rows. getItemViewType gives a
 * header type to entries whose teamPlayer is set, and a player type to the rest.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts to the matching
 * holder, so these two tests must stay in step. A player row shows check-in state and army name,
 * plus a list button whose icon colour reflects whether a list exists and whether it passed.
 * Tapping that button opens the list as an HTML fragment or in PDFActivity, gated by
 * RosterContent.currentEvent and the current user. The listener is cast to EventList for its
 * context and fragment manager, so it must be that activity.
 */
package com.ralvalix.playerapp;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyRosterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These two values only need to differ from each other; onCreateViewHolder checks only for the
     * header value and treats any other type as a player row.
     */
    public static final int TYPE_TEAM_HEADER = 111;
    public static final int TYPE_ITEM = 222;

    private final List<RosterEntry> mValues;
    private final RosterFragment.OnListFragmentInteractionListener mListener;

    public MyRosterRecyclerViewAdapter(List<RosterEntry> items, RosterFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_TEAM_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_roster_team_header, parent, false);
            return new TeamHeaderViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_roster_including_checkin, parent, false);
            return new PlayerViewHolder(view);
        }
    }

    /**
     * Entries must be non-null here because teamPlayer is read without a check.
     */
    @Override
    public int getItemViewType(int position) {
        if(mValues.get(position).teamPlayer != null)
            return TYPE_TEAM_HEADER;
        else
            return TYPE_ITEM;
    }

    private void prepareTeamHeader(TeamHeaderViewHolder holder, int position) {
        holder.mItem = mValues.get(position).teamPlayer;
        holder.teamName.setText(holder.mItem.name);
    }

    private void preparePlayer(final PlayerViewHolder holder, int position) {
        holder.mItem = mValues.get(position).player;
        holder.playerName.setText(holder.mItem.getFullName());
        // Exactly one of the three status labels is shown. Dropped takes precedence, so a player
        // marked both dropped and checkedIn shows only the dropped label.
        if(holder.mItem.dropped)
        {
            holder.dropped.setVisibility(View.VISIBLE);
            holder.checkedIn.setVisibility(View.GONE);
            holder.notCheckedIn.setVisibility(View.GONE);
        }
        else if(holder.mItem.checkedIn)
        {
            holder.dropped.setVisibility(View.GONE);
            holder.checkedIn.setVisibility(View.VISIBLE);
            holder.notCheckedIn.setVisibility(View.GONE);
        }
        else
         {
             holder.dropped.setVisibility(View.GONE);
             holder.checkedIn.setVisibility(View.GONE);
             holder.notCheckedIn.setVisibility(View.VISIBLE);
         }

        // INVISIBLE keeps the label's space so rows stay aligned. A null armyName is not equal to
        // "" and falls to the else branch.
        if("".equals(holder.mItem.armyName)) {
            holder.playerArmy.setVisibility(View.INVISIBLE);
        }
        else {
            holder.playerArmy.setVisibility(View.VISIBLE);
            holder.playerArmy.setText(holder.mItem.armyName);
        }

        // Checks run in order: first the event-wide hide flag, then access, then whether a list
        // exists. Access is granted by any one of these: being a player in the event, a dev build,
        // a sponsored event, or a subscribed user.
        holder.armyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RosterContent.currentEvent.hideLists)
                {
                    Toast.makeText((EventList)mListener, "Lists for this event are currently being hidden by the Tournament Organizer. Lists will be available when the Organizer chooses to unhide them, or the event has ended.", Toast.LENGTH_LONG).show();
                }
                else if(!RosterContent.currentEvent.userIsPlayer && !PlayerApplication.devVersion && !RosterContent.currentEvent.sponsored && !User.getCurrentUser().subscribed)
                {
                    Toast.makeText((EventList) mListener, "Sorry, only players of this event can view lists.", Toast.LENGTH_LONG).show();
                }
                else if(holder.mItem.armyList != null && !holder.mItem.armyList.equals(""))
                {
                    // When both an HTML list and a plain list are present, the HTML version is
                    // shown and the PDF path is not used.
                    if (holder.mItem.armyListHtml != null && !holder.mItem.armyListHtml.equals("")) {
                        // If newInstance throws, newFragment stays null, the replace in the next
                        // block throws, and the empty catch absorbs it, so the tap shows nothing.
                        HtmlListFragment newFragment = null;
                        try {
                             newFragment = HtmlListFragment.newInstance(holder.mItem.armyListHtml);
                        } catch (Exception e) { e.printStackTrace(); }

                        try {
                            FragmentTransaction ft = ((EventList) mListener).getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.flContent, newFragment).addToBackStack(null).commit();
                        }
                        catch(Exception e)
                        {
                        }

                    } else {
                        // The list is posted as a sticky event so that PDFActivity, started just
                        // after, can still receive it when it registers with EventBus.
                        EventBus.getDefault().postSticky(holder.mItem.armyList);
                        try {
                            Intent intent = new Intent((EventList) mListener, PDFActivity.class);
                            v.getContext().startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText((EventList) mListener, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText((EventList)mListener, "No List Found for " + holder.mItem.getFullName() + ".", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The icon is red when there is no list. It is green when listStatus equals "passed" in
        // any letter case, for example "PASSED". Otherwise it is yellow, which includes a null
        // status.
        if(holder.mItem.armyList != null && !holder.mItem.armyList.equals(""))
        {
            if(holder.mItem.listStatus != null && holder.mItem.listStatus.toLowerCase().equals("passed"))
            {
                holder.armyList.setBackgroundResource(R.drawable.ic_assignment_green_24dp);
            }else
            {
                holder.armyList.setBackgroundResource(R.drawable.ic_assignment_yellow_24dp);
            }
        }else
            {
                holder.armyList.setBackgroundResource(R.drawable.ic_assignment_red_24dp);
            }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, int position) {
        RosterEntry entry = mValues.get(position);
        // This repeats the teamPlayer test from getItemViewType, so each cast matches the holder
        // type created for that position.
        if(entry != null && entry.teamPlayer != null) {
            prepareTeamHeader((TeamHeaderViewHolder)h, position);
        }
        else
        {
            preparePlayer((PlayerViewHolder)h, position);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class TeamHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView teamName;
        public TeamPlayer mItem;

        public TeamHeaderViewHolder(View view) {
            super(view);
            mView = view;
            teamName = (TextView)view.findViewById(R.id.txtTeamName);
        }
    }

    public class PlayerViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final TextView playerArmy;
        public final TextView dropped;
        public final TextView checkedIn;
        public final TextView notCheckedIn;
        public final ImageButton armyList;
        public Player mItem;

        public PlayerViewHolder(View view) {
            super(view);
            mView = view;
            playerName = (TextView) view.findViewById(R.id.playerName);
            playerArmy = (TextView) view.findViewById(R.id.playerArmy);
            dropped = (TextView) view.findViewById(R.id.dropped);
            checkedIn = (TextView) view.findViewById(R.id.checkedIn);
            notCheckedIn = (TextView) view.findViewById(R.id.notCheckedIn);
            armyList = (ImageButton) view.findViewById(R.id.rosterArmyList);
        }

        @Override
        public String toString() {
            // Appends the shown player name so that logged holders can be told apart.
            return super.toString() + " '" + playerName.getText() + "'";
        }
    }
}
