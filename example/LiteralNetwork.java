// Stand-in for Android's per-network name lookup (Network.getAllByName), which libcore does and
// this JVM lacks: address literals resolve, names never do, so no lookup leaves the machine.
package example;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** Installed for every run by src/test/resources/robolectric.properties. */
@Implements(Network.class)
public class LiteralNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        if (!host.matches("[0-9.]+")) {
            throw new UnknownHostException(host);
        }
        return InetAddress.getAllByName(host);
    }
}
