/*
 * Stand-in for Discord's OverlappingPanels: holds the listener type for screen regions in which
 * child views keep their own horizontal gestures.
 */
package com.discord.panels;

import android.graphics.Rect;

import java.util.List;

public final class PanelsChildGestureRegionObserver {

    private PanelsChildGestureRegionObserver() {
    }

    public interface GestureRegionsListener {

        void onGestureRegionsUpdate(List<Rect> gestureRegions);
    }
}
