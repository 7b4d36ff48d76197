/*
 * Declares an empty final class with no fields or methods.
 */
package com.renlelix.taxximodriverv2.orderlist;

public final class OrderListAdapter$$ExternalSyntheticBackport0 {}
