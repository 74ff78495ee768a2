package com.talrovik.inviu.ag.service.iiot.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds decoded coordinates.
 */
class DecimalHelper {

    /** Six decimals of a degree, about 0.1 m. */
    private static final int LAT_LON_DECIMALS = 6;

    static Double formatLatOrLong(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).setScale(LAT_LON_DECIMALS, RoundingMode.HALF_UP).doubleValue();
    }
}
