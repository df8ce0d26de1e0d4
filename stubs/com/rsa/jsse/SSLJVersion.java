/*
 * Stand-in for the BSAFE SSL-J version information: SSL-J is FIPS-140 compliant while Crypto-J
 * runs in a FIPS mode.
 */
package com.rsa.jsse;

import com.rsa.jsafe.CryptoJ;

public final class SSLJVersion {
    public static boolean isFIPS140Compliant() {
        return CryptoJ.getMode() != CryptoJ.NON_FIPS140_MODE;
    }
}
