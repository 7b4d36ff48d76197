/*
 * Binds public chat messages to RecyclerView rows. Each row shows the message text and a second
 * line with the creation time, converted to the device's time zone and formatted, followed by the
 * sender's first name.
 */
package com.renlelix.taxximodriverv2.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.message.MessagePublicDto;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class ChatPublicAdapter extends RecyclerView.Adapter<ChatPublicAdapter.ViewHolder> {

    /**
     * Held by reference. setLocalDataSet swaps it, and the caller must notify the adapter
     * afterwards for rows to change.
     */
    private List<MessagePublicDto> localDataSet;
    private DateTimeFormatter formatter;

    public ChatPublicAdapter(List<MessagePublicDto> dataSet) {
        // Day, month and four-digit year, then the hour on a 24-hour clock and the minutes.
        formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        localDataSet = dataSet;
    }

    public List<MessagePublicDto> getLocalDataSet() {
        return localDataSet;
    }

    public void setLocalDataSet(final List<MessagePublicDto> listSet) {
       this.localDataSet = listSet;
    }

    @Override
    public ViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_chat_public, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        MessagePublicDto row = localDataSet.get(position);
        viewHolder.tvMessage.setText(row.getMessage());
        // withZoneSameInstant keeps the moment and changes only the zone, so the time shows as
        // local clock time. The first name follows after a single space.
        viewHolder.tvCreatedAt.setText(row.getCreatedAt().withZoneSameInstant(ZoneId.systemDefault()).format(formatter) + " " + row.getFromFirstName());
    }

    @Override
    public int getItemCount() {
        // Reads the current list on every call, so a list swapped in by setLocalDataSet is counted
        // at the next refresh.
        return localDataSet.size();
    }

    /**
     * Looks up both text views once per row view, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvMessage;
        public TextView tvCreatedAt;

        public ViewHolder(View view) {
            super(view);
            tvMessage = view.findViewById(R.id.tvMessage);
            tvCreatedAt = view.findViewById(R.id.tvCreatedAt);
        }
    }

}
