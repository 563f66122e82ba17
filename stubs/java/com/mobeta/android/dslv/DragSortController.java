// Stand-in for the DragSortListView library's controller, which no registry here serves. A touch
// down on a row's drag handle picks the row up (tinted with the background color), and the touch
// up on another row drops it there through the list's DropListener.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {
    private final DragSortListView listView;
    private int dragHandleId;
    private boolean sortEnabled;
    private int backgroundColor;
    private int from = AdapterView.INVALID_POSITION;
    private View row;
    private Drawable rowBackground;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /** The stand-in never removes rows. */
    public void setRemoveEnabled(boolean enabled) {
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /** The stand-in starts a drag on touch down (mode 0), the only mode it has. */
    public void setDragInitMode(int mode) {
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN && sortEnabled && listView.dragEnabled) {
            int position = listView.pointToPosition(x, y);
            if (position == AdapterView.INVALID_POSITION) {
                return false;
            }
            View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
            View handle = child.findViewById(dragHandleId);
            Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
            listView.offsetDescendantRectToMyCoords(handle, rect);
            if (rect.contains(x, y)) {
                from = position;
                row = child;
                rowBackground = row.getBackground();
                row.setBackgroundColor(backgroundColor);
            }
        } else if (from != AdapterView.INVALID_POSITION && (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            row.setBackground(rowBackground);
            int to = listView.pointToPosition(x, y);
            if (event.getAction() == MotionEvent.ACTION_UP && to != AdapterView.INVALID_POSITION
                    && listView.dropListener != null) {
                listView.dropListener.drop(from, to);
            }
            from = AdapterView.INVALID_POSITION;
            return true;
        }
        // Moves do nothing while a row is held: it stays in place until the touch up, unlike the
        // library, which shifts the other rows under the dragged one.
        return from != AdapterView.INVALID_POSITION;
    }
}
