/*
 * Lists localities as tappable cards showing their names and passes the tapped locality to a
 * Listener. The picker dialog creates it with an empty list and later swaps in the server's list
 * through setLocalDataSet.
 */
package com.renlelix.taxximodriverv2.map.streetorder.picklocality;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.LocalityPickerDto;

import java.util.List;

public class PickLocalityAdapter extends RecyclerView.Adapter<PickLocalityAdapter.ViewHolder> {
    private Context context;
    private Listener listener;
    private List<LocalityPickerDto> localDataSet;

    public List<LocalityPickerDto> getLocalDataSet() {
        return localDataSet;
    }

    /**
     * Replaces the reference without notifying, so the caller follows with notifyDataSetChanged,
     * as the dialog does.
     */
    public void setLocalDataSet(List<LocalityPickerDto> localDataSet) {
        this.localDataSet = localDataSet;
    }

    public PickLocalityAdapter(List<LocalityPickerDto> dataSet, Listener listener, Context context) {
        localDataSet = dataSet;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_pick_locality, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Each bind installs a fresh click listener tied to this row's current item, so a recycled
        // card reports the locality it now shows.
        final LocalityPickerDto item = localDataSet.get(position);
        viewHolder.tvName.setText(item.getName());
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLocalityClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Requires a non-null list; the dialog sets it from the response body.
        return localDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public MaterialCardView cardView;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            cardView = (MaterialCardView) view.findViewById(R.id.cardView);
        }
    }
    public interface Listener
    {
        /**
         * Called from the card's click handler with the item bound to that row.
         */
        void onLocalityClick(LocalityPickerDto locality);
    }
}
