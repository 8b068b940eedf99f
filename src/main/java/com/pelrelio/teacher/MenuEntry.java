/*
 * Immutable pair of an already resolved title string and a drawable resource id, built in
 * MainActivity2.showControl for MenuAdapter.
 */
package com.pelrelio.teacher;

/**
 * One row of the main menu: a title and an icon.
 */
public class MenuEntry {
    private final String title;
    private final int iconRes;

    public MenuEntry(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
