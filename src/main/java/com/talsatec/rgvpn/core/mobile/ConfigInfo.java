/*
 * Holds a tunnel configuration summary (addresses, DNS, routes, MTU, profile and endpoint) whose
 * values live in a Go object, reached through native getters and setters. The Java instance keeps
 * only that object's reference number. Instances either wrap an existing Go reference or ask Go
 * for a new object. Mobile.describe returns this type. equals, hashCode and toString read every
 * field live through the native getters, so they show the Go object's current state.
 */
package com.talsatec.rgvpn.core.mobile;

import go.Seq;

public final class ConfigInfo implements Seq.Proxy {
    static {
        // Calling touch forces Mobile's static initializer to run, so the Go package is set up
        // before any native method here is called.
        Mobile.touch();
    }

    /**
     * Names the Go object that every native accessor acts on; it is fixed for the life of this
     * proxy.
     */
    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing Go object by number; trackGoRef registers this proxy with go.Seq under it.
     */
    ConfigInfo(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ConfigInfo() {
        // Gets a new Go object's number from native __New, then tracks it the same way as the
        // wrapping constructor.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getAddresses();

    public final native void setAddresses(String addresses);

    public final native String getDNS();

    public final native void setDNS(String DNS);

    public final native String getRoutes();

    public final native void setRoutes(String routes);

    public final native int getMTU();

    public final native void setMTU(int MTU);

    public final native String getProfile();

    public final native void setProfile(String profile);

    public final native String getEndpoint();

    public final native void setEndpoint(String endpoint);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ConfigInfo)) {
            return false;
        }
        ConfigInfo that = (ConfigInfo) o;

        // Each field is fetched from Go for both objects. Strings match when both are null or when
        // they are equal, and the first mismatch returns false.
        String thisAddresses = this.getAddresses();
        String thatAddresses = that.getAddresses();
        if (thisAddresses == null) {
            if (thatAddresses != null) {
                return false;
            }
        } else if (!thisAddresses.equals(thatAddresses)) {
            return false;
        }
        String thisDNS = this.getDNS();
        String thatDNS = that.getDNS();
        if (thisDNS == null) {
            if (thatDNS != null) {
                return false;
            }
        } else if (!thisDNS.equals(thatDNS)) {
            return false;
        }
        String thisRoutes = this.getRoutes();
        String thatRoutes = that.getRoutes();
        if (thisRoutes == null) {
            if (thatRoutes != null) {
                return false;
            }
        } else if (!thisRoutes.equals(thatRoutes)) {
            return false;
        }
        // MTU is a primitive int, so it is compared directly with no null case.
        int thisMTU = this.getMTU();
        int thatMTU = that.getMTU();
        if (thisMTU != thatMTU) {
            return false;
        }
        String thisProfile = this.getProfile();
        String thatProfile = that.getProfile();
        if (thisProfile == null) {
            if (thatProfile != null) {
                return false;
            }
        } else if (!thisProfile.equals(thatProfile)) {
            return false;
        }
        String thisEndpoint = this.getEndpoint();
        String thatEndpoint = that.getEndpoint();
        if (thisEndpoint == null) {
            if (thatEndpoint != null) {
                return false;
            }
        } else if (!thisEndpoint.equals(thatEndpoint)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal instances give equal hashes;
        // MTU is boxed to Integer for the array.
        return java.util.Arrays.hashCode(new Object[] { getAddresses(), getDNS(), getRoutes(), getMTU(), getProfile(), getEndpoint() });
    }

    @Override
    public String toString() {
        // A comma follows the last field too, e.g.
        // "ConfigInfo{Addresses:a,DNS:b,Routes:c,MTU:1400,Profile:p,Endpoint:e,}"; null strings
        // print as "null".
        StringBuilder b = new StringBuilder();
        b.append("ConfigInfo").append("{");
        b.append("Addresses:").append(getAddresses()).append(",");
        b.append("DNS:").append(getDNS()).append(",");
        b.append("Routes:").append(getRoutes()).append(",");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("Profile:").append(getProfile()).append(",");
        b.append("Endpoint:").append(getEndpoint()).append(",");
        return b.append("}").toString();
    }
}
