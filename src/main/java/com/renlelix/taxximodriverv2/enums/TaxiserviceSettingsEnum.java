/*
 * Holds the enums for a taxi service's settings, each naming the allowed values of one option.
 * Only two carry behaviour. DispatchingMode pairs each constant with a lowercase, hyphenated code
 * string. ShowStreetOrderCreateBtn decodes its combined constants into three independent flags
 * through static checks.
 */
package com.renlelix.taxximodriverv2.enums;

public class TaxiserviceSettingsEnum {

    public enum ShowDriverPhoneButton {
        NONE,
        CUSTOMER,
        DISPATCH,
        PBX,
        PBX_DISPATCH,
        CUSTOMER_DISPATCH
    }

    public enum ReceiptEdit {
        NONE,
        EXTRA,
        DRIVE,
        DRIVE_EXTRA,
        ALL
    }

    public enum ShowPrice {
        ALL,
        ONLY_DRIVER,
        BRAND,
        BRAND_CARD_ONLINE,
        TAXXIMO,
        HIDDEN
    }

    public enum ShowDriversDriverMap {
        NONE,
        ALWAYS,
        DISPATCH_ONLY,
        AUTO_DISPATCH_ONLY
    }

    public enum DispatchingMode {
        DISPATCHING("dispatching"),
        NON_DISPATCHING("non-dispatching");

        /**
         * Set once by the constructor from the constant's declaration; for example,
         * NON_DISPATCHING gives "non-dispatching". This differs from name(), which would return
         * the uppercase, underscored form.
         */
        private String code;

        public String getCode() {
            return code;
        }

        DispatchingMode(String code) {
            this.code = code;
        }
    }

    public enum ShowDriverCalllog {
        NONE,
        ALL,
        OWN
    }

    /**
     * STREET, MY and OTHER are single flags, each pair constant holds two, and ALL holds all
     * three; for example, STREET_MY makes isStreet and isMy true and isOther false.
     */
    public enum ShowStreetOrderCreateBtn {
        STREET,
        MY,
        OTHER,
        STREET_OTHER,
        MY_OTHER,
        STREET_MY,
        ALL;

        /**
         * Each check returns false for null because it only compares references with ==. A new
         * constant must be added to the matching checks by hand.
         */
        public static boolean isStreet(ShowStreetOrderCreateBtn value) {
            return
                value == ShowStreetOrderCreateBtn.STREET ||
                value == ShowStreetOrderCreateBtn.STREET_OTHER ||
                value == ShowStreetOrderCreateBtn.STREET_MY ||
                value == ShowStreetOrderCreateBtn.ALL
            ;
        }

        public static boolean isMy(ShowStreetOrderCreateBtn value) {
            return
                    value == ShowStreetOrderCreateBtn.MY ||
                    value == ShowStreetOrderCreateBtn.MY_OTHER ||
                    value == ShowStreetOrderCreateBtn.STREET_MY ||
                    value == ShowStreetOrderCreateBtn.ALL
            ;
        }

        public static boolean isOther(ShowStreetOrderCreateBtn value) {
            return
                    value == ShowStreetOrderCreateBtn.OTHER ||
                    value == ShowStreetOrderCreateBtn.STREET_OTHER ||
                    value == ShowStreetOrderCreateBtn.MY_OTHER ||
                    value == ShowStreetOrderCreateBtn.ALL
            ;
        }
    }
}
