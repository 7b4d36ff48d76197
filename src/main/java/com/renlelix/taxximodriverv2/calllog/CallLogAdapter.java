/*
 * Renders call-log entries as cards in a RecyclerView. Each bind formats the entry's creation time
 * in the device time zone, labels and colors the header by status, and shows or hides optional
 * fields and the create-order button. Both row buttons pass the bound CallLogDto to the Listener
 * given at construction. The adapter holds the caller's list by reference, and after
 * setLocalDataSet the caller must issue the RecyclerView notify call itself.
 */
package com.renlelix.taxximodriverv2.calllog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.CallLogEnum;
import com.renlelix.taxximodriverv2.model.dto.CallLogDto;
import com.renlelix.taxximodriverv2.utils.TranslateUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.ViewHolder> {

    /**
     * Receives clicks from a row's two buttons, with the entry bound to that row.
     */
    public interface Listener {
        void onCreateOrderClick(CallLogDto item);
        void onCreateCall(CallLogDto item);
    }

    private List<CallLogDto> localDataSet;
    /**
     * Fixed at construction; when false, no row ever shows the caller's phone.
     */
    private boolean showClientPhoneDriverDispatch;
    private Listener listener;
    private Context context;

    public List<CallLogDto> getLocalDataSet() {
        return localDataSet;
    }

    /**
     * Swaps the list reference only, without notifying the RecyclerView, so the caller must report
     * the change (the fragment calls notifyItemRangeInserted).
     */
    public void setLocalDataSet(List<CallLogDto> localDataSet) {
        this.localDataSet = localDataSet;
    }

    public CallLogAdapter(List<CallLogDto> dataSet, Listener listener, Context context, boolean showClientPhoneDriverDispatch) {
        this.localDataSet = dataSet;
        this.listener = listener;
        this.context = context;
        this.showClientPhoneDriverDispatch = showClientPhoneDriverDispatch;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_call_log, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final CallLogDto call = localDataSet.get(position);

        // Converts the stored instant to the device zone before formatting, so 14:05 UTC shows as
        // 16:05 on a UTC+2 device; a null time gives empty text.
        holder.tvCreatedAt.setText(call.getCreatedAt() != null ? call.getCreatedAt().withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) : "");
        // The status label is looked up by TranslateUtils from the enum class and the constant's
        // name.
        holder.tvStatus.setText(TranslateUtils.translate(this.context, CallLogEnum.Status.class, call.getStatus().name()));

        // Each of the three statuses sets its own order-id text and header color, and " (Moje)" is
        // appended when isMine() is true.
        if (call.getStatus() == CallLogEnum.Status.INFO) {
            holder.tvOrderId.setText("Info" + (call.isMine() ? " (Moje)" : ""));
            holder.headerView.setBackgroundColor(Color.parseColor("#BBDEFB"));
        } else if (call.getStatus() == CallLogEnum.Status.ORDER) {
            holder.tvOrderId.setText((call.getOrderId() != null ? call.getOrderId() : "") + (call.isMine() ? " (Moje)" : ""));
            holder.headerView.setBackgroundColor(Color.parseColor("#C8E6C9"));
        } else if (call.getStatus() == CallLogEnum.Status.CALL) {
            holder.tvOrderId.setText("Hovor" + (call.isMine() ? " (Moje)" : ""));
            holder.headerView.setBackgroundColor(Color.parseColor("#E1BEE7"));
        }

        // The button is shown only for CALL or INFO entries that have a caller phone, so an ORDER
        // entry with a phone hides it, and so does a CALL with an empty phone.
        if ((call.getStatus() != CallLogEnum.Status.CALL && call.getStatus() != CallLogEnum.Status.INFO) || TextUtils.isEmpty(call.getCallerPhone())) {
            holder.btnCreateOrder.setVisibility(View.GONE);
        } else {
            holder.btnCreateOrder.setVisibility(View.VISIBLE);
        }

        // Both branches set visibility explicitly because holders are reused for other rows.
        if (TextUtils.isEmpty(call.getDriverFirstName()) && TextUtils.isEmpty(call.getDriverLastName())) {
            holder.tvDriverName.setVisibility(View.GONE);
        } else {
            // Blank parts are dropped before joining, so a first name with a null last name gives
            // just the first name, with no trailing space.
            holder.tvDriverName.setText(Stream.of(call.getDriverFirstName(), call.getDriverLastName()) //
                    .filter(s -> !TextUtils.isEmpty(s)) //
                    .collect(Collectors.joining(" ")));
            holder.tvDriverName.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(call.getClientNickname())) {
            holder.tvClientNickname.setText(call.getClientNickname());
            holder.tvClientNickname.setVisibility(View.VISIBLE);
        } else {
            holder.tvClientNickname.setVisibility(View.GONE);
        }

        // The phone needs both the taxi-service setting passed in at construction and a non-empty
        // number.
        if (this.showClientPhoneDriverDispatch && !TextUtils.isEmpty(call.getCallerPhone())) {
            holder.tvClientPhone.setText(call.getCallerPhone());
            holder.tvClientPhone.setVisibility(View.VISIBLE);
        } else {
            holder.tvClientPhone.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind so that a reused holder reports the entry it
        // currently shows.
        holder.btnCreateOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCreateOrderClick(call);
            }
        });

        // This button's visibility is never changed here, so it shows on every row.
        holder.btnCreateCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCreateCall(call);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Counts the current list, which must not be null.
        return localDataSet.size();
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private View headerView;
        private MaterialCardView cardView;
        private MaterialTextView tvStatus;
        private MaterialTextView tvOrderId;
        private MaterialTextView tvCreatedAt;
        private MaterialTextView tvDriverName;
        private MaterialTextView tvClientNickname;
        private MaterialTextView tvClientPhone;
        private Button btnCreateOrder;
        private Button btnCreateCall;

        /**
         * Looks up every child view once per holder, so binding does no view searches.
         */
        public ViewHolder(View v) {
            super(v);

            headerView = itemView.findViewById(R.id.headerView);
            cardView = itemView.findViewById(R.id.cardView);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvCreatedAt = itemView.findViewById(R.id.tvCreatedAt);
            tvDriverName = itemView.findViewById(R.id.tvDriverName);
            tvClientNickname = itemView.findViewById(R.id.tvClientNickname);
            tvClientPhone = itemView.findViewById(R.id.tvClientPhone);
            btnCreateOrder = itemView.findViewById(R.id.btnCreateOrder);
            btnCreateCall = itemView.findViewById(R.id.btnCreateCall);
        }
    }
}
