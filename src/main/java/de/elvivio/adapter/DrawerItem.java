package de.elvivio.adapter;

/**
 * A row of the navigation drawer: title, subtitle (shown on the selected row) and icon.
 */
public class DrawerItem {

    private final CharSequence title;
    private final CharSequence subTitle;
    private final int iconResId;

    public DrawerItem(CharSequence title, CharSequence subTitle, int iconResId) {
        this.title = title;
        this.subTitle = subTitle;
        this.iconResId = iconResId;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    public int getIconResId() {
        return iconResId;
    }
}
