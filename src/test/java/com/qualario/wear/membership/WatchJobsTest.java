/*
 * Robolectric tests of the watch screen, WearActivity, run next to the phone's
 * PhoneListenerService in one process, where the two reach each other through the in-process
 * Wearable layer. Each test first saves cards with PhoneJobsTest's helpers, then calls startWatch,
 * then polls with idleUntil until the watch has asked for and drawn its data. Assertions read the
 * views and the shared GlobalData state (cards, isRound). stop() tears both controllers down after
 * every test, so each test must have called startWatch.
 */
package com.qualario.wear.membership;

import static com.qualario.wear.membership.PhoneJobsTest.addCard;
import static com.qualario.wear.membership.PhoneJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.wear.membership.data.Card;
import com.qualario.wear.membership.data.GlobalData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notround-watch")
public class WatchJobsTest {
    /**
     * An opaque color, alpha FF, used for the cards that are not white.
     */
    private static final int GREEN = 0xFF16A085;

    /**
     * Both controllers are set by startWatch and released by stop().
     */
    private ServiceController<PhoneListenerService> phone;
    private ActivityController<WearActivity> watch;

    @After
    public void stop() {
        // Destroying the service runs WearableListenerService.onDestroy, which drops its node from
        // Node's static map, so the next test does not find the old phone.
        watch.pause().stop().destroy();
        phone.destroy();
    }

    /** The phone's listener service runs, as Play services would start it, then the watch screen. */
    private WearActivity startWatch() {
        // The service's onCreate registers it as a node with a message listener, so the watch's
        // client finds a phone to ask once it connects.
        phone = Robolectric.buildService(PhoneListenerService.class).create();
        watch = Robolectric.buildActivity(WearActivity.class).setup();
        return watch.get();
    }

    /** Runs the main looper until done, while the watch's sender works on its own thread. */
    static void idleUntil(BooleanSupplier done) {
        // A ten second wall-clock limit: a watch that never gets its data fails with "timed out"
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private static View page(WearActivity watch) {
        return ((android.view.ViewGroup) watch.findViewById(R.id.pager)).getChildAt(0);
    }

    private static Bitmap codeImg(View page) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) page.findViewById(R.id.codeImg)).getDrawable();
        // Null until the page has been given its barcode image.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static Bitmap awaitCodeImg(WearActivity watch) {
        idleUntil(() -> watch.findViewById(R.id.pager) != null && codeImg(page(watch)) != null);
        return codeImg(page(watch));
    }

    private static void swipe(View pager, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, toY, 0);
        pager.dispatchTouchEvent(down);
        pager.dispatchTouchEvent(up);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // W1
    @Test
    public void watchShowsOnePagePerPhoneCardInSavedOrder() {
        // Green is saved before White, but the sort order below puts White first.
        Card green = addCard("Green", "222", "CODE_128", GREEN);
        Card white = addCard("White", "111", "CODE_128", Color.WHITE);
        // The order is the card ids joined by "|"; the assertions show the watch follows it (White
        // is page 0, Green is cards index 1).
        prefs().edit().putString("pref_sort_order", white.getId() + "|" + green.getId()).commit();
        WearActivity watch = startWatch();
        idleUntil(() -> watch.findViewById(R.id.pager) != null);

        assertFalse(GlobalData.isRound);
        assertNotNull(watch.findViewById(R.id.rectView));
        assertEquals(View.GONE, watch.findViewById(R.id.emptyView).getVisibility());
        assertEquals(2, GlobalData.cards.size());
        assertEquals("Green", GlobalData.cards.get(1).getTitle());
        View page = page(watch);
        assertEquals("White", text(page, R.id.titleTxt));
        assertEquals("111", text(page, R.id.contentTxt));
        // The white card's page shows R.color.defaultColor rather than the card's own color.
        assertEquals(watch.getResources().getColor(R.color.defaultColor),
                ((ColorDrawable) page.findViewById(R.id.colorView).getBackground()).getColor());

        // the link drops and comes back: the list is asked for and answered again
        android.view.ViewGroup root = watch.findViewById(R.id.rootView);
        View first = watch.findViewById(R.id.pager);
        // Calling onConnected again makes the watch ask for the list again; it is done when a new
        // pager is the last child of the root.
        watch.onConnected(null);
        idleUntil(() -> root.getChildAt(root.getChildCount() - 1) != first);
        assertEquals(2, GlobalData.cards.size());
        // Two children mean the old pager was removed, not left under the new one.
        assertEquals(2, root.getChildCount()); // the empty view and one pager
    }

    // W1
    @Test
    public void watchWithoutPhoneCardsShowsEmptyViewWithLaunchButton() {
        WearActivity watch = startWatch();
        idleUntil(() -> watch.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);

        assertTrue(watch.findViewById(R.id.launchBtn).isShown());
        assertNull(watch.findViewById(R.id.pager));
    }

    // W2
    @Test
    public void launchButtonStartsPhoneAppAndClosesWatchScreen() {
        WearActivity watch = startWatch();
        idleUntil(() -> watch.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);

        watch.findViewById(R.id.launchBtn).performClick();
        idleUntil(watch::isFinishing);

        // The start is recorded on the phone's service, so the phone side opened MainActivity;
        // starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK.
        Intent started = shadowOf(phone.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // W3
    @Test
    public void selectedPageShowsBarcodeFromPhoneAndKeepsIt() {
        addCard("Green", "222", "CODE_128", GREEN);
        addCard("Second", "4006381333931", "EAN_13", GREEN);
        WearActivity watch = startWatch();

        Bitmap first = awaitCodeImg(watch);
        DisplayMetrics dm = watch.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, first.getWidth());
        // The rectangular screen gets a full-width code, height width / 5 * 2; with a width of 320
        // that is 64 * 2 = 128.
        assertEquals(dm.widthPixels / 5 * 2, first.getHeight());
        assertEquals(View.GONE, page(watch).findViewById(R.id.progressBar).getVisibility());

        View pager = watch.findViewById(R.id.pager);
        swipe(pager, 200, 50);
        assertEquals("Second", text(page(watch), R.id.titleTxt));
        assertNotNull(awaitCodeImg(watch));

        swipe(pager, 50, 200);
        // Swiping back shows the very same Bitmap object, and after another 500 ms of idling it is
        // still the same, so the first image is kept and not replaced.
        assertSame(first, codeImg(page(watch)));
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertSame(first, codeImg(page(watch)));

        // a card that joins the list after the pager was built gets its page and image too
        GlobalData.cards.add(GlobalData.cards.get(0));
        swipe(pager, 200, 50);
        swipe(pager, 200, 50);
        // The progress bar shows while the new page waits for its image.
        assertEquals(View.VISIBLE, page(watch).findViewById(R.id.progressBar).getVisibility());
        assertNotNull(awaitCodeImg(watch));
    }

    // W1, W3 on a round screen: the round layout and a narrower code
    @Test
    @Config(qualifiers = "round-watch")
    public void roundWatchUsesRoundLayoutAndCodeSize() {
        addCard("Green", "222", "CODE_128", GREEN);
        WearActivity watch = startWatch();

        Bitmap code = awaitCodeImg(watch);
        assertTrue(GlobalData.isRound);
        assertNull(watch.findViewById(R.id.rectView));
        // A round screen gets nine tenths of the width; with 320 that is 32 * 9 = 288 wide and 288
        // / 5 * 2 = 57 * 2 = 114 high.
        int width = watch.getResources().getDisplayMetrics().widthPixels / 10 * 9;
        assertEquals(width, code.getWidth());
        assertEquals(width / 5 * 2, code.getHeight());
    }
}
