/*
 * Stand-in for the BSAFE JCE provider: a provider named JsafeJCE, whose FIPS mode is CryptoJ's.
 */
package com.rsa.jsafe.provider;

import java.security.Provider;

public final class JsafeJCE extends Provider {
    public JsafeJCE() {
        super("JsafeJCE", "1.0", "BSAFE JCE provider stand-in");
    }
}
