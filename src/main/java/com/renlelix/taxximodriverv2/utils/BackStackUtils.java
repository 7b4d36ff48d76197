package com.renlelix.taxximodriverv2.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class BackStackUtils {
    /**
     * Returns true when this manager, or recursively the child manager of any visible fragment,
     * has back stack entries. Fragments tagged "CHAT" are skipped, and so is everything nested
     * under them.
     */
    public static boolean hasBackStack(FragmentManager manager) {
        boolean hasBackstack = false;
        if(manager.getBackStackEntryCount() > 0) {
            return true;
        }
        // check if any visible child fragment has backstack
        for(Fragment f : manager.getFragments()) {
            if(f.getTag() != null && f.getTag().equals("CHAT")) {
                continue;
            }
            if(f.isVisible()) {
                hasBackstack = hasBackStack(f.getChildFragmentManager());
                if(hasBackstack){
                    break;
                }
            }
        }
        return hasBackstack;
    }

    /**
     * The visible fragments not tagged "CHAT" are examined in order until one pops. A fragment's
     * child stacks are popped before this manager's own, so the innermost visible stack empties
     * first. If nothing can be popped, false is returned.
     */
    public static boolean popFragment(FragmentManager manager) {
        boolean poppedFragment = false;
        // pop from the first visible child fragment that has backstack, otherwise from this manager
        for(Fragment f : manager.getFragments()) {
            if (f.getTag() != null && f.getTag().equals("CHAT")) {
                continue;
            }
            if(f.isVisible()) {
                if(hasBackStack(f.getChildFragmentManager())) {
                    poppedFragment = popFragment(f.getChildFragmentManager());
                } else if(manager.getBackStackEntryCount() > 0){
                    manager.popBackStack();
                    poppedFragment = true;
                }
                if (poppedFragment) {
                    break;
                }
            }
        }
        return poppedFragment;
    }
}
