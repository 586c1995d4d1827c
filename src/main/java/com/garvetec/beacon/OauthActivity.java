package com.garvetec.beacon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a provider's authorization page. Returns RESULT_OK once the page has reached the server's
 * callback address for that provider.
 */
public class OauthActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getIntExtra("titleRes", R.string.app_name));

        final String callbackUrl = DeviceHelper.getBaseUrl(this) + getIntent().getStringExtra("provider") + "/callback";
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            // Finished rather than started, so the server has handled the callback.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.startsWith(callbackUrl)) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
