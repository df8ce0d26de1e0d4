/*
 * Holds an ordered list of CipherSuite objects and a String array built from it once, at
 * construction. The filtering and combining methods never change the receiver. Each one copies the
 * list, drops entries, and wraps the result in a new instance, which rebuilds its own array.
 * filterByMode is the exception: outside FIPS mode it returns the receiver itself.
 */
package weblogic.security.cryptoconfig.tls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import weblogic.security.cryptoconfig.JceConfig;

public class TLSCipherSuites implements Iterable<CipherSuite> {
    private static final boolean DEBUG = false;

    /**
     * Keeps the order of the input and may hold duplicates, because the constructors add every
     * element they are given.
     */
    private final ArrayList<CipherSuite> ciphers = new ArrayList<>();

    /**
     * Snapshot of ciphers taken by getStrings, and null when the list is empty.
     */
    private String[] strings;

    public TLSCipherSuites(String[] cipherSuites) {

        if (cipherSuites !=null)
            for (String cs : cipherSuites) {
                ciphers.add(new CipherSuite(cs));
            }
        // Must run after the list is filled, since the array is never rebuilt later.
        getStrings();
    }

    public TLSCipherSuites(List<CipherSuite> cipherSuites) {
        if (cipherSuites != null) ciphers.addAll(cipherSuites);
        getStrings();
    }

    @Override
    public Iterator<CipherSuite> iterator() {
        return ciphers.iterator();
    }


    public boolean contains(CipherSuite cs) {
        return ciphers.contains(cs);

    }

    public int size() {
        return ciphers.size();
    }

    public TLSCipherSuites filterByMode() {
        // The clone keeps the receiver's list untouched while entries are removed from the copy.
        ArrayList<CipherSuite> out = (ArrayList<CipherSuite>)ciphers.clone();
        if (JceConfig.isFips()) {
            for (Iterator<CipherSuite> it = out.iterator(); it.hasNext(); ) {
                CipherSuite cs = it.next();
                if (cs.isNonFips()) it.remove();
            }

            return new TLSCipherSuites(out);
        }
        return this;
    }

    public TLSCipherSuites filterByApproved() {
        ArrayList<CipherSuite> out = (ArrayList<CipherSuite>)ciphers.clone();
        for (Iterator<CipherSuite> it = out.iterator(); it.hasNext(); ) {
            CipherSuite cs = it.next();
            if (!cs.isApproved()) it.remove();
        }
        return new TLSCipherSuites(out);
    }


    public TLSCipherSuites getFIPSCiphers() {
        // filter already returns a fresh instance, so wrapping its list builds a second copy with
        // the same order.
        return new TLSCipherSuites(filter("FIPS").ciphers);
    }

    public TLSCipherSuites getNullCiphers() {
        return new TLSCipherSuites(filter("NULL").ciphers);
    }

    public TLSCipherSuites getAnonCiphers() {
        return new TLSCipherSuites(filter("ANON").ciphers);
    }


    public TLSCipherSuites filter(String str) {
        ArrayList<CipherSuite> out = (ArrayList<CipherSuite>)ciphers.clone();
        for (Iterator<CipherSuite> it = out.iterator(); it.hasNext(); ) {
            CipherSuite c = it.next();
            // The keyword is matched case-sensitively. Any other string, for example "fips",
            // matches no branch, so nothing is removed and the result is a plain copy.
            if (str.equals("FIPS") && c.isNonFips() ||
                    str.equals("NULL") && c.isNotNullEncryption() ||
                    str.equals("ANON") && !c.isAnon()  ) {
                it.remove();
            }
        }
        return new TLSCipherSuites(out);

    }

    public TLSCipherSuites combine(TLSCipherSuites cipherSuites) {
        ArrayList<CipherSuite> out = (ArrayList<CipherSuite>)ciphers.clone();
        for (Iterator<CipherSuite> iterator = cipherSuites.ciphers.iterator(); iterator.hasNext(); ) {
            CipherSuite cs = iterator.next();
            // Only suites not already present (by CipherSuite.equals) are appended after the
            // receiver's own. For example, [A,B] combined with [B,C] gives [A,B,C]. Duplicates
            // already inside the receiver are kept.
            if (!out.contains(cs)) out.add(cs);
        }
        return new TLSCipherSuites(out);
    }

    private void getStrings() {
        strings = new String[ciphers.size()];

        for (int i=0; i<ciphers.size(); i++) {
            strings[i] = ciphers.get(i).toString();
        }
        // An empty list yields null rather than an empty array, so callers of asStrings must check
        // for null.
        if (strings.length == 0) strings = null;
    }

    public String[] asStrings() {
        // Returns the internal array itself, so a caller writing into it changes what this
        // instance reports.
        return strings;
    }
}
