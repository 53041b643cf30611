/*
 * Lists seated pairings grouped by table: an entry with no player is a table header, and any other
 * entry is a player row showing name, result and seat. Tapping either kind of row opens a scoring
 * dialog for the entry's pairing. Before the dialog opens, openScoreForm copies that pairing and
 * the event's scoring flags into static fields of SeatedPairingContent and
 * SeatedPairingScoringContent, which the scoring screen reads. Each row also has an options button
 * leading to seat and table change dialogs. In the swap dialog, a seat choice goes to
 * SeatedPairingContent.changeSeatNum and a table choice goes to the pairing's movePlayerId. The
 * listener is cast to EventList for context, so it must be that activity.
 */
package com.ralvalix.playerapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MySeatedPairingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_TABLE_HEADER = 111;
    public static final int TYPE_ITEM = 222;

    private final List<SeatedPairingEntry> mValues;
    private final SeatedPairingFragment.OnListFragmentInteractionListener mListener;

    public MySeatedPairingRecyclerViewAdapter(List<SeatedPairingEntry> items, SeatedPairingFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_TABLE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_seated_pairing_table_header, parent, false);
            return new TableHeaderViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_seated_pairing, parent, false);
            return new PairingViewHolder(view);
        }
    }

    /**
     * A null player marks a header. The entry itself must still be non-null, because its player
     * field is read directly.
     */
    @Override
    public int getItemViewType(int position) {
        if(mValues.get(position).player == null)
            return TYPE_TABLE_HEADER;
        else
            return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, int position) {
        final SeatedPairingEntry entry = mValues.get(position);
        // For non-null entries this is the same player test as in getItemViewType, so each cast
        // matches the holder created for that position.
        if(entry != null && entry.player != null) {
            preparePairing((PairingViewHolder)h, position);
        }
        else {
            prepareTableHeader((TableHeaderViewHolder)h, position);
        }
    }

    public void preparePairing(final PairingViewHolder vh, int position) {
        vh.mItem = mValues.get(position);
        vh.playerName.setText(vh.mItem.player.playerName);
        vh.playerScore.setText(vh.mItem.player.resultString);
        vh.playerSeat.setText(vh.mItem.player.seatName);
        // The options button is hidden on every bind, so its swap dialog opens only if other code
        // makes the button visible.
        vh.optionsButton.setVisibility(View.GONE);
        vh.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSwapDialog(vh.mItem, view);
            }
        });

        // The listener reads vh.mItem at tap time, so a recycled holder opens scoring for the
        // entry it currently shows.
        vh.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScoreForm(vh.mItem);
            }
        });

    }

    public void prepareTableHeader(final TableHeaderViewHolder vh, int position) {
        vh.mItem = mValues.get(position);
        // The click listener is attached only for a non-null entry; the options listener below is
        // attached in either case.
        if(vh.mItem != null) {
            // For example, tableNumber 4 is shown as "Table 4".
            vh.txtTableNumber.setText("Table " + vh.mItem.pairing.tableNumber);
            vh.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScoreForm(vh.mItem);
                }
            });
        }
        vh.optionsButton.setVisibility(View.GONE);
        vh.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChangeTableDialog(vh.mItem, view);
            }
        });

    }

    /**
     * Of the two menu choices, only index 0 opens a follow-up dialog, which holds a number-only
     * text field. Choosing index 1 just closes the menu.
     */
    public void openChangeTableDialog(final SeatedPairingEntry entry, View view) {
        final CharSequence[] items = { "Change Seat", "Change Table" };
        AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(((EventList)mListener));
        optionsBuilder.setTitle("What would you like to do?");
        optionsBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(i == 0)
                {
                    AlertDialog.Builder newSeatBuilder = new AlertDialog.Builder(((EventList)mListener));
                    newSeatBuilder.setTitle("New Table Number?");
                    EditText txtNewSeat = new EditText(((EventList)mListener));
                    txtNewSeat.setInputType(InputType.TYPE_CLASS_NUMBER);
                    newSeatBuilder.setView(txtNewSeat);
                    newSeatBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    newSeatBuilder.show();
                }
            }
        });
        optionsBuilder.show();
    }

    /**
     * Index 0 lets the player pick a seat within the same pairing; index 1 lets the player pick a
     * different table from all pairings.
     */
    public void openSwapDialog(final SeatedPairingEntry entry, View view) {
        final CharSequence[] items = { "Change Seat", "Change Table" };
        AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(((EventList)mListener));
        optionsBuilder.setTitle("What would you like to do?");

        optionsBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(i == 0)
                {
                    AlertDialog.Builder newSeatBuilder = new AlertDialog.Builder(((EventList)mListener));
                    newSeatBuilder.setTitle("Move to which seat?");

                    final Spinner newSeatSpinner = new Spinner(((EventList)mListener));
                    ArrayList<String> spinnerArray = new ArrayList<String>();
                    // The seat choices come from this entry's own pairing, so the spinner lists
                    // only the seats at this table.
                    for(BCPSeatedPairingPlayerModel player : entry.pairing.players)
                    {
                        spinnerArray.add(player.seatName);
                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(((EventList)mListener), android.R.layout.simple_spinner_item, spinnerArray);
                    newSeatSpinner.setAdapter(spinnerArrayAdapter);

                    newSeatBuilder.setView(newSeatSpinner);
                    newSeatBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // getSelectedItem returns null on an empty spinner, so this step
                            // assumes the pairing has at least one player.
                            SeatedPairingContent.changeSeatNum(((EventList)mListener), entry, newSeatSpinner.getSelectedItem().toString(), new BCPStringCallback<String>() {
                                @Override
                                public void done(String result, Exception e) {

                                }
                            });
                        }
                    });
                    newSeatBuilder.show();
                }
                else if(i == 1)
                {
                    AlertDialog.Builder newTableBuilder = new AlertDialog.Builder(((EventList)mListener));
                    newTableBuilder.setTitle("Move to which table?");

                    final Spinner newTableNoSpinner = new Spinner(((EventList)mListener));
                    ArrayList<String> spinnerArray = new ArrayList<String>();
                    // Each label is built as "Table " plus the number. The Save handler rebuilds
                    // the same string to find the chosen pairing, so both places must use the same
                    // format; for example, tableNumber 7 gives "Table 7".
                    for(BCPSeatedPairingListModel listModel : SeatedPairingContent.ALL_PAIRINGS)
                    {
                        spinnerArray.add("Table " + (listModel.tableNumber));
                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(((EventList)mListener), android.R.layout.simple_spinner_item, spinnerArray);
                    newTableNoSpinner.setAdapter(spinnerArrayAdapter);

                    newTableBuilder.setView(newTableNoSpinner);
                    newTableBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The loop does not stop at the first match, so if two pairings share
                            // a table number, movePlayerId is called for each of them.
                            for(BCPSeatedPairingListModel listModel : SeatedPairingContent.ALL_PAIRINGS)
                            {
                                if(("Table " + listModel.tableNumber).equals(newTableNoSpinner.getSelectedItem().toString()))
                                {
                                    entry.pairing.movePlayerId(((EventList)mListener), entry.player.playerId, listModel, new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            // A null exception is treated as success; any
                                            // exception produces the error toast.
                                            if(e == null)
                                            {
                                                Toast.makeText(((EventList)mListener).getApplicationContext(), "Placer successfully moved.", Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                Toast.makeText(((EventList)mListener).getApplicationContext(), "An error occured while moving that player.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    newTableBuilder.show();
                }
            }
        });
        optionsBuilder.show();
    }

    /**
     * The static fields must be set before the fragment is shown, because the scoring adapter
     * reads the two SeatedPairingScoringContent flags when it binds. The fragment manager comes
     * from SeatedPairingContent.frag's activity, not from mListener. An entry without a pairing
     * does nothing.
     */
    public void openScoreForm(SeatedPairingEntry entry) {
        if(entry.pairing != null) {
            SeatedPairingContent.toScore = entry.pairing;
            // The scoring adapter disables its inputs only when both flags are false, so either
            // passwordlessScoring or passwordsEnabled alone keeps them editable.
            SeatedPairingScoringContent.pinlessScoring = SeatedPairingContent.currentEvent.passwordlessScoring;
            SeatedPairingScoringContent.scoringEnabled = SeatedPairingContent.currentEvent.passwordsEnabled;
            FragmentManager fm = ((EventList)SeatedPairingContent.frag.getActivity()).getSupportFragmentManager();
            SeatedPairingScoringFragment scoringFragment = SeatedPairingScoringFragment.newInstance(1);
            scoringFragment.show(fm, "fragment");
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class PairingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final TextView playerSeat;
        public final TextView playerScore;
        public final ImageButton optionsButton;
        public SeatedPairingEntry mItem;

        public PairingViewHolder(View view) {
            super(view);
            mView = view;
            playerName = (TextView) view.findViewById(R.id.playerName);
            playerSeat = (TextView) view.findViewById(R.id.playerSeat);
            playerScore = (TextView) view.findViewById(R.id.playerScore);
            optionsButton = (ImageButton)view.findViewById(R.id.optionsButton);
        }
    }

    public class TableHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView txtTableNumber;
        public final ImageButton optionsButton;
        public SeatedPairingEntry mItem;

        public TableHeaderViewHolder(View view) {
            super(view);
            mView = view;
            txtTableNumber = (TextView)view.findViewById(R.id.txtTableNumber);
            optionsButton = (ImageButton)view.findViewById(R.id.optionsButton);
        }
    }
}
