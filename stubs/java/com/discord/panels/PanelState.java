/*
 * Stand-in for Discord's OverlappingPanels: the state of a side panel, handed to the
 * PanelStateListeners of OverlappingPanelsLayout.
 */
package com.discord.panels;

public abstract class PanelState {

    private PanelState() {
    }

    /** The panel is shown. */
    public static final class Opened extends PanelState {
    }

    /** The panel is hidden. */
    public static final class Closed extends PanelState {
    }
}
