/*
 * Shows a web page whose address comes from the "banner_url" intent extra, with JavaScript
 * enabled. Links opened inside the page load in the same WebView. The hardware back key steps back
 * through the WebView's history before it leaves, while the back layout closes the activity
 * directly.
 */
package com.talverix.b7shop.view;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;

public class MineMessageActivity extends BaseActivity {

    private RelativeLayout backLayout;
    private WebView webView;
    /**
     * Replaced in onCreate by the intent extra, which is null when the extra is absent.
     */
    private String bannerUrl = "";


    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private WebViewClient webClient = new WebViewClient() {

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {

            // Loads the requested address in this WebView and returns true, so the link stays
            // inside this page and does not go to a browser app.
            view.loadUrl(request.getUrl().toString());
            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Reacting only to ACTION_DOWN steps back once per key press. Returning false when
            // there is no history lets the normal back handling close the activity.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_message);
        readBannerUrl();
        initViews();
    }

    // ------------------------------------------------------------------------- <private>

    private void readBannerUrl() {
        // Must run before initViews, which loads bannerUrl.
        if (getIntent() != null) {
            bannerUrl = getIntent().getStringExtra("banner_url");
        }
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);

        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        webView = (WebView) findViewById(R.id.wv_link);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(bannerUrl);
        // 设置不用系统浏览器打开,直接显示在当前Webview
        webView.setWebViewClient(webClient);  //不调用第三方浏览器
        webView.setOnKeyListener(keyListener);
        backLayout.setOnClickListener(backClickListener);
    }
}
