// Stand-in for the Wearable support library's FragmentGridPagerAdapter, which no registry here
// serves: the fragments of a GridViewPager's pages, by row and column.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

public abstract class FragmentGridPagerAdapter {
    final FragmentManager fragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int col);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);
}
