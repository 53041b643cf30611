/*
 * Binds a list of BCPCasualPairing records into rows that show the pairing name, its date, its
 * game system name and each player's name and game points, and opens a web scoring form when a row
 * is tapped. The game system name comes from matching the pairing's gameSystemId against object
 * ids in the shared BCPGameSystem.ALL_GAME_SYSTEMS map. Player data arrive as string-keyed maps,
 * with score data nested under a game key. The listener is cast to EventList for the token
 * request, the toasts and the fragment manager, so it must be that activity.
 */
package com.ralvalix.playerapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyCasualPairingListRecyclerViewAdapter extends RecyclerView.Adapter<MyCasualPairingListRecyclerViewAdapter.ViewHolder> {

    private final List<BCPCasualPairing> mValues;

    private final CasualPairingListFragment.OnListFragmentInteractionListener mListener;

    public MyCasualPairingListRecyclerViewAdapter(List<BCPCasualPairing> items, CasualPairingListFragment.OnListFragmentInteractionListener listener) {
        // The list is kept by reference, not copied. getItemCount and binding read it directly, so
        // changes to it appear only after the caller notifies the adapter.
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_casual_pairing_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Storing the pairing on the holder lets the click handler below read the item currently
        // bound to this row.
        holder.mItem = mValues.get(position);

        holder.txtGameName.setText(holder.mItem.pairingName);
        // Dates show as two-digit month and day and a four-digit year, separated by slashes; a
        // null pairingDate shows an empty string.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        String startDate = holder.mItem.pairingDate == null ? "" : df.format(holder.mItem.pairingDate);
        holder.txtGameDate.setText(startDate);

        //set game system name
        boolean gameSystemFound = false;

        // The loop does not stop at a match, so if two systems shared an object id, the one later
        // in the map's iteration order would set the text.
        if(BCPGameSystem.ALL_GAME_SYSTEMS != null){

            if(BCPGameSystem.ALL_GAME_SYSTEMS.size() > 0){
                Iterator it = BCPGameSystem.ALL_GAME_SYSTEMS.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    BCPGameSystem loopGameSystem = (BCPGameSystem) pair.getValue();
                    if(loopGameSystem.parseSelf.getObjectId().equals(holder.mItem.gameSystemId)){
                        //set textview text to loopGameSystem.name
                        holder.txtGameSystem.setText(loopGameSystem.name);
                        holder.txtGameSystem.setVisibility(View.VISIBLE);
                        gameSystemFound = true;

                    }

                }
            }

        }

        //if it wasnt found hide
        if(!gameSystemFound){
            // INVISIBLE rather than GONE keeps the row's layout space when no system matches or
            // the map is null or empty.
            holder.txtGameSystem.setVisibility(View.INVISIBLE);
        }

        if(holder.mItem.player1 != null){
            holder.txtPlayerOneName.setText(holder.mItem.player1.get("firstName") + " " + holder.mItem.player1.get("lastName"));

            // get game score
            //get gamepoints item
            if(holder.mItem.player1.containsKey("game")){

                // The nested game entry is cast to a Gson LinkedTreeMap. gamePoints is read from
                // it as a number and shown through Double.toString, so 12 appears as 12.0.
                LinkedTreeMap gamedata = (LinkedTreeMap)holder.mItem.player1.get("game");

                holder.txtPlayerOneScore.setText(new Double(Support.getDoubleLinkedTreeMap(gamedata, "gamePoints")).toString());
                holder.txtPlayerOneScore.setVisibility(View.VISIBLE);
            }
            else{
                holder.txtPlayerOneScore.setVisibility(View.INVISIBLE);
            }


        }



        // Player two is bound the same way as player one.
        if(holder.mItem.player2 != null){
            holder.txtPlayerTwoName.setText(holder.mItem.player2.get("firstName") + " " + holder.mItem.player2.get("lastName"));

            if(holder.mItem.player2.containsKey("game")){

                LinkedTreeMap gamedata = (LinkedTreeMap)holder.mItem.player2.get("game");

                holder.txtPlayerTwoScore.setText(new Double(Support.getDoubleLinkedTreeMap(gamedata, "gamePoints")).toString());
                holder.txtPlayerTwoScore.setVisibility(View.VISIBLE);
            }
            else{
                holder.txtPlayerTwoScore.setVisibility(View.INVISIBLE);
            }
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the form needs a web token first; on error the message is shown in a
                // toast and nothing is opened.
                holder.mItem.getWebToken((EventList)mListener, new BCPStringCallback<String>() {
                    @Override
                    public void done(String token, Exception e) {
                        if (e != null) {
                            Toast.makeText((EventList) mListener, e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        ScoringFormWebFragment webScoringFormFragment = ScoringFormWebFragment.newInstance(token);
                        FragmentManager fragmentManager = ((EventList)mListener).getSupportFragmentManager();
                        // The scoring form replaces the content of flContent and is added to the
                        // back stack, so Back returns to the list.
                        fragmentManager.beginTransaction()
                                .replace(R.id.flContent, webScoringFormFragment)
                                .addToBackStack("eventList")
                                .commit();
                    }
                });

            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up each row's views once, when the row is inflated; mItem changes on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView txtGameName;
        public final TextView txtGameDate;
        public final TextView txtPlayerOneName;
        public final TextView txtPlayerOneScore;

        public final TextView txtPlayerTwoName;
        public final TextView txtPlayerTwoScore;

        public final TextView txtGameSystem;

        public BCPCasualPairing mItem;

        public ViewHolder(View view) {
            super(view);

            txtGameName = (TextView) view.findViewById(R.id.txtGameName);
            txtGameDate = (TextView) view.findViewById(R.id.txtGameDate);
            txtPlayerOneName = (TextView) view.findViewById(R.id.txtPlayerOneName);
            txtPlayerOneScore = (TextView) view.findViewById(R.id.txtPlayerOneScore);
            txtPlayerTwoName = (TextView) view.findViewById(R.id.txtPlayerTwoName);
            txtPlayerTwoScore = (TextView) view.findViewById(R.id.txtPlayerTwoScore);
            txtGameSystem = (TextView) view.findViewById(R.id.txtGameSystem);

            mView = view;
        }

    }
}
