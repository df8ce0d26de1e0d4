/*
 * Stand-in for the BSAFE Crypto-J module's mode: set by the system property
 * com.rsa.cryptoj.fips140initialmode to FIPS140_MODE, FIPS140_SSL_MODE or NON_FIPS140_MODE (the
 * default).
 */
package com.rsa.jsafe;

public final class CryptoJ {
    public static final int NON_FIPS140_MODE = 0;
    public static final int FIPS140_MODE = 1;
    public static final int FIPS140_SSL_MODE = 2;

    public static int getMode() {
        String mode = System.getProperty("com.rsa.cryptoj.fips140initialmode", "NON_FIPS140_MODE");
        if (mode.equals("FIPS140_MODE")) {
            return FIPS140_MODE;
        }
        return mode.equals("FIPS140_SSL_MODE") ? FIPS140_SSL_MODE : NON_FIPS140_MODE;
    }
}
