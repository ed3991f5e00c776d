/*
 * Inflates the help layout, loads the link from AppUtility into its WebView with JavaScript and
 * zoom switched on, and shows a progress bar until a page finishes loading. Link clicks stay
 * inside the same WebView.
 */
package quatezo.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import quatezo.android.app.commmuni5.R;

/**
 * Shows the privacy policy web page
 */
public class PrivacyPolicy extends Fragment {
    private static final String LOG_TAG = "PrivacyPolicy";
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedState) {
        ClientLog.v(LOG_TAG, "onCreateView() ");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.help, container, false);
        mProgressBar = view.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);

        WebView myWebView = view.findViewById(R.id.webView);
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.loadUrl(AppUtility.getPrivacyPolicyLink());
        myWebView.getSettings().setJavaScriptEnabled(true);
        // enable zoom controls
        myWebView.getSettings().setBuiltInZoomControls(true);
        // enable zoom
        myWebView.getSettings().setSupportZoom(true);

        Bundle arguments = getArguments();
        // The title bar is shown only when arguments exist and "hasTitleBar" is true; otherwise it
        // keeps the visibility set in the layout.
        if (arguments != null) {
            if (arguments.getBoolean("hasTitleBar", false)) {
                View vTitleBar = view.findViewById(R.id.titleBar);
                vTitleBar.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL into the same view keeps navigation inside this
            // WebView instead of handing the link to another app.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the bar when any page finishes, including pages reached through links; nothing
            // shows it again for those later loads.
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
