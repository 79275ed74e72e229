/*
 * Shows a fixed privacy policy page in a WebView, with a "Loading..." dialog kept up from each
 * page start to its finish.
 */
package com.quavevel.enlight;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyPage extends AppCompatActivity {
    WebView webView;
    ProgressDialog progressDialog;
    String pageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_page);
        webView = findViewById(R.id.web);
        // Created once and reused, so every page load shows and dismisses the same dialog.
        progressDialog = new ProgressDialog(this);
        getSupportActionBar().hide();
        progressDialog.setMessage("Loading...");
        // Fires for each navigation, including links followed inside the page, so the dialog
        // returns for each one.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                super.onPageFinished(view, url);
            }
        });
        // The only load this activity starts; any later page comes from a link in it.
        webView.loadUrl("https://privacy.example/document/privacy-policy/edit");
    }

    @Override
    public void onDestroy() {
        // A page still loading leaves its dialog shown.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
