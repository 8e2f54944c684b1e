/*
 * Callback that takes a file descriptor and answers true or false; Mobile.start accepts one.
 */
package com.talsatec.rgvpn.core.mobile;

public interface Protector {
    boolean protect(int fd);
}
