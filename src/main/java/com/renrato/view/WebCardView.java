package com.renrato.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A card of the ad (end card, clickable card or privacy card) shown in a WebView, with plain
 * drawn replay and close buttons. The card is loaded when its page finished without an error.
 */
public class WebCardView extends FrameLayout {

    public interface WebCardListener {
        void onReplay();

        void onCardClose();

        /**
         * The card's page finished loading (url), or the card was shown (null).
         */
        void onPageLoaded(String url);

        /**
         * The page failed; preventDefault is set when only a part of it (not the page itself)
         * failed.
         */
        void onPageError(String url, boolean preventDefault);
    }

    private AdConfig adConfig;
    private AdCardKinds.CardKind cardKind;
    private WebCardListener listener;
    private WebView webView;

    /**
     * show() loads only once, so a page that failed is not loaded again by show().
     */
    private boolean loadStarted = false;
    private boolean loaded = false;
    private boolean failed = false;

    public WebCardView(Context context, AdConfig adConfig, AdCardKinds.CardKind cardKind) {
        super(context);
        this.adConfig = adConfig;
        this.cardKind = cardKind;
        setBackgroundColor(Color.BLACK);
        // Sets FrameLayout params with the ad's pixel size at once, so getLayoutParams() is not
        // null afterwards.
        applyLayout();

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // With this client, links stay with this view; a WebView without a client hands them to
        // another app.
        webView.setWebViewClient(new CardClient());
        addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds a replay button at the top left and a close button at the top right.
     */
    public void configure(boolean hasReplayButton, boolean hasCloseButton) {
        Context context = getContext();
        if (hasReplayButton) {
            DrawnButton replay = new DrawnButton(context, "REPLAY", 0xFF00838F, false,
                    DrawnButton.dp(context, 64), DrawnButton.dp(context, 28), Gravity.TOP | Gravity.LEFT);
            replay.setOnClickListener(new ClickHandler() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onReplay();
                    }
                }
            });
            // Added after the WebView, so the buttons draw above the page.
            addView(replay);
        }
        if (hasCloseButton) {
            DrawnButton close = new DrawnButton(context, "CLOSE", 0xFF455A64, false,
                    DrawnButton.dp(context, 64), DrawnButton.dp(context, 28), Gravity.TOP | Gravity.RIGHT);
            close.setOnClickListener(new ClickHandler() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCardClose();
                    }
                }
            });
            addView(close);
        }
    }

    public void setListener(WebCardListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads the card's page, the first time only.
     */
    public void show() {
        String url = getUrl();
        // With a missing URL nothing loads, the listener hears no page event, and loaded stays
        // false.
        if (webView == null || loadStarted || url == null || url.length() == 0) {
            return;
        }
        loadStarted = true;
        webView.loadUrl(url);
    }

    public void hide() {
        if (webView != null) {
            // Only pauses the page; the view stays visible.
            webView.onPause();
        }
    }

    /**
     * The card is on screen: its page runs and the listener hears it was shown.
     */
    public void start() {
        if (webView != null) {
            webView.onResume();
        }
        if (listener != null) {
            // null marks "shown", apart from a finished load, and is sent even when the page has
            // not loaded yet.
            listener.onPageLoaded(null);
        }
    }

    /**
     * Takes the ad's size again, once laid out.
     */
    public void updateLayout() {
        if (getLayoutParams() != null) {
            applyLayout();
        }
    }

    public void applyLayout() {
        setLayoutParams(new FrameLayout.LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER));
    }

    public void release() {
        if (webView != null) {
            // Stops the load and takes the WebView out of the view tree before destroying it.
            webView.stopLoading();
            removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Also removes the replay and close buttons. A null listener silences client callbacks
        // that come late.
        removeAllViews();
        listener = null;
    }

    private String getUrl() {
        // cardKind must not be null: a switch on a null enum throws.
        switch (cardKind) {
            case END_CARD:
                return adConfig.getEndCardUrl();
            case CLICKABLE_CARD:
                return adConfig.getClickableCard() != null ? adConfig.getClickableCard().getUrl() : null;
            default:
                return adConfig.getPrivacyConfig() != null ? adConfig.getPrivacyConfig().getUrl() : null;
        }
    }

    private class CardClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared at each page start, so a reload or redirect can load after an earlier
            // failure.
            failed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished also comes after a main-frame error; this keeps that page from
            // counting as loaded.
            if (failed) {
                return;
            }
            loaded = true;
            if (listener != null) {
                listener.onPageLoaded(url);
            }
        }

        /**
         * This overload is called only from API 23 on.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a main-frame error fails the card; a failed image or script still lets it load.
            boolean mainFrame = request.isForMainFrame();
            if (mainFrame) {
                failed = true;
                loaded = false;
            }
            if (listener != null) {
                listener.onPageError(request.getUrl().toString(), !mainFrame);
            }
        }

        /**
         * Links of the page with other schemes than http(s) (a store, the custom schemes) are
         * opened by the app that handles them.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // false lets the WebView load http and https links inside the card.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            // When convertScheme gives null, the raw URL is opened.
            String converted = AdUtils.convertScheme(url, true);
            try {
                AdUtils.openViewIntent(getContext(), converted != null ? converted : url);
            } catch (Exception e) {
                // no app handles it: the card stays as it is
            }
            // true in every case, so the WebView never loads a non-web scheme itself, even when no
            // app opens it.
            return true;
        }
    }
}
