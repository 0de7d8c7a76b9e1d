/*
 * Loads a single URL into a WebView with JavaScript and DOM storage enabled. While the page loads,
 * a chrome client drives a progress bar and copies the page title into the toolbar. The URL
 * reaches the screen only through the intent extra that startUsing fills in.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import io.quarafen.quarafen.R;

/**
 * In-app browser for one page, given as "extra_url". Links followed from the page stay in it, and
 * back walks the page history before closing.
 */
public class WebviewActivity extends BaseActivity {

    /**
     * Intent key for the page address; startUsing and onCreate must both use it.
     */
    public static final String EXTRA_URL = "extra_url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Same pattern as the other activities: the slide is set before the content view, and a
        // failure only costs the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.webview);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            actionBar.setTitle("");
        }

        // Pages that rely on scripts or on localStorage would not work without these two settings.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Without a client, a redirect or a tapped link would leave the app for the browser.
        webView.setWebViewClient(new WebViewClient());
        // The anonymous client captures progressBar and actionBar, which is why both locals are
        // final.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Any value below 100 keeps the bar visible; for example, 40 shows it at 40
                // percent, and 100 hides it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Repeats the null check because the toolbar may have no action bar to title.
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no extra, nothing is loaded and the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close icon leaves at once, whatever the page history.
        if (item.getItemId() == android.R.id.home) {
            quitActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            quitActivity();
        }
    }

    public static void startUsing(Activity activity, String url) {
        // The scene transition options let the bottom slide set in onCreate play.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
