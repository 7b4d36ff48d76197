/*
 * Presents a time picker as an AlertDialog built from two chip groups: one chip per hour from 0 to
 * 23 and one per five-minute step from 0 to 55. The chosen hour and minute are kept in mHour and
 * mMinute and combined into mLocalTime. Each chip change rebuilds mLocalTime and rewrites the
 * header as HH:mm. The OK button passes the current hour and minute to the listener, and the
 * cancel button closes the dialog without calling it.
 */
package com.renlelix.taxximodriverv2.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.renlelix.taxximodriverv2.R;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class TimePickerDialogCustom extends AlertDialog {

    /**
     * May be null, in which case OK just closes the dialog.
     */
    private final OnTimeSetListener mTimeSetListener;
    private TextView tvTime;

    private int mHour;
    private int mMinute;
    private LocalTime mLocalTime;
    private DateTimeFormatter dtf;

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    public TimePickerDialogCustom(Context context, OnTimeSetListener callBack, int hour, int minute) {
        // Passing 0 makes the theme come from the context's time picker dialog theme attribute.
        super(context, resolveDialogTheme(context, 0));
        dtf = DateTimeFormatter.ofPattern("HH:mm");
        mTimeSetListener = callBack;

        // getContext() returns the dialog's themed context, so the inflated layout and the chips
        // pick up the dialog theme.
        Context themeContext = getContext();
        LayoutInflater inflater = LayoutInflater.from(themeContext);
        View view = inflater.inflate(R.layout.time_picker_dialog_custom, null);
        setView(view);

        tvTime = view.findViewById(R.id.tvTime);

        mHour = hour;
        mMinute = minute;
        // LocalTime.of throws for an hour outside 0 to 23 or a minute outside 0 to 59, so the
        // caller must pass values in those ranges.
        mLocalTime = LocalTime.of(mHour, mMinute);

        // Maps each hour value to the generated id of its chip, so the starting hour can be
        // checked by value.
        Map<Integer, Integer> chipHours = new HashMap<>();
        ChipGroup cgHours = view.findViewById(R.id.chipGroupHours);
        for (int i = 0; i < 24; i++) {
            Chip chip = new Chip(getContext(), null, R.attr.CustomChipChoiceStyle);
            // The chip group tracks checked chips by view id, so each chip gets a fresh id.
            final int generatedViewId = ViewCompat.generateViewId();
            chip.setId(generatedViewId);
            chip.setTextSize(16.0F);
            chip.setText("" + i);
            cgHours.addView(chip);
            chipHours.put(i, generatedViewId);
        }
        cgHours.setOnCheckedStateChangeListener((group, checkedIds) -> {
            for (int checkedId : checkedIds) {
                Chip checkedChip = group.findViewById(checkedId);
                if (checkedChip != null) {
                    // The chip text was set to the bare number, so parsing it returns the hour.
                    mHour = Integer.parseInt(checkedChip.getText().toString());
                    mLocalTime = LocalTime.of(mHour, mMinute);
                    setupHeader();
                }
            }
        });
        Integer selector = chipHours.get(mHour);
        // The listener is registered before this call, so checking a chip fires it, which sets
        // mHour and updates the header.
        cgHours.check(selector == null ? chipHours.get(0) : selector);

        Map<Integer, Integer> chipMinutes = new HashMap<>();
        ChipGroup cgMinutes = view.findViewById(R.id.chipGroupMinutes);
        // Twelve chips with the values 0, 5 and so on up to 55. The map keys are these minute
        // values, not the loop counter.
        for (int i = 0; i < 12; i++) {
            Chip chip = new Chip(getContext(), null, R.attr.CustomChipChoiceStyle);
            final int generatedViewId = ViewCompat.generateViewId();
            chip.setId(generatedViewId);
            chip.setTextSize(16.0F);
            chip.setText("" + i*5);
            cgMinutes.addView(chip);
            chipMinutes.put(i*5, generatedViewId);
        }
        cgMinutes.setOnCheckedStateChangeListener((group, checkedIds) -> {
            for (int checkedId : checkedIds) {
                Chip checkedChip = group.findViewById(checkedId);
                if (checkedChip != null) {
                    // Parses the minute value back from the chip text, just as the hour listener
                    // does.
                    mMinute = Integer.parseInt(checkedChip.getText().toString());
                    mLocalTime = LocalTime.of(mHour, mMinute);
                    setupHeader();
                }
            }
        });
        // A minute with no chip, such as 7, falls back to the 0 chip. Its listener then sets
        // mMinute to 0, so a start of 14:07 shows as 14:00.
        selector = chipMinutes.get(mMinute);
        cgMinutes.check(selector == null ? chipMinutes.get(0) : selector);

        // Sets the header directly as well, in addition to the updates the checks above trigger.
        setupHeader();

        setButton(AlertDialog.BUTTON_POSITIVE, "OK", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mTimeSetListener != null) {
                    // Reports the hour and minute of mLocalTime as last set by the chip listeners.
                    mTimeSetListener.onTimeSet(mLocalTime.getHour(), mLocalTime.getMinute());
                }
            }
        });
        setButton(AlertDialog.BUTTON_NEGATIVE, "Zrušiť", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });


    }

    /**
     * Only the header reflects the selection; the chips themselves are not changed here.
     */
    private void setupHeader() {
        tvTime.setText(mLocalTime.format(dtf));

    }

    /**
     * Resolves the theme from timePickerDialogTheme when no theme id is given.
     */
    static int resolveDialogTheme(Context context, int resid) {
        // resolveAttribute with resolveRefs true follows references, so resourceId names the final
        // style. If the theme lacks the attribute, resourceId stays at its default of 0. A
        // non-zero id is returned unchanged.
        if (resid == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
            return outValue.resourceId;
        } else {
            return resid;
        }
    }

}
