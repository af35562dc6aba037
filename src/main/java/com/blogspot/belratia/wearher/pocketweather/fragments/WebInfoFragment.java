/*
 * Shows an information page in a WebView, loaded from the address in a system property or a
 * built-in default. A client shows the progress bar while a page loads and hides it once the page
 * finishes. When the older error callback fires, it loads a bundled asset page and opens a
 * no-internet dialog.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.blogspot.belratia.wearher.pocketweather.R;

public class WebInfoFragment extends ViewControllerFragment {
    public static String TAG = "appCode"+WebInfoFragment.class.getSimpleName();

    /**
     * Set in onViewCreated and read by the client callbacks, which assume onViewCreated has
     * already run.
     */
    WebView webView = null;
    ProgressBar progressBar = null;
    WebSettings webSettings = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_info, container, false);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViewController().setTitle(getString(R.string.app_name));

        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        webView = view.findViewById(R.id.webview);
        InfoWebViewClient webClient = new InfoWebViewClient();
        // The client is set before loadUrl, so the first load's start, finish and error callbacks
        // reach it.
        webView.setWebViewClient(webClient);
        webView.loadUrl(System.getProperty("pocketweather.info_url", "https://weather-info.example/"));
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        progressBar = view.findViewById(R.id.progressBar1);
    }

    /**
     * Inner class, so its callbacks use the fragment's webView, progressBar and context directly.
     */
    private class InfoWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Loads the bundled asset page instead of the page that failed, then shows the view
            // and hides the progress bar.
            view.loadUrl("file:///android_asset/info.html");
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The OK handler does nothing beyond the dialog's own dismissal.
            builder.setMessage(R.string.nointernet).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create();
            builder.show();
        }

        /**
         * The request-based overload only forwards to the base class; the fallback page and dialog
         * come from the callback above.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

}
