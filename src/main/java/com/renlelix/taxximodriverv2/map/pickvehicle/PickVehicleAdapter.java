/*
 * Binds the vehicles in one AvailableVehicleForPickerDto into rows showing model, brand and lpn,
 * each row with a slide-to-act control. A completed slide hands that row's vehicle to the
 * Listener. The row whose id matches the active vehicle hides the control, so the current vehicle
 * cannot be picked again. The owner replaces the data through setLocalDataSet and then notifies
 * the adapter.
 */
package com.renlelix.taxximodriverv2.map.pickvehicle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ncorti.slidetoact.SlideToActView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.vehicle.AvailableVehicleForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.VehicleForPickerDto;

public class PickVehicleAdapter extends RecyclerView.Adapter<PickVehicleAdapter.ViewHolder> {

    /**
     * Supplies both the rows and the active vehicle; it must be non-null, with a non-null list,
     * before the RecyclerView queries it.
     */
    private AvailableVehicleForPickerDto localDataSet;
    private Listener listener;

    public AvailableVehicleForPickerDto getLocalDataSet() {
        return this.localDataSet;
    }

    /**
     * Swaps the reference only; a notify call is still needed before the rows change.
     */
    public void setLocalDataSet(final AvailableVehicleForPickerDto localDataSet) {
        this.localDataSet = localDataSet;
    }

    public PickVehicleAdapter(final AvailableVehicleForPickerDto dataSet, final Listener listener) {
        this.localDataSet = dataSet;
        this.listener = listener;
    }

    @Override
    public PickVehicleAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_pick_vehicle, viewGroup, false);
        return new PickVehicleAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Position must stay below getItemCount, which reads the same list.
        final VehicleForPickerDto item = localDataSet.getVehicleAvailableList().get(position);

        viewHolder.tvModel.setText(item.getModel());
        viewHolder.tvBrand.setText(item.getBrand());
        viewHolder.tvLpn.setText(item.getLpn());

        // Both branches set visibility because recycled rows would otherwise keep a control hidden
        // for a previous active vehicle. A null active vehicle shows the control on every row.
        if (localDataSet.getVehicleActive() != null && item.getId().equals(localDataSet.getVehicleActive().getId())) {
            viewHolder.swipeButton.setVisibility(View.GONE);
        } else {
            viewHolder.swipeButton.setVisibility(View.VISIBLE);
        }

        // Rebound on each bind so the slide reports the vehicle currently shown in this row.
        viewHolder.swipeButton.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                listener.onVehicleClick(item);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Reads the same list that onBindViewHolder indexes.
        return localDataSet.getVehicleAvailableList().size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        public TextView tvModel, tvBrand, tvLpn;
        public SlideToActView swipeButton;

        public ViewHolder(View view) {
            super(view);

            tvModel = (TextView) view.findViewById(R.id.tvVehicleModel);
            tvBrand = (TextView) view.findViewById(R.id.tvVehicleBrand);
            tvLpn = (TextView) view.findViewById(R.id.tvVehicleLpn);
            swipeButton = (SlideToActView) view.findViewById(R.id.swipeBtn);
        }
    }

    public interface Listener {
        void onVehicleClick(final VehicleForPickerDto vehicle);
    }

}
