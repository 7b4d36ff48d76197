package com.renlelix.taxximodriverv2.iface;

/**
 * A screen that names the toolbar while it is the current fragment of MainActivity.
 */
public interface IToolbarTitle {

    String getTitle();

    /**
     * Whether the toolbar's chat and taxi-status icons stay visible. They do unless the screen
     * says otherwise, as for a fragment that is not an IToolbarTitle.
     */
    default boolean showIcons() {
        return true;
    }
}
