/*
 * Holds one card's fields as a plain bean. DBCardHelper fills it from the cards table and writes
 * it back, and PhoneListenerService copies its fields into JSON.
 */
package com.qualario.wear.membership.data;

import java.io.Serializable;

/**
 * One membership card. Colors are ARGB ints, so -1 is white; the format is a ZXing BarcodeFormat
 * name.
 */
public class Card implements Serializable {
	/**
	 * A fixed value, so instances serialized before a compatible change to the class still read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set from the table's AUTOINCREMENT key. A new Card keeps 0 until it is saved and read back,
	 * because DBCardHelper never writes this column.
	 */
	private int id;
	private int type;
	private String title;
	private String content;
	private String format;
	private int color;
	private int bookmark;
	private String created;

	public Card() {
	}

	/**
	 * Copies all eight fields. The strings are shared, which is harmless because String is
	 * immutable, so setting a field on the copy never changes the original.
	 */
	public Card(Card card) {
		id = card.id;
		type = card.type;
		title = card.title;
		content = card.content;
		format = card.format;
		color = card.color;
		bookmark = card.bookmark;
		created = card.created;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getBookmark() {
		return bookmark;
	}

	public void setBookmark(int bookmark) {
		this.bookmark = bookmark;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	/**
	 * Two cards are equal when they show the same: id, type, title, content, format and color.
	 * Bookmark and created time are left out.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Card)) {
			return false;
		}
		Card c = (Card) o;
		// Ints compare directly; strings go through same, so two null titles count as equal.
		return id == c.id && type == c.type && color == c.color && same(title, c.title)
				&& same(content, c.content) && same(format, c.format);
	}

	private static boolean same(String a, String b) {
		// Null-tolerant: null equals only null, otherwise String.equals decides.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Uses only the id, which equal cards always share, so equal cards hash alike. Cards with
		// the same id but different content merely collide.
		return id;
	}

	@Override
	public String toString() {
		return "Card{id=" + id + ", type=" + type + ", title=" + title + ", content=" + content
				+ ", format=" + format + ", color=" + color + ", bookmark=" + bookmark
				+ ", created=" + created + "}";
	}
}
