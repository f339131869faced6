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
        ItemPopup.SelectionListener listener = popup.selectionListener;
        String text = popup.items.get(popup.selectedIndex).text;
        listener.onItemSelected(text);
        PopupWindow window = popup.window;
        if (window != null) {
            window.dismiss();
            popup.window = null;
        }
    }

    public SelectDelayRunnable(ItemPopup popup) {
        this.popup = popup;
    }
}
