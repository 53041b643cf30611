/*
 * Edits the per-player results of one pairing inside the scoring dialog. Each row shows a player's
 * name, an editable points field and a win switch. Changes are written straight into the bound
 * BCPSeatedPairingPlayerModel, with no separate save step. Inputs are disabled when both scoring
 * flags in SeatedPairingScoringContent are false; the seated pairing adapter sets these flags
 * before the dialog opens. A tap on the row passes that player to the listener.
 */
package com.ralvalix.playerapp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MySeatedPairingScoringRecyclerViewAdapter extends RecyclerView.Adapter<MySeatedPairingScoringRecyclerViewAdapter.ViewHolder> {

    private final List<BCPSeatedPairingPlayerModel> mValues;
    private final SeatedPairingScoringFragment.OnListFragmentInteractionListener mListener;

    public MySeatedPairingScoringRecyclerViewAdapter(List<BCPSeatedPairingPlayerModel> items, SeatedPairingScoringFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_seated_pairing_scoring, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.playerName.setText(holder.mItem.playerName);
        // Points are shown as a plain decimal string, for example 15 becomes "15".
        holder.playerPoints.setText(String.valueOf(holder.mItem.gamePoints));
        // Inputs are disabled only when both flags are false; for example, scoring enabled without
        // pinless scoring leaves them editable.
        if(!SeatedPairingScoringContent.scoringEnabled && !SeatedPairingScoringContent.pinlessScoring) {
            holder.swWinner.setEnabled(false);
            holder.playerPoints.setEnabled(false);
        }
        // gameResult 2 shows the switch on; any other value shows it off, and it becomes 0 once
        // the switch is toggled. The listener of an earlier bind is dropped first, so this
        // setChecked leaves the new item's own value.
        holder.swWinner.setOnCheckedChangeListener(null);
        if(holder.mItem.gameResult == Game.GAME_RESULT_WIN) {
            holder.swWinner.setChecked(true);
        }
        else {
            holder.swWinner.setChecked(false);
        }
        holder.swWinner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked)
                    holder.mItem.gameResult = Game.GAME_RESULT_WIN;
                else
                    holder.mItem.gameResult = Game.GAME_RESULT_LOSS;
            }
        });

        // The watcher writes each parsed edit into gamePoints, for example typing "12" stores 12.
        // An empty field leaves the last value in place. Text that fails to parse, such as a lone
        // "-" or a number too large for an int, is also ignored because the exception is
        // swallowed.
        holder.playerPoints.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!"".equals(s.toString())) {
                    int num = 0;
                    try { num = Integer.parseInt(s.toString()); holder.mItem.gamePoints = num; } catch(Exception e) { }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The listener reads holder.mItem at tap time, so it reports whichever player the holder
        // is currently bound to.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final EditText playerPoints;
        public final Switch swWinner;
        public BCPSeatedPairingPlayerModel mItem;

        public ViewHolder(View view) {
            super(view);
            playerName = (TextView) view.findViewById(R.id.playerName);
            playerPoints = (EditText) view.findViewById(R.id.playerPoints);
            swWinner = (Switch) view.findViewById(R.id.swWinner);
            mView = view;
        }
    }
}
