/*
 * Stand-in for Discord's OverlappingPanels: a FrameLayout whose three children, in XML order, are
 * the start panel, the center panel and the end panel. Only the center is shown until a side
 * panel is opened; an open side panel is shown over the center. There are no drag gestures.
 */
package com.discord.panels;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class OverlappingPanelsLayout extends FrameLayout {

    /** The panel that is in front. */
    public enum Panel {
        START, CENTER, END
    }

    public interface PanelStateListener {

        void onPanelStateChange(PanelState panelState);
    }

    private final List<PanelStateListener> endPanelStateListeners = new ArrayList<>();
    private final List<Rect> childGestureRegions = new ArrayList<>();

    private View startPanel;
    private View endPanel;
    private Panel selectedPanel = Panel.CENTER;

    public OverlappingPanelsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        startPanel = getChildAt(0);
        endPanel = getChildAt(2);
        startPanel.setVisibility(GONE);
        endPanel.setVisibility(GONE);
    }

    public Panel getSelectedPanel() {
        return selectedPanel;
    }

    public void openStartPanel() {
        show(Panel.START);
    }

    public void openEndPanel() {
        show(Panel.END);
    }

    /**
     * Hides the open side panel, leaving the center panel only.
     */
    public void closePanels() {
        show(Panel.CENTER);
    }

    /**
     * Keeps the regions in which child views handle horizontal gestures themselves. Without drag
     * gestures there is nothing for them to exclude.
     */
    public void setChildGestureRegions(List<Rect> regions) {
        childGestureRegions.clear();
        childGestureRegions.addAll(regions);
    }

    public void registerEndPanelStateListeners(PanelStateListener listener) {
        endPanelStateListeners.add(listener);
    }

    /**
     * Brings the given panel to the front, then tells the end panel's listeners when its state
     * changed.
     */
    private void show(Panel panel) {
        final Panel previous = selectedPanel;
        if (previous == panel) return;
        selectedPanel = panel;

        startPanel.setVisibility(panel == Panel.START ? VISIBLE : GONE);
        endPanel.setVisibility(panel == Panel.END ? VISIBLE : GONE);
        if (panel == Panel.START) startPanel.bringToFront();
        if (panel == Panel.END) endPanel.bringToFront();

        if (previous == Panel.END) notifyEndPanelListeners(new PanelState.Closed());
        if (panel == Panel.END) notifyEndPanelListeners(new PanelState.Opened());
    }

    private void notifyEndPanelListeners(PanelState state) {
        for (PanelStateListener listener : new ArrayList<>(endPanelStateListeners)) {
            listener.onPanelStateChange(state);
        }
    }
}
