/*
 * Stand-in for the com.tiper MaterialSpinner: a spinner field in material style. It is a
 * TextInputLayout (so android:hint and the box styles work from XML) holding its own non-editable
 * TextInputEditText; layouts give it no child. A tap opens a dropdown list of the adapter's
 * items. Choosing an item, or setSelection, shows the item's text and calls the listener.
 */
package com.tiper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.SpinnerAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class MaterialSpinner extends TextInputLayout {

    public interface OnItemSelectedListener {

        void onItemSelected(MaterialSpinner spinner, View view, int position, long id);

        void onNothingSelected(MaterialSpinner spinner);
    }

    private final TextInputEditText editText;
    private SpinnerAdapter adapter;
    private int selectedPosition = -1;
    private OnItemSelectedListener onItemSelectedListener;

    public MaterialSpinner(Context context) {
        this(context, null);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new TextInputEditText(getContext());
        editText.setKeyListener(null);
        editText.setFocusable(false);
        editText.setCursorVisible(false);
        editText.setOnClickListener(v -> showChoices());
        addView(editText);
    }

    /**
     * The mode names how the choices are offered; this stand-in always offers a dropdown list.
     */
    public MaterialSpinner(Context context, AttributeSet attrs, int mode) {
        this(context, attrs);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Replaces the items. A selection made before is dropped: the field is cleared and the
     * listener's onNothingSelected is called.
     */
    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
        if (selectedPosition != -1) {
            selectedPosition = -1;
            editText.setText("");
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onNothingSelected(this);
            }
        }
    }

    /**
     * Selects the item at position: the field shows its text ("" for a null item) and the
     * listener's onItemSelected is called, which may set another text.
     */
    public void setSelection(int position) {
        selectedPosition = position;
        final Object item = adapter.getItem(position);
        editText.setText(item == null ? "" : item.toString());
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, editText, position, adapter.getItemId(position));
        }
    }

    /**
     * Returns the selected item, or null when nothing is selected.
     */
    public Object getSelectedItem() {
        return adapter == null || selectedPosition < 0 ? null : adapter.getItem(selectedPosition);
    }

    /**
     * Opens the dropdown list under the field, unless it is disabled or has no items.
     */
    private void showChoices() {
        if (!isEnabled() || adapter == null || adapter.getCount() == 0) return;
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new DropDownAdapter(adapter));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            setSelection(position);
        });
        popup.show();
    }

    /** Shows the items of a SpinnerAdapter in a list, using their dropdown views. */
    private static final class DropDownAdapter extends BaseAdapter {

        private final SpinnerAdapter adapter;

        DropDownAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }
    }
}
