package com.qualario.wear.membership.act;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.qualario.wear.membership.R;

/**
 * Shows the bundled license page in a WebView.
 */
public class AboutActivity extends Activity {
    // constants
    private static final String BASE_URL = "file:///android_asset/license.html";

    private WebView webView;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_about);
        getActionBar().setTitle(R.string.title_licence);
        // webView을 변수화하여 잡아놓는다.
        webView = (WebView) findViewById(R.id.webView);
        // 처음 생성되었을때만 실제로 링크를 불러서 뿌려주고, 그 이외의 상태에서는 restoreState
        if (icicle == null) {
            // 웹뷰에 코드에 의해서 특정 페이지를 호출할 수 있어요.
            webView.loadUrl(BASE_URL);
        } else {
            // On recreation the page state is taken from the saved bundle instead of loading the
            // asset again.
            webView.restoreState(icicle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so that restoreState in onCreate finds the page after a recreation.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's page history first, and closes the screen only when
        // there is none left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
