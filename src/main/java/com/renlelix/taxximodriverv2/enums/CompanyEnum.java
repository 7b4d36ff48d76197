/*
 * Kinds of company, held in the nested Type enum.
 */
package com.renlelix.taxximodriverv2.enums;

public class CompanyEnum {
    public enum Type {
        TAXISERVICE,
        DRIVER,
        BROKER,
        TAXXIMO
    }
}
