/*
 * Binds an editable route of waypoints to rows, each with an autocomplete address field, a delete
 * button and another button. A row's role comes from its position: the first is pickup, the last
 * is destination, and any in between is a pass-through point. The hint and icon follow that role.
 * Picking a suggestion replaces the waypoint at the row's current position with a new ACTIVE
 * waypoint and rebinds that row. Deletion is handed to the Listener, which owns removing the item.
 * Waypoints whose status is set and not ACTIVE are shown locked.
 */
package com.renlelix.taxximodriverv2.map.addresschange;

import android.content.Context;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;

import java.util.List;

public class AddressChangeAdapter
        extends RecyclerView.Adapter<AddressChangeAdapter.ViewHolder> {

    /**
     * The dialog passes in its own list, so replacements made here through set() change the
     * caller's list directly.
     */
    private List<WaypointDto> localDataSet;
    private Listener listener;

    private Context context;
    /**
     * Location and the checkbox are only forwarded to each row's autocomplete adapter.
     */
    private Location location;

    public List<WaypointDto> getLocalDataSet() {
        return localDataSet;
    }

    public void setLocalDataSet(final List<WaypointDto> localDataSet) {
        this.localDataSet = localDataSet;
    }

    private CheckBox chbLocalAddress;

    public AddressChangeAdapter(List<WaypointDto> dataSet, Listener listener, Context context, Location location, CheckBox chbLocalAddress) {
        localDataSet = dataSet;

        this.context = context;
        this.listener = listener;

        this.location = location;
        this.chbLocalAddress = chbLocalAddress;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_address_change, viewGroup, false);

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        WaypointDto item = localDataSet.get(position);

        viewHolder.etText.setText(item.getAddress());
        // Each bind gives the field a new suggestion adapter built from the same location and
        // checkbox.
        viewHolder.etText.setAdapter(new AutoCompleteAddressAdapter(context, location, chbLocalAddress, null));

        // Suggestions start only once at least 3 characters are typed.
        viewHolder.etText.setThreshold(3);

        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // For a list of 3, row 0 is pickup, row 2 is destination and row 1 is a pass-through
        // point. With a single item, the first branch wins, and the check further down still hides
        // delete.
        if (position == 0) {
            viewHolder.etTextLay.setHint("Miesto vyzdvihnutia");
            viewHolder.etTextLay.setStartIconDrawable(R.drawable.location_board_icon_small);
        } else if (position == getItemCount() - 1) {
            viewHolder.etTextLay.setHint("Cieľová adresa");
            viewHolder.btnDelete.setVisibility(View.GONE);

            viewHolder.etTextLay.setStartIconDrawable(R.drawable.location_dest_icon_small);
        } else {
            viewHolder.etTextLay.setHint("Prejazdový bod");
            viewHolder.etTextLay.setStartIconDrawable(R.drawable.location_waypoint_icon_small);
        }

        // A null status counts as editable, so only a set, non-ACTIVE status locks the row.
        if (item.getStatus() != null && item.getStatus() != WaypointEnum.StatusEnum.ACTIVE) {
            viewHolder.btnDelete.setVisibility(View.GONE);
            viewHolder.btnDummy.setVisibility(View.GONE);
            viewHolder.etTextLay.setEnabled(false);
        } else {
            // Visibility and enabled state are reset explicitly because a recycled holder may
            // still carry the locked state of another waypoint.
            viewHolder.btnDelete.setVisibility(View.VISIBLE);
            viewHolder.btnDummy.setVisibility(View.VISIBLE);
            viewHolder.etTextLay.setEnabled(true);
        }

        // This repeats the destination rule after the status block, which may have just made
        // delete visible again, so the last row never offers delete.
        if (position == getItemCount() - 1) {
            viewHolder.btnDelete.setVisibility(View.GONE);
        }

        // The inner position is the index of the chosen suggestion, not the row index.
        viewHolder.etText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                GeocodeResponse.AddressResult ar = (GeocodeResponse.AddressResult) parent.getItemAtPosition(position);

                WaypointDto wp = WaypointDto.builder()
                        .address(ar.getText())
                        .status(WaypointEnum.StatusEnum.ACTIVE)
                        .latitude(ar.getLatitude())
                        .longitude(ar.getLongitude())
                        .build();

                // The holder's current position is used instead of the bound position, because a
                // drag may have moved the row since it was bound.
                localDataSet.set(viewHolder.getAdapterPosition(), wp);
                // Rebinding puts the chosen address text into the field and refreshes the row's
                // hint, icon and lock state.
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

        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This passes the waypoint captured at bind time together with the row's current
                // position. A suggestion pick rebinds the row, so the captured item follows such
                // replacements.
                listener.onDelete(item, viewHolder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return localDataSet.size();
    }

    /**
     * Caches the row's views so binding does not look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextInputLayout etTextLay;
        public DelayAutoCompleteTextView etText;
        public MaterialCardView cardView;
        public ImageButton btnDelete;
        public ImageButton btnDummy;

        public ViewHolder(View view) {
            super(view);

            etTextLay = (TextInputLayout) view.findViewById(R.id.etTextLay);
            etText = (DelayAutoCompleteTextView) view.findViewById(R.id.etText);
            cardView = (MaterialCardView) view.findViewById(R.id.card);
            btnDelete = (ImageButton) view.findViewById(R.id.btnDelete);
            btnDummy = (ImageButton) view.findViewById(R.id.dummy);
        }

    }

    /**
     * Callbacks to the owning screen. onDelete receives the waypoint and its current row; the
     * owner must remove it from the shared list and notify the adapter.
     */
    public interface Listener {
        void onClick(GeocodeResponse.AddressResult address);

        void onDelete(WaypointDto waypoint, int position);
    }

}
