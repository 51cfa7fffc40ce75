/*
 * Immutable host-and-port pair that names a device service. The host must be non-null, and
 * equality and hashing use both fields, so the pair works as a hash key.
 */
package app.device;

import kotlin.jvm.internal.Intrinsics;

/** 一个设备服务地址。 */
public final class Target {

    public final String host;
    public final int port;

    public Target(String host, int port) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Target)) {
            return false;
        } else {
            Target target = (Target) other;
            if (!Intrinsics.areEqual(this.host, target.host)) {
                return false;
            } else {
                return this.port == target.port;
            }
        }
    }

    @Override
    public final int hashCode() {
        // For example, host "a" with port 80 hashes to 97 * 31 + 80 = 3087.
        return this.host.hashCode() * 31 + Integer.hashCode(this.port);
    }

    @Override
    public final String toString() {
        return "Target(host=" + this.host + ", port=" + this.port + ')';
    }

}
