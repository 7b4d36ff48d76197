/*
 * Shows an editable list of street-order waypoints, one row per CreateWaypointDto, each with an
 * address field that offers geocoding suggestions. Picking a suggestion writes its text and
 * coordinates into that row's DTO. The field's end icon clears them, and the delete button drops
 * the row. The adapter edits the list it was given in place, so the caller reads the finished
 * waypoints back through getLocalDataSet. Rows are found by their current adapter position at
 * click time, because insertions and deletions shift indices after a row was bound.
 */
package com.renlelix.taxximodriverv2.map.streetorder.waypoint;

import android.content.Context;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.map.addresschange.AutoCompleteAddressAdapter;
import com.renlelix.taxximodriverv2.map.addresschange.DelayAutoCompleteTextView;
import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;
import com.renlelix.taxximodriverv2.model.dto.order.CreateStreetOrder;

import java.util.List;

public class StreetWaypointAdapter extends RecyclerView.Adapter<StreetWaypointAdapter.ViewHolder> {

    /**
     * Backing list shared with the caller by reference; every add, edit and removal below happens
     * directly on it.
     */
    private List<CreateStreetOrder.CreateWaypointDto> localDataSet;
    private Listener listener;
    private Context context;
    private Location location;
    private SwitchMaterial switchLocalAddress;

    /**
     * Appends a waypoint with no address or coordinates and announces only that new slot; with two
     * rows present the new one lands at index 2.
     */
    public void addWaypoint() {
        localDataSet.add(CreateStreetOrder.CreateWaypointDto.builder().build());
        notifyItemInserted(localDataSet.size() -1);
    }

    public List<CreateStreetOrder.CreateWaypointDto> getLocalDataSet() {
        return localDataSet;
    }

    /**
     * Swaps the list reference only; nothing here tells the RecyclerView that the rows changed.
     */
    public void setLocalDataSet(List<CreateStreetOrder.CreateWaypointDto> localDataSet) {
        this.localDataSet = localDataSet;
    }

    public interface Listener {
        void onDelete(CreateStreetOrder.CreateWaypointDto deletedItem, int actualPosition);
        void onClick(GeocodeResponse.AddressResult result);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextInputLayout etTextLay;
        public DelayAutoCompleteTextView etText;
        public ImageButton btnDelete;
        public ImageButton btnDummy;

        public ViewHolder(View view) {
            super(view);

            etTextLay = view.findViewById(R.id.etTextLay);
            etText = view.findViewById(R.id.etText);
            btnDelete = view.findViewById(R.id.btnDelete);
            btnDummy = view.findViewById(R.id.dummy);

        }
    }

    // constructor
    public StreetWaypointAdapter(List<CreateStreetOrder.CreateWaypointDto> dataSet, Listener itemClickListener, Context context, Location location, SwitchMaterial switchLocalAddress) {
        // The location and switch are passed unchanged to each AutoCompleteAddressAdapter built in
        // onBindViewHolder, so every row uses the same ones.
        localDataSet = dataSet;
        this.context = context;
        this.listener = itemClickListener;
        this.location = location;
        this.switchLocalAddress = switchLocalAddress;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_street_waypoint, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        CreateStreetOrder.CreateWaypointDto dto = localDataSet.get(position);

        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        viewHolder.etText.setText(dto.getAddress());
        // A fresh suggestion adapter is built on every bind, so a recycled row does not keep the
        // adapter it had for an earlier row.
        viewHolder.etText.setAdapter(new AutoCompleteAddressAdapter(context, location ,null, switchLocalAddress));
        // Filtering starts at three characters, e.g. "Mai" brings up suggestions but "Ma" does
        // not.
        viewHolder.etText.setThreshold(3);
        viewHolder.etText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position argument here is the suggestion's index in the dropdown, not the row's;
            // the row is looked up again through getAdapterPosition so it stays right after
            // earlier rows were deleted.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GeocodeResponse.AddressResult selected = (GeocodeResponse.AddressResult) parent.getItemAtPosition(position);

                CreateStreetOrder.CreateWaypointDto dto = localDataSet.get(viewHolder.getAdapterPosition());
                dto.setLatitude(selected.getLatitude());
                dto.setLongitude(selected.getLongitude());
                dto.setAddress(selected.getText());
                localDataSet.set(viewHolder.getAdapterPosition(), dto);
                // Rebinding the row puts the chosen suggestion's text into the field before focus
                // is taken off it.
                notifyItemChanged(viewHolder.getAdapterPosition());
                viewHolder.etText.clearFocus();

            }
        });

        viewHolder.etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                viewHolder.etText.isPerformingCompletion();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The end icon empties the field and erases the address and both coordinates, so a cleared
        // row keeps no stale location; if the row is already leaving the list, only the text is
        // cleared.
        viewHolder.etTextLay.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.etText.setText("");
                int pos = viewHolder.getAdapterPosition();
                if(pos != RecyclerView.NO_POSITION) {
                    CreateStreetOrder.CreateWaypointDto selectedItem = localDataSet.get(pos);
                    selectedItem.setAddress(null);
                    selectedItem.setLatitude(null);
                    selectedItem.setLongitude(null);
                }
            }
        });


        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the row is leaving finds no position and does nothing.
                int pos = viewHolder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    // The entry is removed from the list before notifyItemRemoved so that
                    // getItemCount already matches what RecyclerView expects during the removal.
                    localDataSet.remove(pos);
                    notifyItemRemoved(pos);
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return localDataSet.size();
    }
}
