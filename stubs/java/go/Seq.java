/*
 * Stand-in for gomobile's go.Seq runtime: loads libgojni.so (the Go core with its JNI glue) and
 * keeps the Go objects that Java proxies name alive until the proxies are collected.
 */
package go;

import java.lang.ref.Cleaner;

public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Cleaner CLEANER = Cleaner.create();

    private Seq() {}

    /** Implemented by every Java proxy of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    // touch is called to load the library before the first native call
    public static void touch() {}

    /** Releases the Go object once the proxy is unreachable. */
    public static void trackGoRef(int refnum, Proxy proxy) {
        CLEANER.register(proxy, () -> destroyRef(refnum));
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        incRef(refnum);
    }

    private static native void incRef(int refnum);

    private static native void destroyRef(int refnum);
}
