/*
 * Shows the chat between the driver and dispatching as a RecyclerView list, picking a row layout
 * by who sent each message. getItemViewType marks the driver's own messages as output and every
 * other message as input. onCreateViewHolder inflates the dispatcher row for input and the
 * outgoing row for any other type. onBindViewHolder fills in the text and a local-time stamp, and
 * adds the sender's first name to dispatcher messages. The list is held by reference, so a caller
 * that replaces it with setLocalDataSet must notify the adapter itself.
 */
package com.renlelix.taxximodriverv2.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.MessageEnum;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class ChatDispDriverAdapter extends RecyclerView.Adapter<ChatDispDriverAdapter.ViewHolder> {

    private static final int LAYOUT_INPUT = 0;
    private static final int LAYOUT_OUTPUT = 1;
    private static final int LAYOUT_OTHER = 2;

    private List<MessageDispDriverDto> localDataSet;
    /**
     * The pattern uses a 24-hour clock, with a two-digit day and month before a four-digit year.
     */
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    public ChatDispDriverAdapter(List<MessageDispDriverDto> dataSet) {
        localDataSet = dataSet;
    }

    public List<MessageDispDriverDto> getLocalDataSet() {
        return localDataSet;
    }

    public void setLocalDataSet(final List<MessageDispDriverDto> localDataSet) {
        this.localDataSet = localDataSet;
    }

    /**
     * Both views are looked up once per row, so each inflated layout must contain tvMessage and
     * tvCreatedAt.
     */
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
        // Only LAYOUT_INPUT gets the dispatcher row; any other value falls to the default branch.
        switch (viewType) {
            case LAYOUT_INPUT:
                view = layoutInflater.inflate(R.layout.row_chat_input_disp, viewGroup, false);
                break;
            default:
                view = layoutInflater.inflate(R.layout.row_chat_output, viewGroup, false);
                break;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        MessageDispDriverDto itemData = localDataSet.get(position);
        viewHolder.tvMessage.setText(itemData.getMessage());
        if (itemData.getFromType().equals(MessageEnum.FromType.DISPATCHER)) {
            // The stored instant is moved into the device's zone before formatting, so 12:00 UTC
            // shows as 13:00 on a device set to a UTC+1 zone; the sender's first name follows
            // after a space.
            viewHolder.tvCreatedAt.setText(itemData.getCreatedAt().withZoneSameInstant(ZoneId.systemDefault()).format(formatter) + " " + itemData.getFromFirstName());
        } else {
            viewHolder.tvCreatedAt.setText(itemData.getCreatedAt().withZoneSameInstant(ZoneId.systemDefault()).format(formatter));
        }
    }

    @Override
    public int getItemViewType(int position) {
        MessageDispDriverDto itemData = localDataSet.get(position);
        // The driver's own messages go to the outgoing layout, and everything else goes to the
        // dispatcher layout.
        if (itemData.isISent()) return LAYOUT_OUTPUT;
        return LAYOUT_INPUT;
    }

    @Override
    public int getItemCount() {
        return localDataSet.size();
    }
}
