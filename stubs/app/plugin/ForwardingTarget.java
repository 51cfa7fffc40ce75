// Stand-in for a media3 forwarding target; the default kind only null-checks it.
package app.plugin;

public class ForwardingTarget {
}
