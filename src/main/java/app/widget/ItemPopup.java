/*
 * Copies the list items and holds the selection state plus the window that SelectDelayRunnable
 * closes after a row click. onDismiss reports "-1" to the listener only when no row was clicked.
 */
package app.widget;

import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ItemPopup extends PopupWindow implements ItemAdapter.ItemClickListener, PopupWindow.OnDismissListener {
    public ItemAdapter adapter;
    public SelectionListener selectionListener;
    public ArrayList<ListItem> items = new ArrayList<>();
    public RecyclerView recyclerView;
    public int selectedIndex;
    public boolean selected;
    public PopupWindow window;

    public interface SelectionListener {
        void onItemSelected(String item);
    }

    /**
     * Copies the element references into this popup's own list, so later adding to or removing
     * from the argument does not change it.
     */
    public ItemPopup(ArrayList<ListItem> list) {
        for (int i = 0; i < list.size(); i++) {
            this.items.add(list.get(i));
        }
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public void onDismiss() {
        SelectionListener l = this.selectionListener;
        if (l != null && !this.selected) {
            l.onItemSelected("-1");
        }
    }
}
