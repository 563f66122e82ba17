/*
 * Runs the watch side of a card display: it connects to the Wearable API, asks every connected
 * node for the card list, and pages through the cards, fetching each card's code image when its
 * page is selected. Requests go out as JSON messages on the "/membership" path from a background
 * task. Replies come back either as messages (card list, base64 image, finish) or as data items
 * whose path starts with "/codepath" and carries an image asset. Listener callbacks pass results
 * to the UI thread, where a card list rebuilds the pager and each image is routed by row to the
 * adapter's live fragment. The connection is only started once the layout stub has inflated,
 * because the requested image size depends on the screen shape measured there.
 */
package com.qualario.wear.membership;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.membership.data.Card;
import com.qualario.wear.membership.data.GlobalData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearActivity extends Activity implements
        MessageApi.MessageListener,
        DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = WearActivity.class.getSimpleName();

    private GoogleApiClient mGoogleApiClient;

    private GridViewPager mPager;
    private CodePagerAdapter mAdapter;

    /**
     * Pixel size requested for code images; both stay 0 until the stub inflates.
     */
    private int mCodeWidth;
    private int mCodeHeight;

    /**
     * A page requests its image only when none is cached for its row, so returning to a page does
     * not fetch again.
     */
    private GridViewPager.OnPageChangeListener mOnPagerChangeListener=new GridViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrolled(int row, int col, float rowOffset, float colOffset, int rowPixel, int colPixel) {

        }

        @Override
        public void onPageSelected(int row, int col) {
            Log.d(TAG,"onPageSelected "+row);
            CodePagerAdapter.CodeFmt fmt=mAdapter.getCodeFmt(row);
            if(fmt.getCodeImg()==null) {
                requestCodeImg(fmt.getCard(),mCodeWidth,mCodeHeight,row);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Forces full screen brightness while this window is shown.
        params.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(params);

        setContentView(R.layout.activity_main);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {

                // The round layout has no rectView, so its absence marks a round screen; CodeFmt
                // reads GlobalData.isRound to choose its layout.
                View view=stub.findViewById(R.id.rectView);
                if(view==null) {
                    GlobalData.isRound=true;
                }else{
                    GlobalData.isRound=false;
                }

                stub.findViewById(R.id.emptyView).setVisibility(View.GONE);

                DisplayMetrics dm=new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                if(GlobalData.isRound){
                    // Integer division throughout: a 320 px round screen gives 320/10*9 = 288 wide
                    // and 288/5*2 = 57*2 = 114 high; a 280 px square screen gives 280 wide and 112
                    // high.
                    mCodeWidth=dm.widthPixels/10*9;
                    mCodeHeight=mCodeWidth/5*2;
                }else{
                    mCodeWidth=dm.widthPixels;
                    mCodeHeight=mCodeWidth/5*2;
                }

                Log.d(TAG,mCodeWidth+" "+mCodeHeight);

                // Connecting here rather than in onCreate means mCodeWidth and mCodeHeight are set
                // before any image request can be sent.
                connectHost();
            }
        });

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void addPagerView(){
        // A list received again (after a reconnect) replaces the pager instead of stacking another.
        if(mPager!=null){
            ((ViewGroup)findViewById(R.id.rootView)).removeView(mPager);
        }
        mPager = new GridViewPager(this);
        mPager.setId(R.id.pager);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mPager.setLayoutParams(lp);
        ViewGroup rootView=(ViewGroup)findViewById(R.id.rootView);
        rootView.addView(mPager);

        // A new adapter resets the static fragment and bitmap lists and makes one empty image slot
        // per current card.
        mAdapter = new CodePagerAdapter(this, getFragmentManager());
        mPager.setAdapter(mAdapter);
    }

    private void connectHost(){
        Log.d(TAG, "connectHost");

        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

        JSONObject object=new JSONObject();
        try {
            // The reply, header "stc_res_card_list", is handled in onMessageReceived.
            object.put("header","cts_req_card_list");

            SendMessageTask sendMessageTask=new SendMessageTask();
            // Sent from an AsyncTask because getNodes blocks on await.
            sendMessageTask.execute(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onReceiveCardListInfo(JSONArray cards){
        // Each answer holds the whole list, so it replaces the cards of an earlier one.
        GlobalData.cards.clear();
        // A JSONException ends the loop, keeping only the cards parsed before the faulty entry.
        try {
            for (int i = 0; i < cards.length(); i++) {
                Card card = new Card();

                JSONObject object = cards.getJSONObject(i);
                card.setId(object.getInt("id"));
                card.setType(object.getInt("type"));
                card.setTitle(object.getString("title"));
                card.setContent(object.getString("content"));
                card.setColor(object.getInt("color"));

                GlobalData.cards.add(card);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "card length "+GlobalData.cards.size());

        if(GlobalData.cards.size()>0){
            findViewById(R.id.emptyView).setVisibility(View.GONE);

            addPagerView();
            mPager.setOnPageChangeListener(mOnPagerChangeListener);
            // Posted so it runs after the pager's pending layout, when the row-0 fragment has its
            // view; this fetches the first card's image without a swipe.
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    mOnPagerChangeListener.onPageSelected(0,0);
                }
            });
        }else {
            // With no cards, the empty view offers a button that sends a launch request to the
            // connected nodes.
            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);

            Button btn = (Button) findViewById(R.id.launchBtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reqLaunchPhone();
                }
            });
        }
    }

    private void reqLaunchPhone(){
        JSONObject object=new JSONObject();
        try {
            object.put("header", "cts_req_launch");
            SendMessageTask sendMessageTask=new SendMessageTask();
            sendMessageTask.execute(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The row travels with the request so the reply, as a message or a data item, can be routed
     * back to that page.
     */
    private void requestCodeImg(Card card,int width,int height,int row){
        JSONObject object=new JSONObject();
        try {
            object.put("header", "cts_req_code_img");
            object.put("id",card.getId());
            object.put("code_width",width);
            object.put("code_height",height);
            object.put("row",row);

            SendMessageTask sendMessageTask=new SendMessageTask();
            sendMessageTask.execute(object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onReceiveCodeImg(int row,Bitmap imgBm){
        // setCodeImg both shows the image and caches it for the row.
        CodePagerAdapter.CodeFmt fmt=mAdapter.getCodeFmt(row);
        fmt.setCodeImg(imgBm);
    }

    private class SendMessageTask extends AsyncTask<String,Void,Void> {

        @Override
        protected Void doInBackground(String... strings) {
            // Only the first argument is sent; each connected node gets the same message, and with
            // no nodes nothing is sent.
            String msg=strings[0];
            Log.d(TAG, "SendMessageTask " + msg);
            Collection<String> nodes=getNodes();
            for(String node : nodes){
                sendMessage(node, msg);
            }
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (mGoogleApiClient != null) {
            // Listeners are removed before disconnecting so no callbacks reach this destroyed
            // activity.
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }

        // GlobalData.cards is static; clearing it stops a later instance from starting with this
        // list.
        GlobalData.cards.clear();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // Messages on any other path are ignored.
        if ("/membership".equals(path)) {
            byte[] bytes = messageEvent.getData();
            // Decoded with the platform default charset, matching the getBytes() used by
            // sendMessage.
            String revData = new String(bytes);
            try {
                JSONObject object=new JSONObject(revData);
                String header=object.getString("header");
                Log.d(TAG,"onMessageReceived header "+header);
                if("stc_res_card_list".equals(header)){
                    final JSONArray cards = object.getJSONArray("data");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onReceiveCardListInfo(cards);
                        }
                    });
                }else if("stc_res_code_img".equals(header)){
                    final int row=object.getInt("row");
                    String data=object.getString("data");
                    // The image arrives as base64 text in the "data" field and is decoded here on
                    // the listener's thread; only the view update runs on the UI thread.
                    byte[] code=Base64.decode(data, Base64.DEFAULT);
                    final Bitmap bm=BitmapFactory.decodeByteArray(code,0,code.length);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onReceiveCodeImg(row,bm);
                        }
                    });
                }else if("stc_req_finish".equals(header)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Frozen copies are taken because the buffer is closed on the next line and its items are
        // invalid after that.
        final List<DataEvent> events=FreezableUtils.freezeIterable(dataEvents);

        dataEvents.close();

        for(DataEvent event : events){
            if(DataEvent.TYPE_CHANGED==event.getType()){

                String data=event.getDataItem().getUri().getPath();
                // A path such as "/codepath-3" splits into "/codepath" and "3", which gives row 3.
                String[] datas=data.split("-");
                if("/codepath".equals(datas[0])) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                    final Asset codeImgAsset = dataMapItem.getDataMap()
                            .getAsset("code_img");
                    final int row = Integer.parseInt(datas[1]);
                    // This listener runs on the UI thread, where await may not block, so the
                    // asset is loaded on its own thread before the bitmap is handed back.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bm = loadBitmapFromAsset(mGoogleApiClient, codeImgAsset);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CodePagerAdapter.CodeFmt fmt=mAdapter.getCodeFmt(row);
                                    fmt.setCodeImg(bm);
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Blocks on await until the asset's file descriptor is ready, so it must not run on the UI
     * thread.
     */
    private Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                apiClient, asset).await().getInputStream();

        if (assetInputStream == null) {
            Log.w(TAG, "Requested an unknown Asset.");
            return null;
        }
        // decode the stream into a bitmap
        Bitmap bm = BitmapFactory.decodeStream(assetInputStream);
        try {
            assetInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
    }

    private void sendMessage(final String node, final String data) {
        // Sent on the same "/membership" path that onMessageReceived filters on.
        PendingResult<MessageApi.SendMessageResult> pendingResult = Wearable.MessageApi.sendMessage(mGoogleApiClient,
                node, "/membership", data.getBytes());

        // A failed send is only logged; nothing is retried.
        pendingResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                if (!sendMessageResult.getStatus().isSuccess()) {
                    Log.d(TAG, "Failed to send message with status code "
                            + sendMessageResult.getStatus().getStatus());
                }
            }
        });
    }

    private Collection<String> getNodes() {
        // A HashSet keeps each node id once, so a node is not messaged twice.
        HashSet<String> results = new HashSet<String>();
        // await blocks the calling thread; this is only reached from SendMessageTask's background
        // work.
        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
                .getConnectedNodes(mGoogleApiClient).await();
        for (Node node : nodes.getNodes()) {
            results.add(node.getId());
        }
        return results;
    }
}
