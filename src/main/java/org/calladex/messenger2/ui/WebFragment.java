/*
 * Shows one web page inside a WebView, with a toolbar whose back button pops the navigation stack.
 * onAttach caches the context, the host activity and the application. onCreateView then reads the
 * "url" argument, installs the toolbar as the activity's action bar, and configures the WebView
 * before loading the page. A WebViewClient hides the progress bar once the load ends, whether it
 * finishes, fails or hits a certificate error.
 */
package org.calladex.messenger2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.utils.AppUtils;

public class WebFragment extends Fragment {

    private WebViewModel mViewModel;
    private Toolbar mToolbar;

    private ImageButton mBackBtn;

    private WebView webView;
    private MainActivity activity;
    private ProgressBar progressBar;
    private Context context;
    private MyApplication application;

    private String url;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // If the activity is null, application stays null and the later setSupportActionBar call
        // would have no activity to use.
        this.activity = (MainActivity) getActivity();
        if (this.activity == null)
            return;
        this.application = (MyApplication) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(this).get(WebViewModel.class);
        View root = inflater.inflate(R.layout.web_fragment, container, false);

        // The order matters: init loads url, so the argument must be read first, and mBackBtn is
        // only assigned in setupToolbar before the listener below is attached.
        getArgument();
        setupToolbar(root);
        init(root);

        mBackBtn.setOnClickListener(v -> {
            Navigation.findNavController(root).popBackStack();
        });

        return root;
    }

    private void getArgument() {
        // Expects an arguments bundle; a missing "url" key falls back to the built-in default
        // address.
        url = getArguments().getString("url", "https://app.example");
    }

    private void setupToolbar(View root) {
        mToolbar = root.findViewById(R.id.web_fragment_toolbar);
        TextView mTitleTv = root.findViewById(R.id.ttitle_with_back);
        mBackBtn = root.findViewById(R.id.toolbar_back_btn);

        // The title text is cleared, so the toolbar shows only the back button.
        mTitleTv.setText("");
        activity.setSupportActionBar(mToolbar);
    }

    private void init(View root) {
        progressBar = root.findViewById(R.id.web_progres_bar);
        webView = root.findViewById(R.id.web_view);
        // JavaScript and DOM storage are both enabled so pages that rely on scripts or web storage
        // work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("MainActivity", "onPageStarted: called");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // No code here shows the bar again, so it stays hidden for later page loads in the
                // same WebView.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // The failure is logged, the spinner is hidden and a short toast is shown, then
                // the default handling runs.
                Log.e("appco/chat", " Error occurred while loading the web page at Url" + failingUrl + "." + description);
                progressBar.setVisibility(View.GONE);
                AppUtils.showToast(getContext(), "Error loading", false);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Leave invalid certificates to the platform default, which cancels the load
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // The spinner is hidden here because the canceled load never reaches
                // onPageFinished.
                progressBar.setVisibility(View.GONE);
            }
        });

        // The client is set before loading, so the callbacks above also fire for this first page.
        webView.loadUrl(url);

    }

}
