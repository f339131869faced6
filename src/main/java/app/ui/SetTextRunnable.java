package app.ui;

import android.widget.TextView;

import com.evdaria.mflasher.MainActivity;

public class SetTextRunnable implements Runnable {
    public final MainActivity.UpdateTask owner;
    public final String text;

    @Override
    public void run() {
        // Shows the previously stored text, then stores this one, so the view stays one update
        // behind.
        MainActivity activity = owner.outer;
        ((TextView) activity.findViewById(activity.bgTextId)).setText(owner.lastProgress);
        owner.lastProgress = text;
    }

    public SetTextRunnable(MainActivity.UpdateTask owner, String text) {
        this.owner = owner;
        this.text = text;
    }
}
