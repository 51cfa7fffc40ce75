// Stand-in for appcompat's Toolbar: its expanded action view presenter.
package androidx.appcompat.widget;

import menu.ToolbarMenuPresenter;

public class Toolbar {
    public ToolbarMenuPresenter N;
}
