// Stand-in for the Wearable support library's GridViewPager, which no registry here serves. It
// shows the adapter's fragment of the current row (column 0) in itself, and a vertical swipe
// moves one row and then calls onPageSelected.
package android.support.wearable.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageScrolled(int row, int col, float rowOffset, float colOffset, int rowPixel, int colPixel);

        void onPageSelected(int row, int col);

        void onPageScrollStateChanged(int state);
    }

    private FragmentGridPagerAdapter adapter;
    private OnPageChangeListener listener;
    private int row;
    private float downY;

    public GridViewPager(Context context) {
        super(context);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        show(0);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void show(int newRow) {
        row = newRow;
        adapter.fragmentManager.beginTransaction()
                .replace(getId(), adapter.getFragment(row, 0))
                .commit();
        adapter.fragmentManager.executePendingTransactions();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dy = event.getY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            int next = dy < -slop ? row + 1 : dy > slop ? row - 1 : row;
            if (next != row && next >= 0 && next < adapter.getRowCount()) {
                show(next);
                if (listener != null) {
                    // Only row changes are reported, always with column 0; onPageScrolled and
                    // onPageScrollStateChanged are never called, unlike the library's pager.
                    listener.onPageSelected(row, 0);
                }
            }
        }
        return true;
    }
}
