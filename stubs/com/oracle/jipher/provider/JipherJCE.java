/*
 * Stand-in for a FIPS-140 JCE provider named JipherJCE: serves the SHA256 message digest (computed
 * by the JDK's SUN provider), and isFipsValid runs a known-answer test of it.
 */
package com.oracle.jipher.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

public final class JipherJCE extends Provider {
    /** SHA-256 of "abc", the test vector of FIPS 180-2. */
    private static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    public JipherJCE() {
        super("JipherJCE", "1.0", "FIPS-140 JCE provider stand-in");
        put("MessageDigest.SHA256", Sha256.class.getName());
    }

    public boolean isFipsValid() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA256", this);
            return String.format("%064x", new BigInteger(1, digest.digest("abc".getBytes("US-ASCII")))).equals(SHA256_ABC);
        } catch (Exception e) {
            return false;
        }
    }

    public static final class Sha256 extends MessageDigestSpi {
        private final MessageDigest sha256;

        public Sha256() throws NoSuchAlgorithmException, NoSuchProviderException {
            sha256 = MessageDigest.getInstance("SHA-256", "SUN");
        }

        protected void engineUpdate(byte input) {
            sha256.update(input);
        }

        protected void engineUpdate(byte[] input, int offset, int len) {
            sha256.update(input, offset, len);
        }

        protected byte[] engineDigest() {
            return sha256.digest();
        }

        protected void engineReset() {
            sha256.reset();
        }
    }
}
