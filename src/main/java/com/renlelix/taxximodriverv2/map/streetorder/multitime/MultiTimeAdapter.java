/*
 * Builds a two-week list of selectable dates from a given start moment, pre-checks those already
 * checked in an earlier selection, and lets the user toggle any date except the start itself. The
 * constructor fills the caller's list in place, so the caller sees the checked flags change as the
 * user taps. Each row shows the date as day.month.year and a short day name.
 */
package com.renlelix.taxximodriverv2.map.streetorder.multitime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.CallLogDto;
import com.renlelix.taxximodriverv2.model.dto.MultiTimeDto;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class MultiTimeAdapter extends RecyclerView.Adapter<MultiTimeAdapter.ViewHolder> {
    private Context context;
    private ZonedDateTime dateTime;
    private Listener listener;
    private List<MultiTimeDto> localDataSet;

    public List<MultiTimeDto> getLocalDataSet() {
        return localDataSet;
    }

    public void setLocalDataSet(List<MultiTimeDto> localDataSet) {
        this.localDataSet = localDataSet;
    }

    public MultiTimeAdapter(ZonedDateTime dateTime, List<MultiTimeDto> origin, List<MultiTimeDto> localDateTimes, Context context) {
        this.dateTime = dateTime;
        localDataSet = localDateTimes;
        // Adds two dates per pass, a day and the day one week later, so the list runs day 0, day
        // 7, day 1, day 8, up to day 6, day 13. That is 14 entries appended after whatever the
        // list already held.
        for (int i = 0; i < 7; i++) {
            localDataSet.add(new MultiTimeDto(dateTime.plusDays(i), false));
            localDataSet.add(new MultiTimeDto(dateTime.plusDays(i + 7), false));
        }

        localDataSet.forEach(dto -> {
            // A date is pre-checked only if the origin list holds a checked entry with an equal
            // ZonedDateTime. That equality compares local date-time, offset and zone, so the same
            // instant in another zone does not match.
            if (origin.stream().anyMatch(originDto -> originDto.getDateTime().equals(dto.getDateTime()) && originDto.isChecked()))
            {
                dto.setChecked(true);
            }
        });
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_multi_time, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MultiTimeDto item = localDataSet.get(position);

        holder.cardView.setChecked(item.isChecked());

        // The start date is disabled so it cannot be toggled, and it keeps whatever checked state
        // the constructor gave it.
        if(!item.getDateTime().equals(dateTime)) {
            holder.cardView.setEnabled(true);
        }
        else
        {
            holder.cardView.setEnabled(false);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the shared item, then rebinds the row at its current adapter position so
                // the card's checked state redraws.
                item.setChecked(!item.isChecked());
                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        holder.tvDate.setText(item.getDateTime()
                .format(
                        DateTimeFormatter.ofPattern("dd.MM.yyyy")
                ));
        String dayName = item.getDateTime().format(DateTimeFormatter.ofPattern("E"));
        // Upper-cases the first character and lower-cases the rest of the locale's short day name;
        // the name must be non-empty.
        dayName = dayName.substring(0, 1).toUpperCase() + dayName.substring(1).toLowerCase();
        holder.tvDay.setText(dayName);
    }

    @Override
    public int getItemCount() {
        return localDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private MaterialCardView cardView;
        private MaterialTextView tvDay;
        private MaterialTextView tvDate;

        public ViewHolder(View view) {
            super(view);
            cardView = (MaterialCardView) itemView.findViewById(R.id.cardView);
            tvDay = (MaterialTextView) itemView.findViewById(R.id.tvDay);
            tvDate = (MaterialTextView) itemView.findViewById(R.id.tvDate);
        }
    }

    public interface Listener
    {
        void onCreateCall(CallLogDto callLogDto);
        void onCreateOrderClick(CallLogDto callLogDto);

    }
}
