/*
 * Lists a payment's order items with name and price, and lets the user delete those marked
 * editable or coming from the app. A delete removes the item from the list, animates the row out
 * and then calls Listener so the owner can react to the shorter list.
 */
package com.renlelix.taxximodriverv2.map.payment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.order.PaymentDetailDto;

import java.util.List;

public class OrderItemAdapter extends RecyclerView.Adapter<OrderItemAdapter.ViewHolder> {
    /**
     * Must be non-null once bound, since getItemCount reads its size without a check; removals
     * here change the caller's list because the same reference is kept.
     */
    private List<PaymentDetailDto.OrderItem> localDataSet;
    private Listener listener;

    public List<PaymentDetailDto.OrderItem> getLocalDataSet() {
        return localDataSet;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvPrice;
        public FloatingActionButton fabRemoveItem;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvPrice = view.findViewById(R.id.tvPrice);
            fabRemoveItem = view.findViewById(R.id.fabRemoveItem);
        }
    }

    public interface Listener {
        void onItemRemoved();
    }

    /**
     * Initialize the dataset of the Adapter.
     */
    public OrderItemAdapter(List<PaymentDetailDto.OrderItem> dataSet, Listener listener) {
        this.listener = listener;
        setLocalDataSet(dataSet);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_order_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        PaymentDetailDto.OrderItem item = localDataSet.get(position);
        // Falls back to the type when the name is null or empty.
        viewHolder.tvName.setText(!TextUtils.isEmpty(item.getName()) ? item.getName() : item.getType());
        viewHolder.tvPrice.setText(item.getPrice().toString());
        // The remove button shows when either flag is set; otherwise it is gone and takes no
        // space.
        viewHolder.fabRemoveItem.setVisibility(item.isEditable() || item.isFromApp() ? View.VISIBLE : View.GONE);
        viewHolder.fabRemoveItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing by object rather than by the bound position stays correct after earlier
                // rows have shifted. The position for the animation is read at click time; a
                // second tap while the row is leaving finds it gone and does nothing.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                localDataSet.remove(item);
                notifyItemRemoved(viewHolder.getAdapterPosition());
                // Called after the removal, so the listener already sees the shorter list through
                // getLocalDataSet.
                listener.onItemRemoved();
            }
        });
    }

    @Override
    public int getItemCount() {
        return localDataSet.size();
    }


    public void setLocalDataSet(List<PaymentDetailDto.OrderItem> localDataSet) {
        // Only swaps the reference; no notify call is made here, so the caller must refresh the
        // view itself.
        this.localDataSet = localDataSet;
    }
}
