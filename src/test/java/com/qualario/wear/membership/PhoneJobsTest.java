/*
 * Drives the phone screens under Robolectric through the card jobs: listing, creating, viewing,
 * editing, deleting and sorting cards, plus the menu links. Each test seeds the database and the
 * "members" preferences directly, then starts MainActivity. Every screen MainActivity opens is
 * followed with next, which checks the target class and request code and then starts that screen
 * from the recorded intent. finish hands the screen's result back and drains the main looper, so
 * the list has refreshed before the assertions. Every started controller is kept so the After
 * method can tear it down.
 */
package com.qualario.wear.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualario.wear.membership.act.AboutActivity;
import com.qualario.wear.membership.act.DetailActivity;
import com.qualario.wear.membership.act.SortActivity;
import com.qualario.wear.membership.data.Card;
import com.qualario.wear.membership.db.DBCardHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    /**
     * The ARGB color the tests expect from position 1 of the color spinner; also used for seeded
     * cards.
     */
    private static final int GREEN = 0xFF16A085;

    /**
     * Every controller started through start, kept so destroyActivities can end each one after the
     * test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void destroyActivities() {
        // Pause, stop and destroy run in lifecycle order, so each activity ends the way Android
        // would end it.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Saves a card, then reads it back so the result carries the id the database assigned.
     */
    static Card addCard(String title, String content, String format, int color) {
        Card card = new Card();
        card.setTitle(title);
        card.setContent(content);
        card.setFormat(format);
        card.setColor(color);
        new DBCardHelper(context()).addCard(card);
        ArrayList<Card> cards = new DBCardHelper(context()).getAllCards();
        // getAllCards lists by ascending id, so the last entry is the card just inserted.
        return cards.get(cards.size() - 1);
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("members", Context.MODE_PRIVATE);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the whole launch lifecycle, so the returned activity is resumed with its
        // views in place.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private MainActivity main() {
        return start(MainActivity.class, null);
    }

    /** Opens the screen that the activity started for a result, as Android does. */
    private <T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
        // Takes the next start-for-result the activity recorded that has not been read yet, so
        // each call consumes one.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The screen starts from the same intent, extras included, that the calling activity
        // built.
        return start(type, started.intent);
    }

    /** Hands the finished screen's result back to the activity that started it. */
    private void finish(Activity from, Activity screen) {
        // The screen must already have called finish before its result is read.
        assertTrue(screen.isFinishing());
        // The intent only names the screen's class; the result code and data are whatever the
        // screen set.
        shadowOf(from).receiveResult(new Intent(from, screen.getClass()),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Drains the main looper, so anything posted while handling the result has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads Card items through the adapter, so the order is the adapter's and does not depend on
     * which rows are laid out.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Card) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.liveView);
        // Builds a fresh row view from the adapter, whatever the scroll position or layout.
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickPopup(MainActivity main, int position, int itemId) {
        // Opens the row's popup, then calls the listener the popup registered with the item of the
        // given id.
        row(main, position).findViewById(R.id.menuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static void answerDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the latest dialog's button and drains the looper, so the chosen action has
        // finished.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static int position(Spinner spinner, String value) {
        // Finds a spinner entry by its text; an absent value fails the test with that value as the
        // message.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(spinner.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        throw new AssertionError(value);
    }

    private static void fill(DetailActivity detail, String title, String content, String format) {
        ((EditText) detail.findViewById(R.id.titleTxt)).setText(title);
        ((EditText) detail.findViewById(R.id.contentTxt)).setText(content);
        // Selects the format by its name. The color spinner is left as it is.
        Spinner formats = detail.findViewById(R.id.formatSpinner);
        formats.setSelection(position(formats, format));
    }

    // P1
    @Test
    public void listShowsSavedCardsInSavedOrder() {
        // The ids the database assigns are needed to build the saved order string.
        Card white = addCard("White", "111", "CODE_128", Color.WHITE);
        Card green = addCard("Green", "222", "QR_CODE", GREEN);
        addCard("Third", "333", "CODE_39", GREEN);
        // 99 names no card; Third is not named, so it follows.
        prefs().edit().putString("pref_sort_order", green.getId() + "|99|" + white.getId()).commit();

        MainActivity main = main();
        ListView list = main.findViewById(R.id.liveView);
        assertEquals(Arrays.asList("Green", "White", "Third"), titles(list));
        assertEquals(View.GONE, main.findViewById(R.id.emptyView).getVisibility());

        View row = row(main, 0);
        // Row 0 is Green: its head takes the card color and its title is white on it. The White
        // card in row 1 gets a black title.
        assertEquals(GREEN, ((ColorDrawable) row.findViewById(R.id.headView).getBackground()).getColor());
        TextView title = row.findViewById(R.id.titleTxt);
        assertEquals("Green", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals("222", ((TextView) row.findViewById(R.id.contentTxt)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.barcodeImg)).getDrawable());
        assertEquals(Color.BLACK, ((TextView) row(main, 1).findViewById(R.id.titleTxt)).getCurrentTextColor());
    }

    // P1
    @Test
    public void listShowsEmptyViewWithoutCards() {
        MainActivity main = main();
        // With no cards the adapter is empty and the empty view is visible.
        assertEquals(0, ((ListView) main.findViewById(R.id.liveView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());
    }

    // P2
    @Test
    public void newCardIsGeneratedSavedAndAppended() {
        addCard("First", "111", "CODE_128", Color.WHITE);
        MainActivity main = main();
        // The new-card screen opens with request code 0.
        shadowOf(main).clickMenuItem(R.id.action_new);
        DetailActivity detail = next(main, DetailActivity.class, 0);
        assertEquals(main.getString(R.string.title_new), detail.getActionBar().getTitle());

        // Thirteen digits with a valid EAN-13 check digit, so the format can hold them.
        fill(detail, "Shop", "4006381333931", "EAN_13");
        ((Spinner) detail.findViewById(R.id.colorSpinner)).setSelection(1);
        // oneBtn draws the barcode preview as a bitmap before anything is saved.
        detail.findViewById(R.id.oneBtn).performClick();
        assertTrue(((ImageView) detail.findViewById(R.id.barcodeImage)).getDrawable() instanceof BitmapDrawable);

        // Saving sets RESULT_OK and finishes the screen; finish then delivers the result to main.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        finish(main, detail);

        ListView list = main.findViewById(R.id.liveView);
        assertEquals(Arrays.asList("First", "Shop"), titles(list));
        // Index 1, because the new card has the higher id.
        Card saved = new DBCardHelper(main).getAllCards().get(1);
        assertEquals("4006381333931", saved.getContent());
        assertEquals("EAN_13", saved.getFormat());
        assertEquals(GREEN, saved.getColor());
        assertEquals(main.getString(R.string.msg_saved), toast());
    }

    // P2: what is not saved
    @Test
    public void newCardNeedsTitleAndContentTheFormatHolds() {
        // Started directly as the new-card screen with reqCode 0, with no MainActivity behind it.
        DetailActivity detail = start(DetailActivity.class,
                new Intent(context(), DetailActivity.class).putExtra("reqCode", 0));

        fill(detail, "", "123", "CODE_128");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        // The empty title field is animated, and the title toast is shown.
        assertNotNull(detail.findViewById(R.id.titleTxt).getAnimation());
        assertEquals(detail.getString(R.string.msg_check_title), toast());

        fill(detail, "Shop", "", "CODE_128");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals(detail.getString(R.string.msg_check_content), toast());

        // The second and third saves show the same content message. Resetting the toast proves the
        // third save produced its own.
        ShadowToast.reset();
        // Letters can't be EAN_13 content, so the save is refused even though the field isn't
        // empty.
        fill(detail, "Shop", "ABCDEFGHIJKLM", "EAN_13");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertNotNull(detail.findViewById(R.id.contentTxt).getAnimation());
        assertEquals(detail.getString(R.string.msg_check_content), toast());

        // After three refused saves the screen is still open and nothing has been written.
        assertFalse(detail.isFinishing());
        assertTrue(new DBCardHelper(detail).getAllCards().isEmpty());
    }

    private DetailActivity view(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.liveView);
        // Tapping a row opens the card screen with request code 1.
        list.performItemClick(row(main, position), position, position);
        DetailActivity detail = next(main, DetailActivity.class, 1);
        // Runs main-looper work due within the next 100 ms, so delayed work posted by the card
        // screen has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return detail;
    }

    // P3
    @Test
    public void tappedRowOpensLockedCardWithBarcode() {
        addCard("Shop", "96385074", "EAN_8", GREEN);
        DetailActivity detail = view(main(), 0);

        assertEquals(detail.getString(R.string.title_view), detail.getActionBar().getTitle());
        assertEquals("Shop", text(detail, R.id.titleTxt));
        assertEquals("96385074", text(detail, R.id.contentTxt));
        assertEquals("EAN_8", ((Spinner) detail.findViewById(R.id.formatSpinner)).getSelectedItem());
        // Viewing locks every field and hides the generate button's layout.
        assertFalse(detail.findViewById(R.id.titleTxt).isEnabled());
        assertFalse(detail.findViewById(R.id.contentTxt).isEnabled());
        assertFalse(detail.findViewById(R.id.formatSpinner).isEnabled());
        assertFalse(detail.findViewById(R.id.colorSpinner).isEnabled());
        assertEquals(View.GONE, detail.findViewById(R.id.oneBtnLayout).getVisibility());
        assertNotNull(((ImageView) detail.findViewById(R.id.barcodeImage)).getDrawable());
    }

    // P4
    @Test
    public void editFromCardScreenUpdatesDbAndRow() {
        addCard("Shop", "111", "CODE_128", GREEN);
        MainActivity main = main();
        DetailActivity detail = view(main, 0);

        // Edit unlocks the fields in the same screen, without opening a new one.
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        assertTrue(detail.findViewById(R.id.titleTxt).isEnabled());
        fill(detail, "Market", "222", "CODE_128");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        finish(main, detail);

        assertEquals("Market", new DBCardHelper(main).getAllCards().get(0).getTitle());
        // The list row shows the new title and content once the result has come back.
        assertEquals("Market", ((TextView) row(main, 0).findViewById(R.id.titleTxt)).getText().toString());
        assertEquals("222", ((TextView) row(main, 0).findViewById(R.id.contentTxt)).getText().toString());
    }

    // P4: Back in edit mode
    @Test
    public void backInEditModeRevertsToCardAsItArrived() {
        addCard("Shop", "111", "CODE_128", GREEN);
        DetailActivity detail = view(main(), 0);

        shadowOf(detail).clickMenuItem(R.id.action_edit);
        fill(detail, "Changed", "999", "QR_CODE");
        // Back in edit mode returns the screen to view mode instead of closing it. The fields are
        // restored from the card as it was opened, and the database is untouched.
        detail.onBackPressed();

        assertFalse(detail.isFinishing());
        assertEquals(detail.getString(R.string.title_view), detail.getActionBar().getTitle());
        assertEquals("Shop", text(detail, R.id.titleTxt));
        assertEquals("111", text(detail, R.id.contentTxt));
        assertEquals("CODE_128", ((Spinner) detail.findViewById(R.id.formatSpinner)).getSelectedItem());
        assertFalse(detail.findViewById(R.id.titleTxt).isEnabled());
        assertEquals("Shop", new DBCardHelper(detail).getAllCards().get(0).getTitle());
    }

    // P5
    @Test
    public void editFromRowPopupUpdatesRow() {
        addCard("One", "111", "CODE_128", GREEN);
        addCard("Two", "222", "CODE_128", GREEN);
        MainActivity main = main();

        // The row popup's edit opens the card screen already in edit mode, with request code 2.
        clickPopup(main, 1, R.id.edit);
        DetailActivity detail = next(main, DetailActivity.class, 2);
        assertEquals(detail.getString(R.string.title_edit), detail.getActionBar().getTitle());
        assertTrue(detail.findViewById(R.id.contentTxt).isEnabled());
        fill(detail, "Two", "987654", "CODE_128");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        finish(main, detail);

        assertEquals("987654", ((TextView) row(main, 1).findViewById(R.id.contentTxt)).getText().toString());
        assertEquals("987654", new DBCardHelper(main).getAllCards().get(1).getContent());
    }

    // P6
    @Test
    public void deleteFromCardScreenRemovesCardAndItsId() {
        Card one = addCard("One", "111", "CODE_128", GREEN);
        Card two = addCard("Two", "222", "CODE_128", GREEN);
        // Deleting a card must also take its id out of the saved order.
        prefs().edit().putString("pref_sort_order", one.getId() + "|" + two.getId()).commit();
        MainActivity main = main();
        DetailActivity detail = view(main, 1);

        shadowOf(detail).clickMenuItem(R.id.action_delete);
        // Confirms the delete dialog.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        finish(main, detail);

        assertEquals(Arrays.asList("One"), titles(main.findViewById(R.id.liveView)));
        assertEquals(1, new DBCardHelper(main).getAllCards().size());
        // Only one's id is left, with no separator remaining.
        assertEquals(String.valueOf(one.getId()), prefs().getString("pref_sort_order", null));
    }

    // P7
    @Test
    public void deleteFromRowPopupAsksThenRemovesCardAndItsId() {
        Card one = addCard("One", "111", "CODE_128", GREEN);
        Card two = addCard("Two", "222", "CODE_128", GREEN);
        Card three = addCard("Three", "333", "CODE_128", GREEN);
        prefs().edit().putString("pref_sort_order",
                one.getId() + "|" + two.getId() + "|" + three.getId()).commit();
        MainActivity main = main();

        clickPopup(main, 1, R.id.delete);
        // Cancel first: nothing is removed.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, new DBCardHelper(main).getAllCards().size());

        clickPopup(main, 1, R.id.delete);
        // Then confirm: the middle card goes, and its id is cut from the middle of the saved
        // order.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("One", "Three"), titles(main.findViewById(R.id.liveView)));
        assertEquals(2, new DBCardHelper(main).getAllCards().size());
        assertEquals(one.getId() + "|" + three.getId(), prefs().getString("pref_sort_order", null));
        assertEquals(main.getString(R.string.msg_deleted), toast());
    }

    // P8
    @Test
    public void sortWithoutCardsOnlyToasts() {
        MainActivity main = main();
        // Sorting with no cards shows a message and starts no screen.
        shadowOf(main).clickMenuItem(R.id.action_sort);
        assertEquals(main.getString(R.string.msg_no_item), toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // P8
    @Test
    public void draggedOrderIsSavedAndListed() {
        Card one = addCard("One", "111", "CODE_128", GREEN);
        Card two = addCard("Two", "222", "CODE_128", Color.WHITE);
        Card three = addCard("Three", "333", "CODE_128", GREEN);
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_sort);
        // The sort screen opens with request code 4.
        SortActivity sort = next(main, SortActivity.class, 4);

        ListView list = sort.findViewById(R.id.listView);
        // Drains the looper so the list has laid out its rows before their positions are measured.
        shadowOf(Looper.getMainLooper()).idle();
        // The drag starts on the first row's handle. Its bounds are turned into list coordinates
        // so the touch lands on it.
        View handle = list.getChildAt(0).findViewById(R.id.dragIcon);
        Rect from = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, from);
        View target = list.getChildAt(2);
        touch(list, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        // Dropping on the middle of the third row moves One from first to last, so One, Two, Three
        // becomes Two, Three, One.
        touch(list, MotionEvent.ACTION_UP, from.centerX(), target.getTop() + target.getHeight() / 2);

        // Saving writes the new order as ids joined by "|".
        shadowOf(sort).clickMenuItem(R.id.action_save);
        assertEquals(two.getId() + "|" + three.getId() + "|" + one.getId(),
                prefs().getString("pref_sort_order", null));
        finish(main, sort);
        assertEquals(Arrays.asList("Two", "Three", "One"), titles(main.findViewById(R.id.liveView)));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down and up events carry the same timestamps, and no move events are sent between
        // them.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    // P9
    @Test
    public void licenceMenuLoadsBundledPage() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_licence);
        // The licence screen is started without asking for a result, which is recorded with
        // request code -1.
        AboutActivity about = next(main, AboutActivity.class, -1);

        assertEquals(about.getString(R.string.title_licence), about.getActionBar().getTitle());
        android.webkit.WebView webView = about.findViewById(R.id.webView);
        // The page is loaded from the bundled assets.
        assertEquals("file:///android_asset/license.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset proves the file is packaged with the app.
        about.getAssets().open("license.html").close();

        // turned: the loaded page, in the history as a WebView keeps it, comes back from the state
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
        // recreate takes the activity through save and restore, as a configuration change does,
        // and returns the new instance.
        about = (AboutActivity) controllers.get(controllers.size() - 1).recreate().get();
        assertEquals("file:///android_asset/license.html",
                ((android.webkit.WebView) about.findViewById(R.id.webView)).getUrl());
    }

    // P10
    @Test
    public void recommendOpensMarketSearch() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_recommend);
        // Recommend starts a plain VIEW intent to a market search URI.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://search?q=pub:Sample Studio"), intent.getData());
    }
}
