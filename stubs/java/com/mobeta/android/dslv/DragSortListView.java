// Stand-in for the DragSortListView library, which no registry here serves: a ListView whose rows
// its DragSortController lets the user drag by a handle and drop on another row.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    boolean dragEnabled;
    DropListener dropListener;

    /**
     * Reads none of the library's XML attributes, such as the drag handle id.
     */
    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in draws no floating copy of the row: the controller tints the row itself. */
    public void setFloatViewManager(DragSortController controller) {
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }
}
