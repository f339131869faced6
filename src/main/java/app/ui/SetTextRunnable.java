package app.ui;

import android.widget.TextView;

import com.evdaria.mflasher.MainActivity;

public class SetTextRunnable implements Runnable {
    public final MainActivity.UpdateTask owner;
    public final String text;

    @Override
    public void run() {
        // Shows this text and stores it, so the same text is not posted again.
        MainActivity activity = owner.outer;
        ((TextView) activity.findViewById(activity.bgTextId)).setText(text);
        owner.lastProgress = text;
    }

    public SetTextRunnable(MainActivity.UpdateTask owner, String text) {
        this.owner = owner;
        this.text = text;
    }
}
