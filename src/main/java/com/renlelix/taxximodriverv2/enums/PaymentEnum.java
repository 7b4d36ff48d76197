/*
 * Payment methods, from cash and card to prepaid, postpaid and invoice.
 */
package com.renlelix.taxximodriverv2.enums;

public class PaymentEnum {
    public enum Type {
        CASH,
        CARD,
        VIAMO,
        COUPON,
        CARD_ONLINE,
        PREPAID,
        POSTPAID,
        INVOICE
    }
}
