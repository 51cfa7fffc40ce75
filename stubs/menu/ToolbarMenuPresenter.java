// Stand-in for appcompat Toolbar's expanded action view presenter.
package menu;

import items.ToolbarMenuItem;

public class ToolbarMenuPresenter {
    public ToolbarMenuItem expandedItem;
}
