/*
 * Extends MaterialSpinner so that each of its three constructors installs a listener that writes a
 * translated label for the chosen item into the spinner's text field. The listener takes the item
 * from the spinner's adapter. A null item at position 0 shows as a dash; any other item's string
 * form goes through TranslateUtils.translate with the context the listener keeps.
 */
package com.renlelix.taxximodriverv2.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renlelix.taxximodriverv2.utils.TranslateUtils;
import com.tiper.MaterialSpinner;

public class TranslateMaterialSpinner<T> extends MaterialSpinner {

    public TranslateMaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemSelectedListener(new TranslateMaterialSpinner.OnItemSelectedListener(context));
    }

    public TranslateMaterialSpinner(Context context) {
        super(context);
        setOnItemSelectedListener(new TranslateMaterialSpinner.OnItemSelectedListener(context));
    }

    public TranslateMaterialSpinner(Context context, AttributeSet attrs, int mode) {
        super(context, attrs, mode);
        setOnItemSelectedListener(new TranslateMaterialSpinner.OnItemSelectedListener(context));
    }

    public static class OnItemSelectedListener implements MaterialSpinner.OnItemSelectedListener {

        /**
         * Kept for the translation lookups, which need a context to resolve text.
         */
        private Context context;

        public OnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemSelected(MaterialSpinner spinner, View view, int position, long id) {
            Object selectedItem = spinner.getAdapter().getItem(position);
            // A null entry at position 0 acts as the empty choice and is shown as a dash.
            if (position == 0 && selectedItem == null) {
                spinner.getEditText().setText("-");
            } else {
                // The item's toString result is the key passed to translation, so the shown text
                // can differ from it.
                spinner.getEditText().setText(TranslateUtils.translate(context, selectedItem.toString()));
            }
        }

        @Override
        public void onNothingSelected(MaterialSpinner spinner) {
        }
    }

}
