package app.widget;

import android.widget.PopupWindow;

import com.evdaria.mflasher.MainActivity;

public class SelectDelayRunnable implements Runnable {
    public final ItemPopup popup;

    /**
     * The listener must be a PopupSelectionHandler. The window is dismissed and cleared, so a
     * second run reports again but does not dismiss twice.
     */
    @Override
    public void run() {
        ItemPopup p = popup;
        ItemPopup.SelectionListener listener = p.listener;
        String text = p.items.get(p.selectedIndex).text;
        ((MainActivity.PopupHost.PopupSelectionHandler) listener).onItemSelected(text);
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
