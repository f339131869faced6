package app.widget;

import android.widget.PopupWindow;

public class SelectDelayRunnable implements Runnable {
    public final ItemPopup popup;

    /**
     * The selection listener must be set. The window is dismissed and cleared, so a
     * second run reports again but does not dismiss twice.
     */
    @Override
    public void run() {
        ItemPopup p = popup;
        ItemPopup.SelectionListener listener = p.selectionListener;
        String text = p.items.get(p.selectedIndex).text;
        listener.onItemSelected(text);
        ItemPopup p2 = popup;
        PopupWindow window = p2.window;
        if (window != null) {
            window.dismiss();
            p2.window = null;
        }
    }

    public SelectDelayRunnable(ItemPopup popup) {
        this.popup = popup;
    }
}
