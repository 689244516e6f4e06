package listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps on a RecyclerView's items with the holder and adapter position under the finger,
 * or null and -1 when the tap lands between items. It registers itself on the RecyclerView.
 */
public abstract class RecyclerItemClickListener extends RecyclerView.SimpleOnItemTouchListener {
    private final RecyclerView recyclerView;
    private final GestureDetector detector;

    public RecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(this);
    }

    public abstract void onItemClick(MotionEvent motionEvent, RecyclerView.ViewHolder holder, int pos);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (detector.onTouchEvent(e)) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            RecyclerView.ViewHolder holder = child == null ? null : recyclerView.getChildViewHolder(child);
            onItemClick(e, holder, holder == null ? -1 : holder.getAdapterPosition());
        }
        return false;
    }
}
