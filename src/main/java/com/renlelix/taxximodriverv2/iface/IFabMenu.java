package com.renlelix.taxximodriverv2.iface;

/**
 * A map sheet that opens its own menu when the map's FAB is pressed.
 */
public interface IFabMenu {

    void openFabMenu();
}
