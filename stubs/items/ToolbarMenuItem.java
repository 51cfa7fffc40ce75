// Stand-in for appcompat's menu item implementation.
package items;

public interface ToolbarMenuItem {
    boolean collapseActionView();
}
