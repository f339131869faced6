/*
 * Shows each ListItem's text in a list_viewholder_1 row. Each holder takes the adapter's listener
 * when it is created, so the listener must be set before rows are created. A click treats that
 * listener as the ItemPopup, records the position there, and reports the chosen item 450 ms later
 * through SelectDelayRunnable.
 */
package app.widget;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdaria.mflasher.R;

import java.util.ArrayList;
import java.util.Objects;

public class ItemAdapter extends RecyclerView.Adapter {
    public ItemClickListener listener;
    public ArrayList<ListItem> items;

    /**
     * Has no methods; ItemViewHolder casts the listener to ItemPopup, so only an ItemPopup works
     * here.
     */
    public interface ItemClickListener {
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ItemClickListener listener;
        public TextView title;

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            ItemClickListener l = this.listener;
            if (l != null) {
                int position = getAdapterPosition();
                ItemPopup popup = (ItemPopup) l;
                // Setting selected first stops ItemPopup.onDismiss from reporting "-1" when the
                // delayed run closes the window.
                popup.selectedIndex = position;
                popup.selected = true;
                // Position 0 is not refreshed; for higher positions a null item throws before the
                // refresh.
                if (position > 0) {
                    Objects.requireNonNull(popup.items.get(position));
                    // refresh the selected row
                    popup.adapter.notifyItemRangeChanged(popup.selectedIndex, 1);
                }
                // A Handler made with no arguments posts to the thread that took the click.
                new Handler().postDelayed(new SelectDelayRunnable(popup), 450L);
            }
        }

        public ItemViewHolder(View view, ItemClickListener listener) {
            super(view);
            this.listener = listener;
            this.title = view.findViewById(R.id.tvListholder1Text);
            view.setOnClickListener(this);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder vh = (ItemViewHolder) holder;
        ListItem item = this.items.get(position);
        vh.title.setText(item.text);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_viewholder_1, parent, false);
        // The holder keeps the listener value from this moment; a listener set later is not seen
        // by existing rows.
        return new ItemViewHolder(view, this.listener);
    }

    public ItemAdapter(ArrayList<ListItem> items) {
        this.items = items;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.size();
    }
}
