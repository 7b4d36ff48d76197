package com.renlelix.taxximodriverv2.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlelix.taxximodriverv2.utils.TranslateUtils;

import java.util.List;

/**
 * Spinner adapter that shows each item's toString value through TranslateUtils, like
 * TranslateMaterialSpinner does for the selection. A null item, the "no choice" entry at the top of
 * the abort reason lists, is shown as "-".
 */
public class TranslateArrayAdapter<T> extends ArrayAdapter<T> {

    private Context context;

    public TranslateArrayAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_dropdown_item, items);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    /**
     * ArrayAdapter's own views would call toString on a null item, so the row is filled here.
     */
    private View createView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        T item = getItem(position);
        view.setText(item == null ? "-" : TranslateUtils.translate(context, item.toString()));
        return view;
    }
}
