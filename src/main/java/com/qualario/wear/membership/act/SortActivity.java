/*
 * Lets the user reorder all stored cards by dragging and saves the chosen order as a preference.
 * onCreate loads the cards through DBCardHelper and passes them, together with the "members"
 * preferences, to Utils.checkOrder. It then shows them in a DragSortListView whose controller
 * allows sorting only by the drag handle. Each drop moves the card within the adapter's list, and
 * the save action writes the resulting id sequence to "pref_sort_order" and finishes with
 * RESULT_OK.
 */
package com.qualario.wear.membership.act;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualario.wear.membership.R;
import com.qualario.wear.membership.data.Card;
import com.qualario.wear.membership.db.DBCardHelper;
import com.qualario.wear.membership.utils.Utils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class SortActivity extends Activity {
	private static final String TAG = SortActivity.class.getSimpleName();

	private DragSortListView mListView;
	private ArrayList<Card> mCards;
	private CardAdapter mAdapter;
	private SharedPreferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);

		DBCardHelper db = new DBCardHelper(this);
		mCards = db.getAllCards();

		mAdapter = new CardAdapter(this);
		mPref = getSharedPreferences("members",
				Activity.MODE_PRIVATE);
		// Runs before the list is shown, so the adapter, which works on mCards itself, displays
		// the list as checkOrder leaves it.
		Utils.checkOrder(mPref, mCards);

		mListView = (DragSortListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);

		// Drags start only from the view with id dragIcon, and removal is off, so a drop can only
		// reorder the list.
		DragSortController controller = new DragSortController(mListView);
		controller.setDragHandleId(R.id.dragIcon);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(0);
		controller.setBackgroundColor(getResources()
				.getColor(R.color.dim));

		mListView.setFloatViewManager(controller);
		mListView.setOnTouchListener(controller);
		mListView.setDragEnabled(true);
		mListView.setDropListener(mDropListener);
	}

	private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moves the card by removing it and reinserting it at the target position. For
			// example, dragging from 0 to 2 in A, B, C gives B, C, A. Dropping a card on its own
			// position does nothing.
			if (from != to) {
				Card card = mAdapter.getItem(from);
				mAdapter.remove(card);
				mAdapter.insert(card, to);
			}
		}
	};

	class CardAdapter extends ArrayAdapter<Card> {
		private LayoutInflater inflater;

		public CardAdapter(Context context) {
			// The adapter uses mCards as its backing list, so mCards must already be loaded when
			// this constructor runs, as it is in onCreate.
			super(context, R.layout.item_sort_list, mCards);
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only the icon and title are refreshed below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_sort_list, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.iconImg);
			TextView title = (TextView) convertView.findViewById(R.id.titleTxt);
			Card card = getItem(position);

			// A white card is shown as a white-framed icon on a transparent background.
			if (card.getColor() == Color.WHITE) {
				icon.setImageResource(R.drawable.icon_card_frame_white);
				icon.setBackgroundColor(Color.TRANSPARENT);
			} else {
				icon.setImageResource(R.drawable.icon_card_frame);
				icon.setBackgroundColor(card.getColor());
			}

			title.setText(card.getTitle());
			return convertView;
		}
	}

	/**
	 * Card Order 업데이트 (id|id|id|id|id...)
	 */
	private void updateCardOrder() {
		// Joins the ids in current adapter order with "|" and no trailing separator. For ids 7, 3
		// and 9 the result is "7|3|9", and an empty list stores "".
		String orderData = "";
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Card card = mAdapter.getItem(i);
			orderData += card.getId();

			if (i < (mAdapter.getCount() - 1)) {
				orderData += "|";
			}
		}

		// save data
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString("pref_sort_order", orderData);
		// commit writes to storage synchronously, so the order is stored before the activity
		// finishes.
		editor.commit();

		Log.d(TAG, "orderData : " + orderData);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mode_sort, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the save action stores the order; leaving the screen any other way discards the
		// reordering.
		if (item.getItemId() == R.id.action_save) {
			updateCardOrder();

			Toast.makeText(this, getString(R.string.msg_saved),
					Toast.LENGTH_LONG).show();

			setResult(RESULT_OK);
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
