/*
 * Shows one row per Player from mValues, with the player's name and either a team name or an army
 * name depending on whether TeamRosterContent.currentEvent is a team event. A row's delete button
 * removes that player through TeamRosterContent.teamPlayer and then reloads the roster for the
 * current event. Its list button posts the army list as a sticky EventBus event and then starts
 * PDFActivity. The toasts and the Intent cast the listener to EventList to get a Context, so the
 * listener must be an EventList.
 */
package com.ralvalix.playerapp;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
* {@link RecyclerView.Adapter} that can display a {@link Player}.
*/
public class MyTeamRosterRecyclerViewAdapter extends RecyclerView.Adapter<MyTeamRosterRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, so changes made elsewhere appear only after a notify call.
     */
    private final List<Player> mValues;
    private final TeamRosterFragment.OnListFragmentInteractionListener mListener;

    public MyTeamRosterRecyclerViewAdapter(List<Player> items, TeamRosterFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_team_roster, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.playerName.setText(holder.mItem.getFullName());
        // currentEvent must be non-null whenever a row is bound. An empty name hides the label; a
        // null name passes the check and is set as the text.
        if(TeamRosterContent.currentEvent.teamEvent) {
            if("".equals(holder.mItem.teamName))
                holder.playerArmy.setVisibility(View.INVISIBLE);
            else
            {
                holder.playerArmy.setVisibility(View.VISIBLE);
                holder.playerArmy.setText( holder.mItem.teamName);
            }
        }
        else{
            if("".equals(holder.mItem.armyName))
                holder.playerArmy.setVisibility(View.INVISIBLE);
            else {
                holder.playerArmy.setVisibility(View.VISIBLE);
                holder.playerArmy.setText( holder.mItem.armyName);
            }

        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TeamRosterContent.teamPlayer.deletePlayer(holder.mItem, new BCPStringCallback<String>() {
                    @Override
                    public void done(String result, Exception e) {
                        // The roster is reloaded whatever the result or exception, so the list is
                        // refreshed from its source after every delete attempt.
                        TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.teamPlayer);
                    }
                });
            }
        });

        holder.armyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(holder.mItem.armyList == null || holder.mItem.armyList.equals(""))
                {
                    Toast.makeText((EventList)mListener, "No List Found for "+holder.mItem.getFullName()+".", Toast.LENGTH_SHORT).show();

                }
                else{

                    // The sticky post comes before startActivity so the list is already stored
                    // when the new activity starts; EventBus keeps only the latest sticky event of
                    // each type, here String.
                    EventBus.getDefault().postSticky(holder.mItem.armyList);

                    try {
                        Intent intent = new Intent((EventList) mListener, PDFActivity.class);

                        view.getContext().startActivity(intent);

                    } catch (Exception ex) {
                        // Any exception while building or starting the Intent is shown as a long
                        // toast with its message instead of being thrown.
                        Toast.makeText((EventList) mListener, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }


                }
            }
        });

        // The icon is set on every bind, green when a list exists and grey otherwise, because
        // recycled holders keep the last row's image.
        if (holder.mItem.armyList == null || holder.mItem.armyList.equals("")) {
            holder.armyList.setImageResource(R.drawable.ic_assignment_grey_24dp);
        }
        else
        {
            holder.armyList.setImageResource(R.drawable.ic_assignment_green_24dp);
        }

    }

    @Override
    public int getItemCount() {
        // No header rows here, so positions map directly onto mValues.
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final TextView playerArmy;
        public final ImageButton armyList;
        public final ImageButton deleteButton;
        public Player mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            playerName = (TextView) view.findViewById(R.id.playerName);
            playerArmy = (TextView) view.findViewById(R.id.playerArmy);
            armyList = (ImageButton) view.findViewById(R.id.placingsArmyList);
            deleteButton = (ImageButton) view.findViewById(R.id.playerDeleteImgBtn);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + playerName.getText() + "'";
        }
    }
}
