/*
 * Binds a list of WaypointDto items to rows inflated from row_waypoint and writes each waypoint's
 * address into the row's text field. The adapter works on whatever list it was given or set later.
 * setFeedList only swaps the reference and does not notify the RecyclerView, so callers must
 * trigger a refresh themselves.
 */
package com.renlelix.taxximodriverv2.orderhistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;

import java.util.List;

public class WaypointAdapter extends RecyclerView.Adapter<WaypointAdapter.ViewHolder> {

    private Context context;

    public List<WaypointDto> getFeedList() {
        return feedList;
    }

    public void setFeedList(final List<WaypointDto> feedList) {
        this.feedList = feedList;
    }

    private List<WaypointDto> feedList;

    public WaypointAdapter(Context context, List<WaypointDto> feedList) {
        this.context = context;
        this.feedList = feedList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_waypoint, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // Position i indexes feedList directly, so the list must not shrink without the
        // RecyclerView being notified.
        WaypointDto dto = feedList.get(i);

        viewHolder.etAddress.setText(dto.getAddress());
    }

    @Override
    public int getItemCount() {
        return feedList.size();
    }

    /**
     * Looks up the address field once per row view so binding does not repeat findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextInputEditText etAddress;

        public ViewHolder(View view) {
            super(view);
            etAddress = view.findViewById(R.id.etAddress);
        }
    }
}
