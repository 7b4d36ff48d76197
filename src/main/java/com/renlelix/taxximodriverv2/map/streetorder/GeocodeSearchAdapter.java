/*
 * Shows geocoding address results as a scrolling list of cards, each labelled with the result's
 * text, and hands the tapped result to the Listener given at construction. The adapter keeps the
 * caller's list by reference, so callers swap data through setLocalDataSet and then notify the
 * adapter themselves.
 */
package com.renlelix.taxximodriverv2.map.streetorder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;

import java.util.List;

public class GeocodeSearchAdapter extends RecyclerView.Adapter<GeocodeSearchAdapter.ViewHolder> {
    private Listener listener;
    private List<GeocodeResponse.AddressResult> localDataSet;

    public List<GeocodeResponse.AddressResult> getLocalDataSet() {
        return localDataSet;
    }

    /**
     * Only replaces the reference and sends no change notification, so the caller must call
     * notifyDataSetChanged or a similar method before the list redraws.
     */
    public void setLocalDataSet(List<GeocodeResponse.AddressResult> localDataSet) {
        this.localDataSet = localDataSet;
    }

    public GeocodeSearchAdapter(List<GeocodeResponse.AddressResult> dataSet, Listener listener) {
        localDataSet = dataSet;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_address, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // The item is captured on each bind, so a recycled row's new click listener replaces the
        // old one and reports the result the row now shows.
        final GeocodeResponse.AddressResult item = localDataSet.get(position);
        viewHolder.tvAddress.setText(item.getText());
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must be non-null here; an empty list shows no rows.
        return localDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvAddress;
        public MaterialCardView cardView;

        public ViewHolder(View view) {
            super(view);
            tvAddress = (TextView) view.findViewById(R.id.tvAddress);
            cardView = (MaterialCardView) view.findViewById(R.id.card);
        }
    }
    public interface Listener {
        void onClick(GeocodeResponse.AddressResult address);
    }

}
