package com.renlelix.taxximodriverv2.iface;

import com.renlelix.taxximodriverv2.enums.LoadingEnum;

/**
 * An activity with a loading layout that its fragments can raise and lower.
 */
public interface ILoadingActivity {

    void showLoading(LoadingEnum showLoading);
}
