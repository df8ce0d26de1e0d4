/*
 * Example: shows the crypto configuration of this JVM. An optional argument names a JCE provider
 * class that is put first in the provider list, as the java.security configuration would. It
 * prints the configuration type and FIPS mode, the JVM's supported cipher suites kept by mode and
 * by approval, the null and anonymous ones, and the protocol versions enabled for the configured
 * minimum.
 */
package weblogic.security.cryptoconfig;

import java.security.Provider;
import java.security.Security;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import weblogic.security.cryptoconfig.tls.CipherSuite;
import weblogic.security.cryptoconfig.tls.ProtocolVersion;
import weblogic.security.cryptoconfig.tls.TLSCipherSuites;
import weblogic.security.cryptoconfig.tls.TLSProtocolVersions;

public class CryptoConfigExample {
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            Security.insertProviderAt((Provider) Class.forName(args[0]).getDeclaredConstructor().newInstance(), 1);
        }
        System.out.println("JCE configuration type: " + JceConfig.getTypeString());
        System.out.println("FIPS mode: " + JceConfig.isFips());

        SSLParameters supported = SSLContext.getDefault().getSupportedSSLParameters();
        TLSCipherSuites suites = new TLSCipherSuites(supported.getCipherSuites());
        print("Cipher suites kept by filterByMode", suites.filterByMode());
        print("Cipher suites kept by filterByApproved", suites.filterByApproved());
        print("Null cipher suites (allowed: " + CipherSuite.isNullCipherAllowed() + ")", suites.getNullCiphers());
        print("Anonymous cipher suites (allowed: " + CipherSuite.isAnonymousCipherAllowed() + ")", suites.getAnonCiphers());

        String minimum = ProtocolVersion.getConfiguredMinimum(true);
        String[] enabled = TLSProtocolVersions.getJSSEEnabledProtocolVersions(minimum, supported.getProtocols(),
                Logger.getLogger(CryptoConfigExample.class.getName()));
        System.out.println("Protocol versions enabled for minimum " + minimum + ": "
                + (enabled == null ? "none" : String.join(", ", enabled)));
    }

    private static void print(String title, TLSCipherSuites suites) {
        System.out.println(title + ": " + suites.size());
        for (CipherSuite suite : suites) {
            System.out.println("  " + suite);
        }
    }
}
