/*
 * Shows either a remote page or an inline HTML string in a WebView built in code, and reports the
 * load outcome to the hosting activity. The two factory methods each store one argument in the
 * fragment's Bundle, and onCreateView reads it back to decide how to load. Listener calls go
 * through getActivity() at the moment a callback fires, so a host that does not implement
 * CommonWebFragmentListener, or a fragment no longer attached, gets no notification.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page (a bank's card page) or a piece of HTML (the agreement) and tells a
 * CommonWebFragmentListener host when the page has loaded or failed.
 */
public class CommonWebFragment extends Fragment {
    private static final String URL_ARGUMENT = "url";
    private static final String HTML_ARGUMENT = "html";

    public interface CommonWebFragmentListener {
        void onLoadFinished();

        void onLoadError();
    }

    public static Fragment newInstance(String url) {
        return create(URL_ARGUMENT, url);
    }

    public static Fragment newInstanceFromString(String html) {
        return create(HTML_ARGUMENT, html);
    }

    /**
     * The value goes into the arguments Bundle rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    private static Fragment create(String key, String value) {
        final CommonWebFragment fragment = new CommonWebFragment();
        final Bundle args = new Bundle();
        args.putString(key, value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The host is looked up on each callback instead of being kept; when detached,
                // getActivity() is null, the instanceof test fails and nothing is called.
                if (getActivity() instanceof CommonWebFragmentListener) {
                    ((CommonWebFragmentListener) getActivity()).onLoadFinished();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main frame counts as a load error; a broken image or
                // script inside an otherwise loaded page is ignored.
                if (request.isForMainFrame() && getActivity() instanceof CommonWebFragmentListener) {
                    ((CommonWebFragmentListener) getActivity()).onLoadError();
                }
            }
        });
        // A URL takes precedence; the HTML argument is read only when no URL was stored, which is
        // the case for fragments made by newInstanceFromString.
        final String url = getArguments().getString(URL_ARGUMENT);
        if (url != null) {
            webView.loadUrl(url);
        } else {
            // The HTML is handed over as text/html in UTF-8 with no base URL and no history URL.
            webView.loadDataWithBaseURL(null, getArguments().getString(HTML_ARGUMENT), "text/html", "utf-8", null);
        }
        return webView;
    }
}
