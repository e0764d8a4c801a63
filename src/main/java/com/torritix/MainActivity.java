/*
 * Opens a WebView on the intent's url extra or on the start page string. One button saves the page
 * on screen as a bookmark through DatabaseHandler, and the other opens FavouriteList. onStart and
 * onStop bracket the visible period with GarroRel calls, passing the API key from resources.
 */
package com.torritix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrorel.android.GarroRel;

/**
 * Shows the url passed under the extra "url" (else the start page) in a WebView; one button
 * bookmarks the page shown, the other opens the bookmark list.
 */
public class MainActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : getString(R.string.start_page));

        findViewById(R.id.btnBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is null before a page has a title, so the URL becomes the bookmark's
                // name instead.
                String title = webView.getTitle();
                // A new DatabaseHandler is made on every click.
                new DatabaseHandler(MainActivity.this).addUrl(
                        new UrlModel(webView.getUrl(), title != null ? title : webView.getUrl()));
            }
        });
        findViewById(R.id.btnBookmarks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FavouriteList.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        GarroRel.onStart(this, getString(R.string.garrorel_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        GarroRel.onStop(this);
    }
}
