/*
 * Static entry points into a Go package. They describe and validate configs, build, import and
 * parse share strings, read or clear logs, report a version, and start a Tunnel on a file
 * descriptor with a Protector. The other proxy classes call touch to trigger this class's
 * initializer.
 */
package com.talsatec.rgvpn.core.mobile;

import go.Seq;

public abstract class Mobile {
    static {
        // go.Seq is initialized before native _init runs.
        Seq.touch();
        _init();
    }

    private Mobile() {}

    // touch is called to initialize this package
    public static void touch() {}

    private static native void _init();

    public static native ConfigInfo describe(String config) throws Exception;

    public static native String buildShare(String profileName, String config, String tokenURL, String tokenJSON, String nonce) throws Exception;

    public static native String importShare(String share) throws Exception;

    public static native ShareInfo parseShare(String share) throws Exception;

    public static native String lastLogs();

    public static native void clearLogs();

    public static native String version();

    /**
     * Java side of a Protector held in Go by reference number; protect is forwarded natively to
     * that object.
     */
    private static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyProtector(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native boolean protect(int fd);

    }

    public static native void validate(String config) throws Exception;

    public static native Tunnel start(int fd, String config, Protector protector) throws Exception;
}
