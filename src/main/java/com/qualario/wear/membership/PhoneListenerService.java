/*
 * Serves the watch's requests on the phone. Each message on the "/membership" path carries a JSON
 * object whose "header" picks the job, and the reply goes back on the same path to the node that
 * sent it. A card-list request reads every card through DBCardHelper, puts them in the order saved
 * in the "members" preferences and returns their fields as a JSON array. A code-image request
 * draws one card's barcode through Utils and returns it as a Base64 PNG, and a launch request
 * opens MainActivity. The GoogleApiClient is connected in onCreate and disconnected in onDestroy,
 * and every reply goes through it.
 */
package com.qualario.wear.membership;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.zxing.WriterException;
import com.qualario.wear.membership.data.Card;
import com.qualario.wear.membership.db.DBCardHelper;
import com.qualario.wear.membership.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The phone's side of the watch link: answers the watch's requests on "/membership" to the node
 * that asked.
 */
public class PhoneListenerService extends WearableListenerService {
    private static final String TAG = PhoneListenerService.class.getSimpleName();

    /**
     * Null until onCreate builds it; onMessageReceived sends every reply through this client.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored without a reply.
        if (!"/membership".equals(messageEvent.getPath())) {
            return;
        }
        try {
            // The payload bytes are decoded with the platform's default charset. A body that isn't
            // JSON, or that lacks "header" or a field read below, lands in the JSONException
            // handler, and no reply is sent.
            JSONObject request = new JSONObject(new String(messageEvent.getData()));
            String header = request.getString("header");
            Log.d(TAG, "onMessageReceived header " + header);
            JSONObject answer = new JSONObject();
            if ("cts_req_card_list".equals(header)) {
                answer.put("header", "stc_res_card_list");
                JSONArray data = new JSONArray();
                // getCards has already applied the saved sort order, so the array follows it.
                // Format, bookmark and created are not sent.
                for (Card card : getCards()) {
                    JSONObject object = new JSONObject();
                    object.put("id", card.getId());
                    object.put("type", card.getType());
                    object.put("title", card.getTitle());
                    object.put("content", card.getContent());
                    object.put("color", card.getColor());
                    data.put(object);
                }
                answer.put("data", data);
            } else if ("cts_req_code_img".equals(header)) {
                answer.put("header", "stc_res_code_img");
                // The row value is echoed unchanged, so the reply carries the same value as the
                // request it answers.
                answer.put("row", request.getInt("row"));
                // An unknown id, or content the format can't hold, yields "" rather than an error.
                answer.put("data", encodeCodeImg(request.getInt("id"),
                        request.getInt("code_width"), request.getInt("code_height")));
            } else if ("cts_req_launch".equals(header)) {
                Intent intent = new Intent(this, MainActivity.class);
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                answer.put("header", "stc_req_finish");
            } else {
                // Unknown headers get no reply at all.
                return;
            }
            // Replies only to the node the request came from, on the same path it arrived on.
            Wearable.MessageApi.sendMessage(mGoogleApiClient, messageEvent.getSourceNodeId(),
                    "/membership", answer.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cards fresh on every request, then sorts them in place by the ids saved under
     * "pref_sort_order". Cards not named there follow in id order.
     */
    private ArrayList<Card> getCards() {
        ArrayList<Card> cards = new DBCardHelper(this).getAllCards();
        Utils.checkOrder(getSharedPreferences("members", MODE_PRIVATE), cards);
        return cards;
    }

    /**
     * The card's content in its format at the given size, as Base64 of a PNG; "" when the card is
     * gone or its content can't be encoded.
     */
    private String encodeCodeImg(int id, int width, int height) {
        // Scans every card for a matching id; the sort order plays no part in finding one card.
        for (Card card : new DBCardHelper(this).getAllCards()) {
            if (card.getId() == id) {
                try {
                    Bitmap bm = Utils.encodeAsBitmap(card.getContent(), card.getFormat(), width, height);
                    if (bm != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        // NO_WRAP keeps the Base64 text on one line, without the line breaks the
                        // default flag inserts.
                        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                    }
                } catch (WriterException e) {
                    // A WriterException falls through to the "" result.
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
