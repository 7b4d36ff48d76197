/*
 * Groups two enums for accounts: company VAT payer categories and account status.
 */
package com.renlelix.taxximodriverv2.enums;

public class AccountEnum {
    public enum CompanyVatPayer {
        NO_VAT,
        VAT,
        VAT_FREE,
        FOREIGN
    }

    public enum Status {
        DISABLED,
        ACTIVE,
        BLOCKED,
        ARCHIVED
    }
}
