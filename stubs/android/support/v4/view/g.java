/*
 * Stand-in for the support library's shrunk menu-item helper (android.support.v4.view.g), written
 * from the screens' calls: b() shows an indeterminate progress in place of the item, a() removes it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.ralreria.Jannine.R.layout.refresh_progress);
    }
}
