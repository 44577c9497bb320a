/*
 * Plain data holder for one sliding menu row: string and drawable resource IDs, an index and an
 * enabled flag, all but the index read by SlidingMenuAdapter.
 */
package com.wellavio.today.ui;

public class SlidingMenuItem {
    public int titleResId;
    public int subTitleResId;
    public int iconResId;
    public int index;
    public boolean enable;

    public SlidingMenuItem(int titleResId, int subTitleResId, int iconResId, int index, boolean enable) {
        this.titleResId = titleResId;
        this.subTitleResId = subTitleResId;
        this.iconResId = iconResId;
        this.index = index;
        this.enable = enable;
    }
}
