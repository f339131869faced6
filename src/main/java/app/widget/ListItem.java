/*
 * Holds a row's display text; the enabled argument is not stored.
 */
package app.widget;

public class ListItem {
    public String text;

    public ListItem(String text, boolean enabled) {
        this.text = text;
    }
}
