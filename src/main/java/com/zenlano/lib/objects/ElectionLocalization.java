package com.zenlano.lib.objects;

import java.util.List;

/**
 * The election zones file (Gson): regions, departments and towns to search in.
 */
public class ElectionLocalization {
    public List<Zone> regions;
    public List<Zone> departments;
    public List<Zone> towns;

    /**
     * A zone; type 10 country, 20 region, 30 department, 40/45/50 town, 60/65 circonscription.
     */
    public static class Zone implements Cloneable {
        public String name;
        public String slug;
        public String inseeCode;
        public int type;
        public List<String> postalCodes;

        /**
         * @param code - start of a postal code
         * @return true if one of the zone's postal codes starts with it
         */
        public boolean containsPostalCode(String code) {
            if (postalCodes != null) {
                for (String postalCode : postalCodes) {
                    if (postalCode.startsWith(code)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
