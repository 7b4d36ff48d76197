/*
 * Customer kinds held in the nested Type enum, including ANONYMOUS.
 */
package com.renlelix.taxximodriverv2.enums;

public class CustomerEnum {
    public enum Type {
        CLIENT,
        ACCOUNT,
        BROKER,
        ANONYMOUS
    }
}
