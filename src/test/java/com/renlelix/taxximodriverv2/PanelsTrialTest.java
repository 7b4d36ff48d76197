package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.discord.panels.OverlappingPanelsLayout;

/**
 * Job 37: the panels trial screen, the Test activity.
 */
public class PanelsTrialTest extends AppTestBase {

    /** Job 37: the screen opens with its three overlapping panels, the center one with its scroll row in front. */
    @org.junit.Test
    public void opensWithItsPanels() {
        Test screen = launch(Test.class, null);
        OverlappingPanelsLayout panels = screen.findViewById(R.id.overlapping_panels);
        assertEquals(3, panels.getChildCount());
        assertEquals(OverlappingPanelsLayout.Panel.CENTER, panels.getSelectedPanel());
        View scrollRow = screen.findViewById(R.id.x);
        ViewGroup center = (ViewGroup) scrollRow.getParent();
        assertEquals(panels, center.getParent());
        assertEquals(View.VISIBLE, center.getVisibility());
        assertEquals(View.GONE, panels.getChildAt(0).getVisibility());
        assertEquals(View.GONE, panels.getChildAt(2).getVisibility());
    }
}
