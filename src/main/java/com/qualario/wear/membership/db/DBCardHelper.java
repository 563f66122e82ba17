/*
 * Stores cards in one SQLite table of "membership.db" and converts rows to Card objects and back.
 * A read returns every card sorted by id. Add, update and delete each work on a single card, and
 * update and delete find the row by the card's id. values never writes the id column, so every
 * insert gets a new AUTOINCREMENT id.
 */
package com.qualario.wear.membership.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualario.wear.membership.data.Card;

import java.util.ArrayList;

/**
 * The cards table. Each call opens the database and closes it again.
 */
public class DBCardHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "membership.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "cards";

	public DBCardHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids from being reused after a delete. Ids therefore only grow, and
		// the last row by id is the last one added.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " type INTEGER, title TEXT, content TEXT, format TEXT, color INTEGER,"
				+ " bookmark INTEGER, created TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Oldest first, so the card added last is the last one.
	 */
	public ArrayList<Card> getAllCards() {
		ArrayList<Card> cards = new ArrayList<Card>();
		SQLiteDatabase db = getReadableDatabase();
		// No selection, so every row comes back, ordered by ascending id.
		Cursor c = db.query(TABLE, null, null, null, null, null, "id");
		while (c.moveToNext()) {
			Card card = new Card();
			card.setId(c.getInt(c.getColumnIndexOrThrow("id")));
			card.setType(c.getInt(c.getColumnIndexOrThrow("type")));
			card.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
			card.setContent(c.getString(c.getColumnIndexOrThrow("content")));
			card.setFormat(c.getString(c.getColumnIndexOrThrow("format")));
			card.setColor(c.getInt(c.getColumnIndexOrThrow("color")));
			card.setBookmark(c.getInt(c.getColumnIndexOrThrow("bookmark")));
			card.setCreated(c.getString(c.getColumnIndexOrThrow("created")));
			cards.add(card);
		}
		// Both the cursor and the database are closed before returning; the returned Cards hold
		// plain copied values.
		c.close();
		db.close();
		return cards;
	}

	public void addCard(Card card) {
		SQLiteDatabase db = getWritableDatabase();
		// The new row id is not returned. Callers learn it by reading the list back, as the tests'
		// addCard helper does.
		db.insert(TABLE, null, values(card));
		db.close();
	}

	/**
	 * Returns the number of rows changed.
	 */
	public int updateCard(Card card) {
		SQLiteDatabase db = getWritableDatabase();
		// Matches by id and rewrites every other column. A card whose id has no row changes
		// nothing, and the method returns 0.
		int rows = db.update(TABLE, values(card), "id = ?",
				new String[] { String.valueOf(card.getId()) });
		db.close();
		return rows;
	}

	public void deleteCard(Card card) {
		SQLiteDatabase db = getWritableDatabase();
		// An id with no row deletes nothing.
		db.delete(TABLE, "id = ?", new String[] { String.valueOf(card.getId()) });
		db.close();
	}

	private ContentValues values(Card card) {
		// Leaves out id, so inserts get a generated key and updates never move a row to another
		// id.
		ContentValues values = new ContentValues();
		values.put("type", card.getType());
		values.put("title", card.getTitle());
		values.put("content", card.getContent());
		values.put("format", card.getFormat());
		values.put("color", card.getColor());
		values.put("bookmark", card.getBookmark());
		values.put("created", card.getCreated());
		return values;
	}
}
