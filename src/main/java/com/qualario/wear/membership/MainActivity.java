/*
 * Shows the stored membership cards as a scrolling list of colored headers with barcodes, and
 * routes create, view, edit, delete, sort and bookmark actions. Cards are loaded from DBCardHelper
 * into mCards and put in the saved sort order. The same list backs CardAdapter, so each add,
 * remove or update changes mCards first, then the adapter's parallel barcode list, then calls
 * notifyDataSetChanged. Child screens are started with request codes 0 (create), 1 (detail), 2
 * (edit) and 4 (sort). onActivityResult applies their outcome to the in-memory list instead of
 * reloading it.
 */
package com.qualario.wear.membership;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.WriterException;
import com.qualario.wear.membership.act.AboutActivity;
import com.qualario.wear.membership.act.DetailActivity;
import com.qualario.wear.membership.act.SortActivity;
import com.qualario.wear.membership.data.Card;
import com.qualario.wear.membership.db.DBCardHelper;
import com.qualario.wear.membership.utils.Utils;

import java.util.ArrayList;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	private ListView mListView;
	/**
	 * Shared with CardAdapter, which was built on this same list, so changes made here appear
	 * after notifyDataSetChanged. Its indexes are the row positions used by every method below.
	 */
	private ArrayList<Card> mCards;
	private int mSelectedPosition;
	private CardAdapter mAdapter;
	/**
	 * Barcode bitmap size in pixels is the full screen width and a third of it in height, so a
	 * 1080-pixel-wide screen gives 1080x360.
	 */
	private int mBarcodeW, mBarcodeH;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mBarcodeW = metrics.widthPixels;
		mBarcodeH = mBarcodeW/3;
		
		setContentView(R.layout.activity_main);

		mListView = (ListView) findViewById(R.id.liveView);
		mListView.setDivider(null);
		mListView.setEmptyView(findViewById(R.id.emptyView));
		DBCardHelper db = new DBCardHelper(this);
		mCards = db.getAllCards();
		// Applies the saved sort order to mCards before the adapter first renders it.
		checkOrder(mCards);
		mAdapter = new CardAdapter(MainActivity.this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        int position, long id) {
		    	gotoDetailView(position);
		    }
		});

	    // AdMob banner
	    AdView adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}

	/**
	 * Hands Utils the private "members" preferences, the same store that submitDeleteCard edits
	 * under pref_sort_order.
	 */
	private void checkOrder(ArrayList<Card> rawList) {
		SharedPreferences pref = getSharedPreferences("members", MODE_PRIVATE);
		Utils.checkOrder(pref, rawList);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These request codes match the ones passed to startActivityForResult below. Results other
		// than RESULT_OK are ignored.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				onNewCard();
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				Card card;
				// The detail screen reports what it did through reqCode: 3 means the card was
				// deleted and 2 means it was edited. With the default of 1, nothing changes here.
				int reqCode  = data.getIntExtra("reqCode", 1);
				if(reqCode == 3) {
					int cardId = data.getIntExtra("key_card_id", -1);
					// Yields -1 when the card is no longer in mCards, and submitDeleteCard then
					// does nothing.
					int position = getPositionByCardId(cardId);
					// The detail screen has already removed the card from the DB
					submitDeleteCard(position, false);
				} else if(reqCode == 2) {
					card = (Card) data.getSerializableExtra("key_card_data");
					onUpdateCard(card);
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				Card card = (Card) data.getSerializableExtra("key_card_data");
				onUpdateCard(card);
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) {
				// The sort screen saved a new order, so the order is applied again to the existing
				// list and the rows are redrawn.
				checkOrder(mCards);
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scans the list in order and returns the first position whose card id matches, or -1.
	 */
	private int getPositionByCardId(int cardId) {
		for(int i=0; i<mCards.size(); i++) {
			if(mCards.get(i).getId() == cardId){
				return i;
			}
		}
		return -1;
	}
	
	private void createCard() {
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("reqCode", 0);
		startActivityForResult(intent, 0);
	}

	/**
	 * Adds only the newest DB row instead of swapping in the full reload. This grows mCards and
	 * the adapter's barcode list by one each, so they stay index-aligned, and the list then
	 * scrolls to the new last row.
	 */
	private void onNewCard() {
		// Sorting를 고려하여 DB에 Create 된 값을 Reaload.
		DBCardHelper db = new DBCardHelper(this);
		ArrayList<Card> cards = db.getAllCards();
		mCards.add(cards.get(cards.size()-1)); //마지막 추가된 값 ( 최신 정렬 이므로 )
		mAdapter.addCard();
		mAdapter.notifyDataSetChanged();
		// Always-scroll transcript mode keeps the view at the bottom while the new row appears.
		// onUpdateCard turns it off so that an edit does not move the list.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setSelection(mCards.size() - 1);
		Toast.makeText(this, R.string.msg_saved, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies the edited fields onto the Card object already in mCards instead of replacing it,
	 * which leaves its id and bookmark as they were. An id that isn't found is only logged.
	 */
	private void onUpdateCard(Card card) {
		int position = -1;
		Card t = null;
		for(int i=0; i<mCards.size(); i++) {
			if(card.getId() == mCards.get(i).getId()){
				position = i;
				t = mCards.get(i);
				break;
			}
		}
		Log.d(TAG, "position : " + position +"  " + card.toString());
		if(position != -1 && t != null) {
			t.setTitle(card.getTitle());
			t.setType(card.getType());
			t.setFormat(card.getFormat());
			t.setContent(card.getContent());
			t.setColor(card.getColor());
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			// Clears that row's cached barcode slot so the barcode is encoded again from the new
			// content and format.
			mAdapter.updateCard(position);
			mAdapter.notifyDataSetChanged();
			Toast.makeText(this, R.string.msg_saved, Toast.LENGTH_LONG).show();
		}
	}

	private void gotoDetailView(int position) {
		mSelectedPosition = position;
		Intent intent = new Intent(MainActivity.this, DetailActivity.class);
		intent.putExtra("key_card_data", mCards.get(position));
		intent.putExtra("reqCode", 1);
		startActivityForResult(intent, 1);
	}

	/**
	 * Asks before deleting. Only the Yes button deletes, and setCancelable(false) stops Back or an
	 * outside tap from closing the dialog.
	 */
	private void deleteCard(final int position) {
		Card card = mCards.get(position);
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		alert_confirm
				.setTitle(card.getTitle())
				.setIcon(R.drawable.alerts_and_states_warning)
				.setMessage(R.string.msg_confrim_delete)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity.this.submitDeleteCard(position, true);
								}
							}).setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		AlertDialog alert = alert_confirm.create();
		alert.show();
	}

	/**
	 * withDB is false when the detail screen has already deleted the row. The id is read before
	 * the card is removed because it is needed afterwards to clean the saved order.
	 */
	private void submitDeleteCard(final int position, boolean withDB) {
		if (position >= 0) {
			int cardId = mCards.get(position).getId();
			if(withDB) {
				DBCardHelper db = new DBCardHelper(this);
				db.deleteCard(mCards.get(position));
			}
			mCards.remove(position);
			mAdapter.removeCard(position);
			mAdapter.notifyDataSetChanged();

			SharedPreferences pref = getSharedPreferences("members", MODE_PRIVATE);
			String orderData = pref.getString("pref_sort_order", "");
			if (!orderData.equals("")) {

				// The saved order holds card ids joined by '|'. The deleted id's slot is blanked
				// and the rest are joined again, so removing id 9 from "5|9|12" gives
				// ["5","","12"], then "5|12|", then "5|12".
				String[] list = orderData.split("\\|");
				for (int i = 0; i < list.length; i++) {
					if (cardId == Integer.parseInt(list[i])) {
						list[i] = "";
						break;
					}
				}

				orderData = "";
				for (int i = 0; i < list.length; i++) {
					if (!list[i].equals("")) {
						orderData += list[i] + "|";
					}
				}
				// Drop the trailing separator, if any entries remain
				if (orderData.length() > 0) {
					orderData = orderData.substring(0, orderData.length() - 1);
				}
				Log.d(TAG, "orderData " + orderData);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("pref_sort_order", orderData);
				// commit writes synchronously, so the new order is stored before the toast
				// appears.
				editor.commit();
			}
			Toast.makeText(this, R.string.msg_deleted,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the detail screen in edit mode. Its result comes back under request code 2 and goes to
	 * onUpdateCard.
	 */
	private void editCard(int position) {
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("key_card_data", mCards.get(position));
		intent.putExtra("reqCode", 2);
		startActivityForResult(intent, 2);		
	}

	/**
	 * Returns early when the toggle already matches the stored value. This happens when getView
	 * sets the checked state while binding a row: the tag is set first, so the listener sees that
	 * row's own card.
	 */
	private void updateBookmark(int position, boolean isChecked) {
		Card card = mCards.get(position);
		if(card.getBookmark() == 0 && isChecked == false) return;
		if(card.getBookmark() == 1 && isChecked == true) return;
		if (isChecked == true) {
			card.setBookmark(1);
			Toast.makeText(this, R.string.msg_saved_to_bookmarks, Toast.LENGTH_LONG).show();
		} else {
			card.setBookmark(0);
		}
		DBCardHelper db = new DBCardHelper(this);
		db.updateCard(card);
	}
	
	private void gotoSortActivity() {
		// Sorting needs at least one card. With an empty list, only a message is shown.
		if (mCards.size() < 1) {
			Toast.makeText(this, getString(R.string.msg_no_item),
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SortActivity.class);
			startActivityForResult(intent, 4);
		}
	}

	private void gotoAboutActivity() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	private void gotoMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=pub:Sample Studio"));
		startActivity(intent);
	}
	
	/**
	 * position comes from the tag on the tapped row's menu button. Returning false leaves the
	 * click unconsumed.
	 */
	public void onClickListItemMenu(View v, final int position) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.list_item, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.edit:
					editCard(position);
					break;
				case R.id.delete:
					deleteCard(position);
					break;
				}
				return false;
			}
		});
		popup.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_recommend:
			gotoMarket();
			break;
		case R.id.action_new:
			createCard();
			break;
		case R.id.action_sort:
			gotoSortActivity();
			break;
		case R.id.action_licence:
			gotoAboutActivity();
			break;
		}
		// Passes the item to the superclass every time, even after handling it here.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//  CardAdapter
	/////////////////////////////////////////////////////////////////////////////
	class CardAdapter extends ArrayAdapter<Card> {
		private LayoutInflater inflater;
		/**
		 * Holds one cached bitmap slot per card, index-aligned with mCards, where null means the
		 * row's barcode is encoded when the row is drawn. addCard, removeCard and updateCard
		 * mirror each change to mCards.
		 */
		private ArrayList<Bitmap> barcodes;

		public CardAdapter(Context context) {
			// Backed directly by mCards, so the adapter's count and items follow that list.
			super(context, R.layout.item_main_list, mCards);
			barcodes = new ArrayList<Bitmap>();
			for(int i=0; i<mCards.size(); i++) {
				barcodes.add(null);
			}
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addCard(){
			barcodes.add(null);
		}

		public void removeCard(int position) {
			barcodes.remove(position);
		}

		public void updateCard(int position) {
			barcodes.set(position, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;
            if(convertView == null){
            	view = inflater.inflate(R.layout.item_main_list, null);                  
            	holder = new ViewHolder();  
            	holder.icon = (ImageView) view.findViewById(R.id.iconImg);          
            	holder.title = (TextView) view.findViewById(R.id.titleTxt);      
            	holder.menu = (ImageView) view.findViewById(R.id.menuBtn);      
            	holder.headView = view.findViewById(R.id.headView);
            	holder.barCode = (ImageView) view.findViewById(R.id.barcodeImg);
            	holder.contentTxt = (TextView) view.findViewById(R.id.contentTxt);
            	holder.bookmarkBtn = (ToggleButton) view.findViewById(R.id.bookmarkBtn);
            	// The bookmark toggle is hidden, but its listener and checked state are still set
            	// below.
            	holder.bookmarkBtn.setVisibility(View.GONE);
            	view.setTag(holder);             
            	holder.menu.setOnClickListener(new View.OnClickListener() {                                
            		@Override                         
            		public void onClick(View v) {
            			Log.d(TAG, "v.getTag() " + v.getTag());
            			// getView rebinds the tag to the current position each time, so a recycled
            			// row reports the card it now shows.
            			onClickListItemMenu(v, (Integer) v.getTag());
            		}             
            	}); 
            	holder.bookmarkBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            		@Override
            		public void onCheckedChanged(CompoundButton compoundButton,
            				boolean isChecked) {
            			updateBookmark((Integer) compoundButton.getTag(), isChecked);
            		}
            	});

            } else {
            	view = convertView;           
            	holder = (ViewHolder) view.getTag();    
            }
            holder.view = view; 
            holder.position = position; 
            holder.menu.setTag(position);
            holder.bookmarkBtn.setTag(position);
            Card card = mCards.get(position);
			holder.title.setText(card.getTitle());
			int color = card.getColor();
			// Only a white header gets a black title and every other color gets white.
			if(color != Color.WHITE) {
				holder.title.setTextColor(Color.WHITE);
			} else {
				holder.title.setTextColor(Color.BLACK);
			}
			holder.headView.setBackgroundColor(color);
			
			// A null slot is encoded at screen width and a third of that height. If encoding
			// throws, bm stays null and the row shows no barcode image.
			Bitmap bm = barcodes.get(position);
			if(bm == null) {
				try {
					bm = Utils.encodeAsBitmap(card.getContent(),
							card.getFormat(), mBarcodeW, mBarcodeH);
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
			holder.barCode.setImageBitmap(bm);
			holder.contentTxt.setText(card.getContent());
			
            if (card.getBookmark() == 1) {
				holder.bookmarkBtn.setChecked(true);
			} else {
				holder.bookmarkBtn.setChecked(false);
			}

			return view;   
		}
		
		/**
		 * Holds the row's child views and is stored as the row's tag, so a recycled row skips the
		 * findViewById lookups.
		 */
		class ViewHolder {
			 public View view;  
			 public int position;
			 public ImageView icon;                
			 public TextView title;
			 public View headView;
			 public TextView contentTxt;
			 public ImageView menu;
			 public ImageView barCode;
			 public ToggleButton bookmarkBtn;
		}
	}
}
