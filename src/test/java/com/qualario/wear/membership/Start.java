/*
 * Prints what a running screen shows, for the phone's main screen and for the watch screen. Each
 * test starts an activity and walks its decor view recursively, printing list sizes and non-empty
 * texts of shown views.
 */
package com.qualario.wear.membership;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app the way Android starts it, with Robolectric as the host, and prints what
 * the screen shows. Run by the README's start commands; left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void phone() {
        // Starts the phone's main screen through its full launch lifecycle.
        print(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    @Config(qualifiers = "watch")
    public void watch() {
        // Creates the phone-side listener service before the watch screen starts.
        Robolectric.buildService(PhoneListenerService.class).create();
        WearActivity watch = Robolectric.buildActivity(WearActivity.class).setup().get();
        // The condition holds once the watch has its pager or shows its empty view; printing
        // follows after idleUntil returns.
        WatchJobsTest.idleUntil(() -> watch.findViewById(R.id.pager) != null
                || watch.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        print(watch);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden view's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ListView) {
            // The count is the adapter's item count, printed before the list's laid-out rows are
            // walked.
            System.out.println("list: " + ((ListView) view).getCount() + " cards");
        }
        // Empty texts are skipped, so the output holds only text that shows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
