package io.quarafen.quarafen.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;

/**
 * The event page as guests see it: the event's web page, opened with the user's token as a
 * cookie so that the page knows who is looking. The host, EventDetailsActivity, destroys the web
 * view itself when it closes.
 */
public class WebViewFragment extends BaseFragment {

    public static final String TAG = "WebViewFragment";

    public WebView detailWV;

    private View loadingView;

    public static WebViewFragment newInstance(String eventId) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("extra_event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        detailWV = rootView.findViewById(R.id.detail_webview);
        loadingView = rootView.findViewById(R.id.loading_view);

        detailWV.getSettings().setJavaScriptEnabled(true);
        detailWV.getSettings().setDomStorageEnabled(true);
        // Links on the page open in this view rather than in the browser.
        detailWV.setWebViewClient(new WebViewClient());
        detailWV.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadingView.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host knows the event's page and calls syncCookie with it, which loads the page.
        ((EventDetailsActivity) activity).syncCookies();
    }

    /**
     * Puts the user's token, or the app's own one for a signed-out user, in a cookie for the page
     * and loads the page.
     */
    public void syncCookie(String url) {
        // The call is posted by the host, so the fragment may be gone by the time it runs.
        if (activity == null || detailWV == null || !TextUtils.safeNullCheck(url)) {
            return;
        }
        String token = AuthUtils.get(activity).isAuthenticated() ? AuthUtils.get(activity).getAccessToken()
                : AuthUtils.get(activity).getClientToken();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (token != null) {
            cookieManager.setCookie(url, "access_token=" + token);
        }
        cookieManager.flush();

        detailWV.loadUrl(url);
    }
}
