/*
 * Shows the price extras available for a payment as checkable cards and keeps a running total of
 * the chosen ones. setLocalDataSet prepares the list by clearing every check and disabling extras
 * whose limit is already used up by existing order items. Tapping an enabled card then flips its
 * check, adjusts sumPrice and checkedItems together, and reports the new total through Listener.
 * The extras themselves carry the checked and disabled flags, so the list objects hold state
 * shared with whoever reads getLocalDataSet.
 */
package com.renlelix.taxximodriverv2.map.payment;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.card.MaterialCardView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.order.PaymentDetailDto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExtrasAdapter extends RecyclerView.Adapter<ExtrasAdapter.ViewHolder> {
    private List<PaymentDetailDto.PriceExtra> localDataSet;
    /**
     * Total of the checked extras' calculated prices; starts at zero and changes only through card
     * taps.
     */
    private BigDecimal sumPrice = BigDecimal.ZERO;
    private Listener listener;
    private Context context;

    /**
     * Package-visible list of checked extras in tap order, kept in step with sumPrice.
     */
    List<PaymentDetailDto.PriceExtra> checkedItems = new ArrayList<>();

    public List<PaymentDetailDto.PriceExtra> getLocalDataSet() {
        return localDataSet;
    }

    public List<PaymentDetailDto.PriceExtra> getCheckedItems() {
        return checkedItems;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cv;
        public TextView tvName;
        public TextView tvPrice;

        public ViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.cv);
            tvName = view.findViewById(R.id.tvName);
            tvPrice = view.findViewById(R.id.tvPrice);
        }
    }

    public interface Listener {
        void onSumPriceChanged(BigDecimal sumPrice);
    }


    public ExtrasAdapter(List<PaymentDetailDto.PriceExtra> paymentExtras, List<PaymentDetailDto.OrderItem> orderItems, Listener listener, Context context) {
        // Runs before listener and context are set; setLocalDataSet uses neither.
        setLocalDataSet(paymentExtras,orderItems);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_extras_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        PaymentDetailDto.PriceExtra item = localDataSet.get(position);
        // Falls back to the type when the name is null or empty.
        viewHolder.tvName.setText(!TextUtils.isEmpty(item.getName()) ? item.getName() : item.getType());
        viewHolder.tvPrice.setText(item.getCalculatedPrice().toString());
        viewHolder.cv.setChecked(item.isChecked());
        viewHolder.cv.setEnabled(!item.isDisabled());

        if (item.isDisabled()) {
            viewHolder.tvName.setEnabled(false);
            viewHolder.tvPrice.setEnabled(false);
        } else {
            viewHolder.tvName.setEnabled(true);
            viewHolder.tvPrice.setEnabled(true);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            // Enabled cards get the theme's surface-variant color, resolved again on each bind.
            theme.resolveAttribute(R.attr.colorSurfaceVariant, typedValue, true);
            @ColorInt int mButtonColor = typedValue.data;
            viewHolder.cv.setCardBackgroundColor(mButtonColor);

            viewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item's flag is flipped first so the branch below sees the new state.
                    item.setChecked(!item.isChecked());
                    viewHolder.cv.toggle();
                    if (item.isChecked()) {
                        // Example: with a total of 3.00, tapping an unchecked extra priced 1.50
                        // gives 4.50; tapping it again drops it from checkedItems and returns the
                        // total to 3.00.
                        sumPrice = sumPrice.add(item.getCalculatedPrice());
                        checkedItems.add(item);
                    } else {
                        sumPrice = sumPrice.subtract(item.getCalculatedPrice());
                        checkedItems.remove(item);
                    }
                    listener.onSumPriceChanged(sumPrice);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return localDataSet == null ? 0 : localDataSet.size();
    }


    public void setLocalDataSet(List<PaymentDetailDto.PriceExtra> paymentExtras, List<PaymentDetailDto.OrderItem> orderItems) {
        if (!CollectionUtils.isEmpty(paymentExtras)) {
            paymentExtras.forEach(paymentExtra -> {
                paymentExtra.setChecked(false);
                // Counts the order items already using this extra, and at or above the limit the
                // extra is disabled. Example: a limit of 2 with two matching order items gives 2
                // >= 2, so it is disabled. orderItems must be non-null whenever paymentExtras has
                // entries.
                if (orderItems.stream().filter(x -> x.getPriceExtraId().equals(paymentExtra.getId())).count() >= paymentExtra.getOccurenceLimit())
                    paymentExtra.setDisabled(true);
                else
                    paymentExtra.setDisabled(false);
            });
        }
        // Stores the given list itself; sumPrice and checkedItems are left untouched and no redraw
        // is requested.
        this.localDataSet = paymentExtras;
    }
}
