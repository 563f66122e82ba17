/*
 * Static helpers: one reorders a card list by the saved sort order, the other renders card content
 * as a barcode bitmap with ZXing.
 */
package com.qualario.wear.membership.utils;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.qualario.wear.membership.data.Card;

import java.util.ArrayList;

public class Utils {

	/**
	 * Sorts the cards in place by the ids saved as "3|7|1" under "pref_sort_order". Ids the list
	 * doesn't hold are skipped, and cards the order doesn't name follow in their old order.
	 */
	public static void checkOrder(SharedPreferences pref, ArrayList<Card> cards) {
		// Example: the saved value "3|7|1" and cards with ids 1, 2, 3. Id 3 is taken, 7 matches
		// nothing, 1 is taken, and 2 is left over, giving 3, 1, 2. An empty value splits into one
		// empty string, which matches no id, so the list stays as it was.
		String orderData = pref.getString("pref_sort_order", "");
		ArrayList<Card> rest = new ArrayList<Card>(cards);
		ArrayList<Card> sorted = new ArrayList<Card>();
		for (String id : orderData.split("\\|")) {
			for (int i = 0; i < rest.size(); i++) {
				if (id.equals(String.valueOf(rest.get(i).getId()))) {
					// Removing the match means an id listed twice is placed only once.
					sorted.add(rest.remove(i));
					break;
				}
			}
		}
		sorted.addAll(rest);
		cards.clear();
		// The same list object is refilled, so callers see the new order without a return value.
		cards.addAll(sorted);
	}

	/**
	 * Draws the content as a black-on-white barcode of the named ZXing format. Returns null when
	 * the format can't hold the content, e.g. letters for EAN_13.
	 */
	public static Bitmap encodeAsBitmap(String content, String format, int width, int height)
			throws WriterException {
		BitMatrix matrix;
		try {
			// valueOf also throws IllegalArgumentException for a name that isn't a BarcodeFormat
			// constant, and that case gives the same null result.
			matrix = new MultiFormatWriter().encode(content, BarcodeFormat.valueOf(format),
					width, height);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// The matrix can differ from the requested size, so the bitmap takes the matrix's own
		// width and height.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Row-major order: pixel (x, y) sits at y * w + x, matching the stride w passed to
				// setPixels.
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
