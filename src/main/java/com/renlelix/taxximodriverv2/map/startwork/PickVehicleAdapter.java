/*
 * Shows vehicles as selectable cards in a RecyclerView, highlights the chosen one and reports each
 * change of choice to a Listener. It can also narrow the shown rows by licence plate. Two lists
 * are kept: localDataSet is the full list and filteredLocalDataSet is the one the rows are bound
 * from. setLocalDataSet points both at the same new list, while the filter replaces only the shown
 * one. The constructor calls the listener straight away with the initial vehicle, so the listener
 * must already be able to handle the call, including a null vehicle.
 */
package com.renlelix.taxximodriverv2.map.startwork;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.vehicle.AvailableVehicleForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.VehicleForPickerDto;

import java.util.ArrayList;
import java.util.List;

public class PickVehicleAdapter extends RecyclerView.Adapter<PickVehicleAdapter.ViewHolder> implements Filterable {

    /**
     * Full list that every filter pass searches, whatever query came before.
     */
    private List<VehicleForPickerDto> localDataSet;
    /**
     * List that positions and the item count refer to; it may be the same object as localDataSet.
     */
    private List<VehicleForPickerDto> filteredLocalDataSet;
    /**
     * Currently selected vehicle. It starts from the data set's active vehicle, is replaced on
     * each card click and is read by the host through getVehicleActual.
     */
    private VehicleForPickerDto vehicleActual;
    private Listener listener;
    private Context context;

    public List<VehicleForPickerDto> getLocalDataSet() {
        return localDataSet;
    }

    /**
     * Resets the shown list to the full list, so a query typed earlier stops applying until the
     * filter runs again. The caller must notify the adapter itself.
     */
    public void setLocalDataSet(List<VehicleForPickerDto> localDataSet) {
        this.localDataSet = localDataSet;
        this.filteredLocalDataSet = localDataSet;
    }

    public VehicleForPickerDto getVehicleActual() {
        return vehicleActual;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLpn;
        public TextView tvModel;
        public TextView tvBrand;
        public MaterialCardView cardView;

        public ViewHolder(View v) {
            super(v);
            tvModel = v.findViewById(R.id.tvVehicleModel);
            tvBrand = v.findViewById(R.id.tvVehicleBrand);
            tvLpn = v.findViewById(R.id.tvVehicleLpn);
            cardView = v.findViewById(R.id.cardView);
        }


    }

    /**
     * dataSet must be non-null; its available list becomes both the full and the shown list.
     */
    public PickVehicleAdapter(AvailableVehicleForPickerDto dataSet, Listener listener, Context context) {
        localDataSet = dataSet.getVehicleAvailableList();
        this.filteredLocalDataSet = localDataSet;
        this.listener = listener;
        this.context = context;
        this.vehicleActual = dataSet.getVehicleActive() != null ? dataSet.getVehicleActive() : null;
        // Fires during construction so the host can set up its UI for the initial selection, even
        // when that selection is null.
        listener.onVehicleClick(vehicleActual);

    }

    @Override
    public PickVehicleAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_pick_vehicle, viewGroup, false);

        return new PickVehicleAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PickVehicleAdapter.ViewHolder viewHolder, final int position) {
        // position indexes the filtered list, not the full one.
        final VehicleForPickerDto item = filteredLocalDataSet.get(position);

        viewHolder.tvModel.setText(item.getModel());
        viewHolder.tvBrand.setText(item.getBrand());
        viewHolder.tvLpn.setText(item.getLpn());

        // Matching is by id through equals, so an item with a null id throws here once a vehicle
        // is selected. Both branches set a colour because cards are recycled: without the else, a
        // reused card would keep an earlier highlight.
        if (vehicleActual != null && item.getId().equals(vehicleActual.getId())) {
            TypedValue typedValue = new TypedValue();
            // The theme attribute is resolved with references followed, and typedValue.data is
            // taken as the colour value.
            this.context.getTheme().resolveAttribute(R.attr.colorPrimaryContainer, typedValue, true);
            int color = typedValue.data;
            viewHolder.cardView.setCardBackgroundColor(color);
        } else {
            TypedValue typedValue = new TypedValue();
            this.context.getTheme().resolveAttribute(R.attr.colorSurfaceVariant, typedValue, true);
            int color = typedValue.data;
            viewHolder.cardView.setCardBackgroundColor(color);
        }

        // The listener captures this row's item, so a click selects the vehicle bound at that
        // time.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vehicleActual = item;
                // Rebinds every row so the previously highlighted card goes back to the surface
                // colour.
                notifyDataSetChanged();
                listener.onVehicleClick(vehicleActual);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredLocalDataSet.size();
    }

    public interface Listener {
        void onVehicleClick(VehicleForPickerDto vehicle);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. performFiltering runs on a worker thread and
        // publishResults runs on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // Worked out off the main thread into a list of its own, which publishResults
                // swaps in. An empty query restores the full list.
                List<VehicleForPickerDto> filtered;
                if (charString.isEmpty()) {
                    filtered = localDataSet;
                } else {

                    List<VehicleForPickerDto> filteredList = new ArrayList<>();

                    for (VehicleForPickerDto row : localDataSet) {

                        // match on the licence plate number, case-insensitive
                        if (row.getLpn().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    filtered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The unchecked cast holds because performFiltering always stores a List of
                // vehicles in values.
                filteredLocalDataSet = (List<VehicleForPickerDto>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
