/*
 * Stand-in for the support library's RecyclerView (recyclerview-v7 comes only as an AAR built on
 * a newer support-v4 than the app's). A scrolling row or column, as its LinearLayoutManager says,
 * holding one view per adapter item; views are made and bound for every item, not recycled.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends FrameLayout {
    private FrameLayout scroller;
    private final LinearLayout rows;
    private Adapter adapter;
    private boolean pending;
    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

    /**
     * The constructor installs a vertical LinearLayoutManager, unlike the library's RecyclerView,
     * which lays out nothing until a layout manager is set.
     */
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setLayoutManager(LinearLayoutManager layout) {
        removeAllViews();
        if (scroller != null) {
            scroller.removeAllViews();
        }
        boolean horizontal = layout.orientation == LinearLayoutManager.HORIZONTAL;
        scroller = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        rows.setOrientation(layout.orientation);
        scroller.addView(rows);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ignored in this stub; the library uses this hint to skip a full relayout when items change.
     */
    public void setHasFixedSize(boolean fixed) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
        }
        this.adapter = adapter;
        adapter.views.add(this);
        // As in the real list, the items are made and bound at the next layout pass.
        pending = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (pending) {
            pending = false;
            rebuild();
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    public void scrollToPosition(int position) {
        if (position >= 0 && position < rows.getChildCount()) {
            View row = rows.getChildAt(position);
            scroller.scrollTo(row.getLeft(), row.getTop());
        }
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        rows.removeAllViews();
        holders.clear();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            holders.add(holder);
            rows.addView(holder.itemView);
            rebind(i);
        }
    }

    @SuppressWarnings("unchecked")
    void rebind(int position) {
        if (position >= 0 && position < holders.size()) {
            ViewHolder holder = holders.get(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> views = new ArrayList<RecyclerView>();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /**
         * Recreates and binds every item at once, whereas the library's adapter keeps holders for
         * reuse and only rebinds at the next layout pass.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : views) {
                view.rebuild();
            }
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView view : views) {
                view.rebind(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getPosition() {
            return position;
        }
    }
}
