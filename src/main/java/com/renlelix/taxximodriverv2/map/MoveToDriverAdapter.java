/*
 * Shows driver move-order entries as card rows, usable both as a list and as a spinner dropdown.
 * The closed view and the dropdown view both go through one bind method. That method reuses a
 * recycled row when one is given and colours the card by work status. It then fills in the
 * driver's full name, the translated status, the internal name and the order count.
 */
package com.renlelix.taxximodriverv2.map;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.model.dto.DriverMoveOrderDto;
import com.renlelix.taxximodriverv2.utils.TranslateUtils;

import java.util.List;

public class MoveToDriverAdapter extends ArrayAdapter<DriverMoveOrderDto> {

    public MoveToDriverAdapter(Context context, List<DriverMoveOrderDto> users) {
        // The layout resource is 0 because rows are never inflated by ArrayAdapter itself;
        // initView inflates its own layout.
        super(context, 0, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        DriverMoveOrderDto dto = getItem(position);

        // A recycled row is reused as is, so every field below is set on each call to overwrite
        // the previous entry's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_move_to_driver, parent, false);
        }

        MaterialCardView cardView = (MaterialCardView) convertView.findViewById(R.id.cardView);
        // Only ONLINE gets the first colour; every other status gets the second.
        if (dto.getWorkStatus() == DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE) {
            cardView.setCardBackgroundColor(Color.parseColor("#C5E1A5"));
        } else {
            cardView.setCardBackgroundColor(Color.parseColor("#FFE0B2"));
        }

        TextView tvDriverName = (TextView) convertView.findViewById(R.id.tvDriverName);
        TextView tvWorkStatus = (TextView) convertView.findViewById(R.id.tvWorkStatus);
        TextView tvInternalName = (TextView) convertView.findViewById(R.id.tvInternalName);
        TextView tvOrderCount = (TextView) convertView.findViewById(R.id.tvOrderCount);

        tvDriverName.setText(dto.getFirstName() + " " + dto.getLastName());
        // The work status must be non-null here, since its enum name is the key passed to the
        // translator.
        tvWorkStatus.setText(TranslateUtils.translate(getContext(), DriverEnum.TaxiserviceDriverWorkStatusEnum.class, dto.getWorkStatus().name()));
        tvInternalName.setText(dto.getInternalName());
        tvOrderCount.setText("Objednávky: " + dto.getOrderCount());

        return convertView;
    }
}
