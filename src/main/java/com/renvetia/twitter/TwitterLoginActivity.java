package com.renvetia.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorization page of the request token (extra "url"). When the page sends the
 * browser to TwitterManager.CALLBACK, the activity finishes with the "oauth_verifier" it carries;
 * the starting activity hands the result to TwitterManager.onActivityResult.
 */
public class TwitterLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(TwitterManager.CALLBACK)) {
                    return false;
                }
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                setResult(verifier != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("oauth_verifier", verifier));
                finish();
                return true;
            }
        });
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
