/*
 * Loading states: idle, loading, or flagged as needing a refresh.
 */
package com.renlelix.taxximodriverv2.enums;

public enum LoadingEnum {
    NONE,
    LOADING,
    REFRESH_NEED
}
