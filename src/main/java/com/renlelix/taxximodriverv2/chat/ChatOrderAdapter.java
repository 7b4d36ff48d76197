/*
 * Shows the messages of an order's chat in a RecyclerView, with three row layouts chosen by
 * sender. getItemViewType sends the driver's own messages to the output row, dispatcher messages
 * to the dispatcher row, and any other sender to the general input row. onCreateViewHolder maps
 * those three types to their layouts. onBindViewHolder sets the text and a local-time stamp, and
 * adds the sender's first name to any message the driver did not send, as long as that name is
 * present. The list is held by reference, so a caller that swaps it must notify the adapter.
 */
package com.renlelix.taxximodriverv2.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.MessageEnum;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class ChatOrderAdapter extends RecyclerView.Adapter<ChatOrderAdapter.ViewHolder> {

    private static final int LAYOUT_INPUT = 0;
    private static final int LAYOUT_OUTPUT = 1;
    private static final int LAYOUT_OTHER = 2;

    private List<MessageOrderDto> localDataSet;
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    public ChatOrderAdapter(List<MessageOrderDto> dataSet) {
        localDataSet = dataSet;
    }

    public List<MessageOrderDto> getLocalDataSet() {
        return localDataSet;
    }

    public void setLocalDataSet(final List<MessageOrderDto> localDataSet) {
        this.localDataSet = localDataSet;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvMessage;
        public TextView tvCreatedAt;
        public ViewHolder(View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvCreatedAt = itemView.findViewById(R.id.tvCreatedAt);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view;
        // Each of the three view types has its own layout; any value other than input or output
        // falls to the general input row.
        if (viewType == LAYOUT_INPUT) {
            view = layoutInflater.inflate(R.layout.row_chat_input_disp, viewGroup, false);
        }else if (viewType == LAYOUT_OUTPUT) {
            view = layoutInflater.inflate(R.layout.row_chat_output, viewGroup, false);
        }else {
            view = layoutInflater.inflate(R.layout.row_chat_input, viewGroup, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        MessageOrderDto itemData = localDataSet.get(position);

        viewHolder.tvMessage.setText(itemData.getMessage());
        // The name is added only to received messages that have a non-empty first name. For
        // example, a customer message with no name shows just the time, while a dispatcher message
        // from a named sender shows the time, a space and the name.
        if (!itemData.isISent() && !TextUtils.isEmpty(itemData.getFromFirstName()))
            viewHolder.tvCreatedAt.setText(itemData.getCreatedAt().withZoneSameInstant(ZoneId.systemDefault()).format(formatter) + " " + itemData.getFromFirstName());
        else
            viewHolder.tvCreatedAt.setText(itemData.getCreatedAt().withZoneSameInstant(ZoneId.systemDefault()).format(formatter));
    }

    @Override
    public int getItemViewType(int position) {
        MessageOrderDto itemData = localDataSet.get(position);
        if (itemData.isISent()) return LAYOUT_OUTPUT;
        // isISent is checked first, so a message the driver sent gets the output layout whatever
        // its fromType is.
        if (itemData.getFromType().equals(MessageEnum.FromType.DISPATCHER)) return LAYOUT_INPUT;
        return LAYOUT_OTHER;
    }

    @Override
    public int getItemCount() {
        return localDataSet.size();
    }
}
