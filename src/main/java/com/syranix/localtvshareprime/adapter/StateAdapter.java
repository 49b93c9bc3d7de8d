/*
 * Supplies the cells of the states GridView. Each getView call reuses or inflates a
 * grid_item_state cell, writes the state's name and loads its flag with Glide. The cell is colored
 * golden if it is the grid's selected item and transparent otherwise. Items are the State objects
 * themselves, and ids are their positions.
 */
package com.syranix.localtvshareprime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.syranix.localtvshareprime.R;
import com.syranix.localtvshareprime.model.State;

import java.util.List;

/** The states grid: each cell shows a state's flag and name; the grid's selected cell is golden. */
public class StateAdapter extends BaseAdapter {
    private final Context context;
    private final List<State> states;

    public StateAdapter(Context context, List<State> states) {
        this.context = context;
        this.states = states;
    }

    @Override
    public int getCount() {
        return states.size();
    }

    @Override
    public Object getItem(int position) {
        return states.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever the list changes and do not identify a
        // state.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grid_item_state, parent, false);
        State state = states.get(position);

        TextView textViewStateName = view.findViewById(R.id.textViewStateName);
        ImageView imageViewStateFlag = view.findViewById(R.id.imageViewStateFlag);
        textViewStateName.setText(state.getStateName());
        // The parent must be an AdapterView such as the GridView, or this cast throws; the color
        // is decided from the grid's selection at the moment the cell is bound.
        boolean selected = position == ((AdapterView<?>) parent).getSelectedItemPosition();
        // Transparent is set explicitly because convertView may be a recycled cell that was
        // golden.
        view.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.golden : android.R.color.transparent));
        Glide.with(context)
                .load(state.getFlag())
                .error(R.drawable.error)
                .into(imageViewStateFlag);
        return view;
    }
}
