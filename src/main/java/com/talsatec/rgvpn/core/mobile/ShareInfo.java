/*
 * Describes a share: its name, config, admin URL, admin token and role. All are stored in a Go
 * object reached through native accessors, and Java keeps only the reference number.
 * Mobile.parseShare returns this type, while the public constructor makes a new Go object instead.
 * equals, hashCode and toString read the five fields live from Go.
 */
package com.talsatec.rgvpn.core.mobile;

import go.Seq;

public final class ShareInfo implements Seq.Proxy {
    static {
        // Runs Mobile's initializer before any native call, as ConfigInfo does.
        Mobile.touch();
    }

    /**
     * Reference number of the backing Go object; it is constant for this proxy.
     */
    private final int refnum;

    @Override
    public final int incRefnum() {
        // Increments the Go-side count for refnum, then returns it.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing Go reference and registers this proxy with go.Seq.
     */
    ShareInfo(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ShareInfo() {
        // Gets a fresh Go object from __New, then tracks it.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getName();

    public final native void setName(String name);

    public final native String getConfig();

    public final native void setConfig(String config);

    public final native String getAdminURL();

    public final native void setAdminURL(String adminURL);

    public final native String getAdminToken();

    public final native void setAdminToken(String adminToken);

    public final native String getRole();

    public final native void setRole(String role);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ShareInfo)) {
            return false;
        }
        ShareInfo that = (ShareInfo) o;

        // Each field is compared null-safely after being fetched natively from both objects; the
        // first difference returns false.
        String thisName = this.getName();
        String thatName = that.getName();
        if (thisName == null) {
            if (thatName != null) {
                return false;
            }
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        String thisConfig = this.getConfig();
        String thatConfig = that.getConfig();
        if (thisConfig == null) {
            if (thatConfig != null) {
                return false;
            }
        } else if (!thisConfig.equals(thatConfig)) {
            return false;
        }
        String thisAdminURL = this.getAdminURL();
        String thatAdminURL = that.getAdminURL();
        if (thisAdminURL == null) {
            if (thatAdminURL != null) {
                return false;
            }
        } else if (!thisAdminURL.equals(thatAdminURL)) {
            return false;
        }
        String thisAdminToken = this.getAdminToken();
        String thatAdminToken = that.getAdminToken();
        if (thisAdminToken == null) {
            if (thatAdminToken != null) {
                return false;
            }
        } else if (!thisAdminToken.equals(thatAdminToken)) {
            return false;
        }
        String thisRole = this.getRole();
        String thatRole = that.getRole();
        if (thisRole == null) {
            if (thatRole != null) {
                return false;
            }
        } else if (!thisRole.equals(thatRole)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Covers the same five fields that equals checks, so equal objects always share a hash.
        return java.util.Arrays.hashCode(new Object[] { getName(), getConfig(), getAdminURL(), getAdminToken(), getRole() });
    }

    @Override
    public String toString() {
        // The result ends in ",}", e.g.
        // "ShareInfo{Name:n,Config:c,AdminURL:u,AdminToken:t,Role:r,}".
        StringBuilder b = new StringBuilder();
        b.append("ShareInfo").append("{");
        b.append("Name:").append(getName()).append(",");
        b.append("Config:").append(getConfig()).append(",");
        b.append("AdminURL:").append(getAdminURL()).append(",");
        b.append("AdminToken:").append(getAdminToken()).append(",");
        b.append("Role:").append(getRole()).append(",");
        return b.append("}").toString();
    }
}
