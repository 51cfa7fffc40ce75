// Stand-in for a Flutter engine platform views piece toggled by c(boolean).
package io.flutter.plugin.platform;

public interface h_2 {
    void c(boolean enabled);
}
