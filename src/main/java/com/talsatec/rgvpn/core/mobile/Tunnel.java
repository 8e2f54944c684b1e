/*
 * Handle to a Go tunnel with native stop and status calls; Mobile.start returns one. It holds only
 * a reference number, which equality and hashing ignore.
 */
package com.talsatec.rgvpn.core.mobile;

import go.Seq;

public final class Tunnel implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Tunnel(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Tunnel() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void stop();

    public native String status();

    @Override
    public boolean equals(Object o) {
        // True for any non-null Tunnel, whatever refnum either one holds.
        return o != null && o instanceof Tunnel;
    }

    @Override
    public int hashCode() {
        // An empty array hashes to 1, so every Tunnel shares that hash, which is consistent with
        // equals.
        return java.util.Arrays.hashCode(new Object[] {  });
    }

    @Override
    public String toString() {
        // Always yields "Tunnel{}".
        StringBuilder b = new StringBuilder();
        b.append("Tunnel").append("{");
        return b.append("}").toString();
    }
}
