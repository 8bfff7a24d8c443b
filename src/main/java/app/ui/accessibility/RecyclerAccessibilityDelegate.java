package app.ui.accessibility;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import a.a.a.d.b_2;
import app.ui.accessibility.s;

/**
 * The accessibility delegate used by the list view.
 * <p>
 * This class handles basic accessibility actions and delegates them to the layout manager.
 */
public class RecyclerAccessibilityDelegate extends b_2 {
    /**
     * The item delegate is created once here and reuses this delegate's frozen and layout manager
     * checks, so both stay in step.
     */
    public final s recyclerView;
    public final b_2 itemDelegate;

    public RecyclerAccessibilityDelegate(s recyclerView) {
        this.recyclerView = recyclerView;
        itemDelegate = new ItemAccessibilityDelegate(this);
    }

    public boolean isLayoutFrozen() {
        return recyclerView.N();
    }

    @Override
    public void a(View host, AccessibilityEvent event) {
        b_2.c.onInitializeAccessibilityEvent(host, event);
        // Every event reports the class name of s, whatever the host's own class is.
        event.setClassName(s.class.getName());
        // The host can be any View, so the cast is guarded. Layout manager work is skipped while
        // isLayoutFrozen() is true or no layout manager is set.
        if (host instanceof s && !isLayoutFrozen()) {
            s rv = (s) host;
            if (rv.getLayoutManager() != null) {
                rv.getLayoutManager().c0(event);
            }
        }
    }

    @Override
    public void b(View host, a.a.a.d.j.b_2 info) {
        super.b(host, info);
        info.a_5.setClassName(s.class.getName());
        if (!isLayoutFrozen() && recyclerView.getLayoutManager() != null) {
            s.k layoutManager = recyclerView.getLayoutManager();

            final s rv = layoutManager.b;
            final s.q recycler = rv.b;
            final s.u state = rv.d0;

            // Either axis is enough to offer a scroll direction. The node is marked scrollable
            // only when at least one direction can move.
            if (rv.canScrollVertically(-1) || layoutManager.b.canScrollHorizontally(-1)) {
                info.a_5.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                info.a_5.setScrollable(true);
            }
            if (layoutManager.b.canScrollVertically(1)
                    || layoutManager.b.canScrollHorizontally(1)) {
                info.a_5.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                info.a_5.setScrollable(true);
            }

            // Collection info is rebuilt from the layout manager each time node info is requested,
            // so it follows the current adapter state.
            final Object collectionInfo
                    = a.a.a.d.j.b_2.b.b(
                    layoutManager.N(recycler, state),
                    layoutManager.A(recycler, state),
                    layoutManager.Q(),
                    layoutManager.O());
            a.a.a.d.j.b_2.b.d(info.a_5, collectionInfo);
        }
    }

    @Override
    public boolean c(View host, int action, Bundle args) {
        // The base delegate gets the action first. The layout manager is asked only when the base
        // declines.
        if (super.c(host, action, args)) {
            return true;
        }
        if (!isLayoutFrozen() && recyclerView.getLayoutManager() != null) {
            s.k layoutManager = recyclerView.getLayoutManager();
            final s.q recycler = layoutManager.b.b;
            return layoutManager.v0(action);
        }


        return false;
    }

    /**
     * Accessibility delegate for a single item view of the list.
     * It forwards item node info and actions to the layout manager.
     */
    public static class ItemAccessibilityDelegate extends b_2 {
        public final RecyclerAccessibilityDelegate owner;

        public ItemAccessibilityDelegate(RecyclerAccessibilityDelegate owner) {
            this.owner = owner;
        }

        @Override
        public void b(View host, a.a.a.d.j.b_2 info) {
            super.b(host, info);
            // The base node info is still filled in before this return, so a frozen list still
            // exposes plain item nodes.
            if (owner.isLayoutFrozen() || owner.recyclerView.getLayoutManager() == null) {
                return;
            }
            s.k layoutManager = owner.recyclerView.getLayoutManager();
            layoutManager.f0(host, info);
        }

        @Override
        public boolean c(View host, int action, Bundle args) {
            if (super.c(host, action, args)) {
                return true;
            }
            if (!owner.isLayoutFrozen() && owner.recyclerView.getLayoutManager() != null) {
                s.k layoutManager = owner.recyclerView.getLayoutManager();
                final s.q recycler = layoutManager.b.b;
                return layoutManager.w0();
            }
            return false;
        }
    }
}
