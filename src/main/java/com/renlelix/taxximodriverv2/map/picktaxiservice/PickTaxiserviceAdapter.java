/*
 * Binds the taxi services in one AvailableTaxiserviceForPickerDto into RecyclerView cards, one
 * card per entry in its available list. The entry whose id equals the active service's id gets the
 * primary-container colour and has its pick button hidden. Every other entry gets the
 * surface-variant colour and a visible button. A tap on the button hands that entry to the
 * Listener. The owner replaces the data with setLocalDataSet and must then notify the adapter
 * itself.
 */
package com.renlelix.taxximodriverv2.map.picktaxiservice;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.taxiservice.AvailableTaxiserviceForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.taxiservice.TaxiserviceForPickerDto;

public class PickTaxiserviceAdapter extends RecyclerView.Adapter<PickTaxiserviceAdapter.ViewHolder> {

    /**
     * Holds both the list that drives item count and binding and the active service used for
     * highlighting. Both are read through this one object, so it and its list must be non-null
     * whenever the RecyclerView asks for items.
     */
    private AvailableTaxiserviceForPickerDto localDataSet;
    private Listener listener;
    /**
     * Used only to resolve theme colour attributes while binding.
     */
    private Context context;

    public AvailableTaxiserviceForPickerDto getLocalDataSet() {
        return this.localDataSet;
    }

    /**
     * Only swaps the reference. Callers must call a notify method afterwards, as the fragment
     * does, or the rows keep showing the old data.
     */
    public void setLocalDataSet(final AvailableTaxiserviceForPickerDto taxiserviceAvailableForPickerDto) {
        this.localDataSet = taxiserviceAvailableForPickerDto;
    }

    public PickTaxiserviceAdapter(final AvailableTaxiserviceForPickerDto dataSet, final Listener listener, final Context context) {
        this.localDataSet = dataSet;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public PickTaxiserviceAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_pick_taxiservice, viewGroup, false);
        return new PickTaxiserviceAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Position indexes straight into the available list, so it stays in range only while
        // getItemCount reads that same list.
        final TaxiserviceForPickerDto item = localDataSet.getTaxiserviceAvailableList().get(position);

        viewHolder.tvTaxiName.setText(item.getName());
        viewHolder.tvTaxiCity.setText(item.getCity());
        viewHolder.tvTaxiCountry.setText(item.getCountry());

        // Both branches set the visibility and the colour because row views are recycled. Without
        // the else branch, a card once highlighted for the active service would keep its colour
        // and hidden button when rebound to another entry. A null active service leaves every row
        // pickable.
        if (localDataSet.getTaxiserviceActive()!=null && item.getId().equals(localDataSet.getTaxiserviceActive().getId())) {
            final TypedValue typedValue = new TypedValue();
            // With resolveRefs true, typedValue.data ends up holding the colour int resolved from
            // the context's theme.
            context.getTheme().resolveAttribute(R.attr.colorPrimaryContainer, typedValue, true);
            int backgroundColor = typedValue.data;
            viewHolder.btnPickTaxi.setVisibility(View.GONE);
            viewHolder.cardView.setCardBackgroundColor(backgroundColor);
        }else {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorSurfaceVariant, typedValue, true);
            int backgroundColor = typedValue.data;
            viewHolder.btnPickTaxi.setVisibility(View.VISIBLE);
            viewHolder.cardView.setCardBackgroundColor(backgroundColor);
        }

        // The click listener is set again on every bind, so a recycled button reports the item now
        // bound to it and not one captured earlier.
        viewHolder.btnPickTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTaxiserviceClick(item);
            }
        });

    }

    @Override
    public int getItemCount() {
        return localDataSet.getTaxiserviceAvailableList().size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvTaxiName, tvTaxiCity, tvTaxiCountry;
        public MaterialCardView cardView;
        public MaterialButton btnPickTaxi;

        public ViewHolder(View view) {
            super(view);

            tvTaxiName = (TextView) view.findViewById(R.id.tvTaxiName);
            tvTaxiCity = (TextView) view.findViewById(R.id.tvTaxiCity);
            tvTaxiCountry = (TextView) view.findViewById(R.id.tvTaxiCountry);
            cardView = (MaterialCardView) view.findViewById(R.id.cardView);
            btnPickTaxi = (MaterialButton) view.findViewById(R.id.btnPickTaxi);
        }
    }

    /**
     * Implemented by the owner to receive the entry whose pick button was tapped.
     */
    public static interface Listener {
        public void onTaxiserviceClick(final TaxiserviceForPickerDto taxiserviceForPickerDto);
    }

}
