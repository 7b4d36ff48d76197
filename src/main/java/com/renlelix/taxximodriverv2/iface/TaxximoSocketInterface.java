package com.renlelix.taxximodriverv2.iface;

/**
 * Type of MainActivity's socket field; it declares no methods.
 */
public interface TaxximoSocketInterface {
}
