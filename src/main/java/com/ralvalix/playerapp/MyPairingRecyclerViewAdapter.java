/*
 * Shows tournament pairings in a RecyclerView with two kinds of row: team header rows, where the
 * item's teamPairing flag is true, and ordinary pairing rows. getItemViewType picks the kind from
 * that flag, onCreateViewHolder inflates the matching layout, and onBindViewHolder sends the row
 * to preparePairing or prepareTeamHeader to fill in names, results and table number. Taps on
 * ordinary rows go to openListDialog, which branches on flags of the shared
 * PairingsContent.currentEvent and, when asked to show a list, calls loadListForPlayer. Wherever a
 * Context or fragment manager is needed, mListener is cast to EventList, so a listener of any
 * other type fails with ClassCastException.
 */
package com.ralvalix.playerapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list it is given rather than a copy, so changes the caller makes to that list appear
 * only after the caller notifies the adapter.
 */
public class MyPairingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every method reads this list by adapter position, and getItemCount returns its size.
     */
    private final List<BCPPairingListModel> mValues;
    /**
     * Takes the chosen pairing for viewing or submitting results, and is also cast to EventList to
     * serve as the Context for toasts, dialogs and fragment transactions.
     */
    private final PairingFragment.OnListFragmentInteractionListener mListener;
    /**
     * The two view-type values only need to differ from each other. getItemViewType returns one of
     * them and onCreateViewHolder reads it back.
     */
    public final static int TYPE_TEAM_HEADER = 111;
    public final static int TYPE_ITEM = 222;

    public MyPairingRecyclerViewAdapter(List<BCPPairingListModel> items, PairingFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * Any view type other than TYPE_TEAM_HEADER gets the ordinary pairing layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_TEAM_HEADER) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_pairing_team_header, parent, false);
            return new TeamHeaderViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_pairing, parent, false);
            return new PairingViewHolder(view);
        }
    }

    /**
     * For example, an item whose teamPairing is true returns 111, which makes onCreateViewHolder
     * build a TeamHeaderViewHolder. Every other item returns 222.
     */
    @Override
    public int getItemViewType(int position) {

        if (mValues.get(position).teamPairing) {
            return TYPE_TEAM_HEADER;
        }
        return TYPE_ITEM;
    }

    /**
     * This test must agree with getItemViewType, because each branch casts the recycled holder to
     * the class built for that view type. A null item takes the pairing branch.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rvh, int position) {


        if (mValues.get(position) == null || !mValues.get(position).teamPairing) {

            final PairingViewHolder holder = (PairingViewHolder) rvh;

            //assign pairing info to Viewholder
            preparePairing(holder, position);
        } else {

            final TeamHeaderViewHolder holder = (TeamHeaderViewHolder) rvh;

            prepareTeamHeader(holder, position);
        }
    }

    /**
     * Stores the bound item in holder.mItem so the click listeners read whichever item the holder
     * shows at tap time, not the one it showed when first bound. Recycled holders are rebound, so
     * every field and listener is set again on each bind.
     */
    public void preparePairing(final PairingViewHolder holder, final int position) {

        holder.mItem = mValues.get(position);
        // For example, a tableNumber of 7 is shown as the text "7".
        holder.tableNo.setText(Integer.toString(mValues.get(position).tableNumber));


        if (mValues.get(position) != null) {


            // Exactly one of the complete and incomplete labels is visible, depending on isDone.
            if (mValues.get(position).isDone) {
                holder.complete.setVisibility(View.VISIBLE);
                holder.incomplete.setVisibility(View.GONE);
            } else {
                holder.complete.setVisibility(View.GONE);
                holder.incomplete.setVisibility(View.VISIBLE);
            }

            // The faction label is hidden on every bind in this adapter.
            holder.player1Faction.setVisibility(View.INVISIBLE);

            // A name is shown only when both the first and last name are non-null. If either is
            // null the row shows "------" and hides the points.
            if (mValues.get(position).player1FirstName != null && mValues.get(position).player1LastName != null) {
                holder.player1.setText(mValues.get(position).player1FirstName + " " + mValues.get(position).player1LastName);
                // The points stay INVISIBLE rather than GONE while there is no result string, so
                // the row keeps its layout space.
                if (mValues.get(position).player1ResultString == null) {
                    holder.player1Points.setVisibility(View.INVISIBLE);
                } else {
                    holder.player1Points.setVisibility(View.VISIBLE);
                    holder.player1Points.setText(mValues.get(position).player1ResultString);
                }

            } else {
                holder.player1.setText("------");
                holder.player1Points.setVisibility(View.INVISIBLE);
            }

            holder.player2Faction.setVisibility(View.INVISIBLE);

            if (mValues.get(position).player2FirstName != null && mValues.get(position).player2LastName != null) {
                holder.player2.setText(mValues.get(position).player2FirstName + " " + mValues.get(position).player2LastName);
                if (mValues.get(position).player2ResultString == null) {
                    holder.player2Points.setVisibility(View.INVISIBLE);
                } else {
                    holder.player2Points.setVisibility(View.VISIBLE);
                    holder.player2Points.setText(mValues.get(position).player2ResultString);
                }

            } else {
                holder.player2.setText("------");
                holder.player2Points.setVisibility(View.INVISIBLE);
            }

        }
        /* This should never happen.
         */
        else {

            // The fallback text depends on whether the current event is a team event. The points
            // and secondary labels are hidden so that values from an earlier bind do not show
            // through.
            if(PairingsContent.currentEvent.teamEvent) {
                holder.player1.setText("Team Not Found");
                holder.player2.setText("Team Not Found");
            } else {
                holder.player1.setText("Player Not Found");
                holder.player2.setText("Player Not Found");
            }
            holder.player1Points.setVisibility(View.INVISIBLE);
            holder.player2Points.setVisibility(View.INVISIBLE);
            holder.player12ndary.setVisibility(View.INVISIBLE);
            holder.player22ndary.setVisibility(View.INVISIBLE);
        }


        // A tap on the row and a tap on the list button both open the same options dialog for the
        // bound item.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openListDialog(holder.mItem, v);

            }
        });

        holder.listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openListDialog(holder.mItem, v);

            }
        });

    }

    /**
     * Fills the names, points and table number the same way preparePairing does, but without the
     * complete and incomplete labels. A tap loads the full team pairing instead of opening the
     * options dialog.
     */
    public void prepareTeamHeader(final TeamHeaderViewHolder holder, int position) {

        holder.mItem = mValues.get(position);
        holder.tableNo.setText(Integer.toString(mValues.get(position).tableNumber));


        if (mValues.get(position) != null) {

            holder.player1Faction.setVisibility(View.INVISIBLE);

            if (mValues.get(position).player1FirstName != null && mValues.get(position).player1LastName != null) {
                holder.player1.setText(mValues.get(position).player1FirstName + " " + mValues.get(position).player1LastName);
                if (mValues.get(position).player1ResultString == null) {
                    holder.player1Points.setVisibility(View.INVISIBLE);
                } else {
                    holder.player1Points.setVisibility(View.VISIBLE);
                    holder.player1Points.setText(mValues.get(position).player1ResultString);
                }

            } else {
                holder.player1.setText("------");
                holder.player1Points.setVisibility(View.INVISIBLE);
            }

            holder.player2Faction.setVisibility(View.INVISIBLE);

            if (mValues.get(position).player2FirstName != null && mValues.get(position).player2LastName != null) {
                holder.player2.setText(mValues.get(position).player2FirstName + " " + mValues.get(position).player2LastName);
                if (mValues.get(position).player2ResultString == null) {
                    holder.player2Points.setVisibility(View.INVISIBLE);
                } else {
                    holder.player2Points.setVisibility(View.VISIBLE);
                    holder.player2Points.setText(mValues.get(position).player2ResultString);
                }

            } else {
                holder.player2.setText("------");
                holder.player2Points.setVisibility(View.INVISIBLE);
            }

        }
        /* This should never happen.
         */
        else {

            if(PairingsContent.currentEvent.teamEvent) {
                holder.player1.setText("Team Not Found");
                holder.player2.setText("Team Not Found");
            } else {
                holder.player1.setText("Player Not Found");
                holder.player2.setText("Player Not Found");
            }
            holder.player1Points.setVisibility(View.INVISIBLE);
            holder.player2Points.setVisibility(View.INVISIBLE);
            holder.player12ndary.setVisibility(View.INVISIBLE);
            holder.player22ndary.setVisibility(View.INVISIBLE);
        }


        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The lookup is asynchronous and keyed by the item's pairingId. If an error is
                // reported or the result list is empty, the tap has no visible effect.
                Pairing.loadTeamPairingWithPairingId(holder.mItem.pairingId, new BCPArrayCallback<ArrayList>() {
                    @Override
                    public void done(ArrayList pList, Exception e) {

                        if (e == null) {
                            if (pList.size() > 0) {


                                // Only the first pairing returned is used.
                                final Pairing tPairing = (Pairing) pList.get(0);

                                // The activity is taken from PairingsContent.frag here, not from
                                // mListener.
                                final EventList act = (EventList) PairingsContent.frag.getActivity();

                                // Doubles events go to the activity's scorecard check. Other
                                // events first fetch a web token for the teams, and the callback
                                // then shows a JWTWebFragment built from that token.
                                if(tPairing.event.doublesEvent) {
                                    act.checkPairingsForScoreCard(holder.mItem, true, tPairing, true);
                                } else {

                                    tPairing.getWebTokenForTeams(act, new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String webToken, Exception e) {
                                            // open webToken webview

                                            JWTWebFragment frag = JWTWebFragment.newInstance(webToken);

                                            // The fragment replaces the content container and is
                                            // added to the back stack under "eventList", so
                                            // pressing Back returns to the pairings.
                                            act.getSupportFragmentManager().beginTransaction()
                                                    .replace(R.id.flContent, frag).addToBackStack("eventList").commit();
                                        }
                                    });
                                }

                            }
                        }
                    }
                });

            }
        });

        // Header rows have no list button, but their tap listener is still set above.
        holder.listButton.setVisibility(View.GONE);

    }

    /**
     * Loads the player asynchronously, so all of its results are shown from the callback, after
     * this method has returned.
     */
    public void loadListForPlayer(String playerId) {

        Player.loadPlayerForPlayerId(playerId, new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player player, Exception e) {

                // A player that could not be loaded gets the error toast. An HTML list takes
                // priority over armyList. Both are treated as absent when null or empty, and only
                // then does the "no army list" toast appear.
                if (player == null) {
                    Toast.makeText((EventList) mListener, "An error occured while loading this player's information.", Toast.LENGTH_LONG).show();
                } else if (player.armyListHtml != null && !player.armyListHtml.equals("")) {

                    HtmlListFragment listFragment = null;
                    try {
                        // If the fragment cannot be created, the exception is printed and
                        // listFragment stays null when the transaction below runs.
                        listFragment = HtmlListFragment.newInstance(player.armyListHtml);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // Any exception thrown by the fragment transaction is caught here and nothing
                    // is shown to the user.
                    try {
                        ((EventList) mListener).getSupportFragmentManager().beginTransaction()
                                .replace(R.id.flContent, listFragment).addToBackStack(null).commit();
                    } catch (Exception e1) {

                    }
                } else if (player.armyList != null && !player.armyList.equals("")) {

                    // The list is posted as a sticky event before the activity starts, so a
                    // subscriber that registers after the post still receives it.
                    EventBus.getDefault().postSticky(player.armyList);

                    try {
                        // FLAG_ACTIVITY_NEW_TASK is added because the intent is started from the
                        // application context rather than from an activity. If starting it throws,
                        // the exception message is shown as a toast.
                        Intent intent = new Intent((EventList) mListener, PDFActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ((EventList) mListener).getApplicationContext().startActivity(intent);
                    } catch (Exception e1) {
                        Toast.makeText((EventList) mListener, e1.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText((EventList) mListener, "No army list found for "+player.getFullName()+".", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The checks run in a fixed order: logged-in user, Adepticon team event, team event, and then
     * individual events, where the choice depends on which player ids are present. If neither
     * player id is set, no dialog appears and the tap does nothing.
     */
    public void openListDialog(final BCPPairingListModel mItem, View v) {

        // With no current user, only the session toast is shown and none of the branches below
        // runs.
        if (User.getCurrentUser() == null) {
            Toast.makeText((EventList) mListener, "Your login session has timed out. Please log out and then back in to continue.", Toast.LENGTH_LONG).show();
        } else {

            // This branch looks the pairing up by the item's teamPairingId, unlike the header tap,
            // which uses pairingId. It posts the first result as a sticky event before showing
            // AdepticonResultsFragment.
            if (PairingsContent.currentEvent.adepticonTeamEvent) {
                Pairing.loadTeamPairingWithObjectId(mItem.teamPairingId, new BCPArrayCallback<ArrayList>() {
                    @Override
                    public void done(ArrayList pList, Exception e) {

                        if (e == null) {
                            if (pList.size() > 0) {


                                final Pairing tPairing = (Pairing) pList.get(0);

                                EventList act = (EventList) PairingsContent.frag.getActivity();

                                EventBus.getDefault().postSticky(tPairing);

                                AdepticonResultsFragment frag = null;

                                try {
                                    frag = AdepticonResultsFragment.newInstance();
                                } catch (Exception e2) {

                                }

                                act.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.flContent, frag).addToBackStack(null).commit();

                            }
                        }
                    }
                });
            } else if (PairingsContent.currentEvent.teamEvent) {

                // Team events skip the dialog and hand the item straight to the listener.
                mListener.onListFragmentInteraction(mItem);

            } else {
                // Both ids must be non-null and non-empty to offer lists for both players.
                if (mItem.player1Id != null && mItem.player2Id != null &&
                        !mItem.player1Id.equals("") && !mItem.player2Id.equals("")) {

                    // The index passed as "which" follows this array: 0 opens results, 1 opens
                    // player 1's list and 2 opens player 2's list.
                    CharSequence options[] = new CharSequence[]{"View or Submit Results", "View List: " + mItem.getPlayer1FullName(), "View List: " + mItem.getPlayer2FullName()};
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventList) mListener);
                    builder.setTitle("What would you like to do?");
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                mListener.onListFragmentInteraction(mItem);
                            } else if (which == 1) {
                                // load and show player 1's list

                                if (PairingsContent.currentEvent.hideLists) {
                                    // hideLists is checked first and blocks lists even for players
                                    // of the event. After that, lists open for a player of the
                                    // event, a sponsored event or a subscribed user. Unlike the
                                    // single-player dialogs below, PlayerApplication.devVersion is
                                    // not one of these conditions here.
                                    Toast.makeText((EventList) mListener, "Lists for this event are currently being hidden by the Tournament Organizer. Lists will be available when the Organizer chooses to unhide them, or the event has ended.", Toast.LENGTH_LONG).show();
                                } else if(PairingsContent.currentEvent.userIsPlayer || PairingsContent.currentEvent.sponsored || User.getCurrentUser().subscribed) {
                                    loadListForPlayer(mItem.player1Id);
                                } else {
                                    Toast.makeText((EventList) mListener, "Sorry, only players of this event can view lists.", Toast.LENGTH_LONG).show();
                                }
                            } else if (which == 2) {
                                // load and show player 2's list

                                if (PairingsContent.currentEvent.hideLists) {
                                    Toast.makeText((EventList) mListener, "Lists for this event are currently being hidden by the Tournament Organizer. Lists will be available when the Organizer chooses to unhide them, or the event has ended.", Toast.LENGTH_LONG).show();
                                } else if(PairingsContent.currentEvent.userIsPlayer || PairingsContent.currentEvent.sponsored || User.getCurrentUser().subscribed) {
                                    loadListForPlayer(mItem.player2Id);
                                } else {
                                    Toast.makeText((EventList) mListener, "Sorry, only players of this event can view lists.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                    // The dialog is built with the EventList activity as its Context. A choice
                    // made in the dialog leads to at most one action.
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else if (mItem.player1Id != null && !mItem.player1Id.equals("")) {

                    CharSequence options[] = new CharSequence[]{"View or Submit Results", "View List: " + mItem.getPlayer1FullName()};
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventList) mListener);
                    builder.setTitle("What would you like to do?");
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                mListener.onListFragmentInteraction(mItem);
                            } else if (which == 1) {
                                // load and show player 1's list

                                if (PairingsContent.currentEvent.hideLists) {
                                    Toast.makeText((EventList) mListener, "Lists for this event are currently being hidden by the Tournament Organizer. Lists will be available when the Organizer chooses to unhide them, or the event has ended.", Toast.LENGTH_LONG).show();
                                } else if(PairingsContent.currentEvent.userIsPlayer || PlayerApplication.devVersion || PairingsContent.currentEvent.sponsored || User.getCurrentUser().subscribed) {
                                    loadListForPlayer(mItem.player1Id);
                                } else {
                                    Toast.makeText((EventList) mListener, "Sorry, only players of this event can view lists.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (mItem.player2Id != null && !mItem.player2Id.equals("")) {

                    CharSequence options[] = new CharSequence[]{"View or Submit Results", "View List: " + mItem.getPlayer2FullName()};
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventList) mListener);
                    builder.setTitle("What would you like to do?");
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                mListener.onListFragmentInteraction(mItem);
                            } else if (which == 1) {

                                if (PairingsContent.currentEvent.hideLists) {
                                    Toast.makeText((EventList) mListener, "Lists for this event are currently being hidden by the Tournament Organizer. Lists will be available when the Organizer chooses to unhide them, or the event has ended.", Toast.LENGTH_LONG).show();
                                } else if(PairingsContent.currentEvent.userIsPlayer || PlayerApplication.devVersion || PairingsContent.currentEvent.sponsored || User.getCurrentUser().subscribed) {
                                    // load and show player 2's list
                                    loadListForPlayer(mItem.player2Id);
                                } else {
                                    Toast.makeText((EventList) mListener, "Sorry, only players of this event can view lists.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

            }
        }
    }


    /**
     * Reports the size of the backing list. Header rows and pairing rows both count.
     */
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up each child view once, when the row is inflated. mItem is the only field that is not
     * final, because it is replaced on every bind.
     */
    public class PairingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView player1Faction;
        public final TextView player2Faction;
        public final TextView player1;
        public final TextView player2;
        public final TextView player1Points;
        public final TextView player2Points;
        /**
         * player12ndary and player22ndary are changed only in the fallback branch, where they are
         * hidden.
         */
        public final TextView player12ndary;
        public final TextView player22ndary;
        public final TextView tableNo;
        public final TextView complete;
        public final TextView incomplete;
        public final ImageButton listButton;
        /**
         * Set by preparePairing and read by the click listeners.
         */
        public BCPPairingListModel mItem;

        public PairingViewHolder(View view) {
            super(view);
            mView = view;
            player1Faction = view.findViewById(R.id.factionLabelP1);
            player2Faction = view.findViewById(R.id.factionLabelP2);
            player1 = view.findViewById(R.id.player1);
            player2 = view.findViewById(R.id.player2);
            player1Points = view.findViewById(R.id.player1Points);
            player2Points = view.findViewById(R.id.player2Points);
            player12ndary = view.findViewById(R.id.player12ndary);
            player22ndary = view.findViewById(R.id.player22ndary);
            tableNo = view.findViewById(R.id.tableNo);
            complete = view.findViewById(R.id.gameComplete);
            incomplete = view.findViewById(R.id.gameIncomplete);
            listButton = view.findViewById(R.id.pairingsArmyList);
        }

        /**
         * Appends the currently shown table number text to the default holder description.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + tableNo.getText() + "'";
        }
    }

    /**
     * Has the same child views as PairingViewHolder except the complete and incomplete labels. The
     * list button is looked up here, but prepareTeamHeader hides it.
     */
    public class TeamHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView player1Faction;
        public final TextView player2Faction;
        public final TextView player1;
        public final TextView player2;
        public final TextView player1Points;
        public final TextView player2Points;
        public final TextView player12ndary;
        public final TextView player22ndary;
        public final TextView tableNo;
        public final ImageButton listButton;
        /**
         * Set by prepareTeamHeader. The tap listener reads its pairingId to load the team pairing.
         */
        public BCPPairingListModel mItem;

        public TeamHeaderViewHolder(View view) {
            super(view);
            mView = view;
            player1Faction = view.findViewById(R.id.factionLabelP1);
            player2Faction = view.findViewById(R.id.factionLabelP2);
            player1 = view.findViewById(R.id.player1);
            player2 = view.findViewById(R.id.player2);
            player1Points = view.findViewById(R.id.player1Points);
            player2Points = view.findViewById(R.id.player2Points);
            player12ndary = view.findViewById(R.id.player12ndary);
            player22ndary = view.findViewById(R.id.player22ndary);
            tableNo = view.findViewById(R.id.tableNo);
            listButton = view.findViewById(R.id.pairingsArmyList);
        }

    }
}
