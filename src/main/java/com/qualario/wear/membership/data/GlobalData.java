/*
 * Static fields the watch screen and its pages share; cards starts as an empty list.
 */
package com.qualario.wear.membership.data;

import java.util.ArrayList;

/**
 * State the watch screen shares with its pages: the screen shape and the cards from the phone.
 */
public class GlobalData {
	public static boolean isRound;
	public static ArrayList<Card> cards = new ArrayList<Card>();
}
