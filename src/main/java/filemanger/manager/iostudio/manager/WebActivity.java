/*
 * Shows one of a fixed set of remote pages in a WebView, chosen by the content extra with Help as
 * default, and sets a matching title. The optional anchor extra is appended as a URL fragment.
 * Every link tap is intercepted: http or https links whose text contains either of two vendor
 * names load in place, and all others go to openExternalUrl, which opens a feedback dialog for
 * mailto links and otherwise fires a VIEW intent. The back key and the home button both finish the
 * activity instead of navigating web history.
 */
package filemanger.manager.iostudio.manager;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import files.fileexplorer.filemanager.R;

import java.util.Locale;

import analytics2.Analytics;

import app.util.DlgUtils;
import app.util.ThemeManager;

public class WebActivity extends AppCompatActivity {

    /**
     * Static, so it outlives the instance; when set, the next created page is also handed to an
     * outside app once and the flag is cleared.
     */
    private static boolean openInBrowser;
    private ProgressBar progressBar;
    private String page;
    private WebView webView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeManager.getCurrentStyle());
        try {
            setContentView(R.layout.hj);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.a4l);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        progressBar = (ProgressBar) findViewById(R.id.a72);
        webView = (WebView) findViewById(R.id.a73);
        // A missing content extra is treated as Help, which shares its page and title with FAQ.
        page = getIntent().getStringExtra("content");
        if (page == null) {
            page = "Help";
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
        if (page.equals("Policy")) {
            url = "https://appvendor.example/website/policy/XFolder/PrivacyPolicy.html";
            setTitle(R.string.pn);
        } else if (page.equals("CloudVote")) {
            url = "https://docs.google.com/forms/d/e/FORM_ID/viewform";
            setTitle(R.string.vo);
        } else if (page.equals("TermsOfUse")) {
            url = "https://appvendor.example/website/policy/XFolder/TermsOfUse.html";
            setTitle(R.string.u_);
        } else if (page.equals("FAQ") || page.equals("Help")) {
            url = "https://appvendor.example/xfile/help.html";
            setTitle(R.string.il);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // The bar is hidden once on full load and never shown again, even for later
                // in-view navigations.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            // Only the vendor's own pages stay inside the web view; everything else is handed to other apps.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Lowercased with a fixed locale so the http check doesn't vary with the device
                // language; mailto and other non-web schemes fail it and go out.
                if (str == null || !str.toLowerCase(Locale.ENGLISH).startsWith("http")) {
                    openExternalUrl(str);
                } else if (str.contains("appvendor") || str.contains("videovendor")) {
                    webView.loadUrl(str);
                } else {
                    openExternalUrl(str);
                }
                // Returning true for every URL stops the WebView's own loading; allowed pages are
                // loaded explicitly above.
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        // Saving passwords and form data is turned off, while JavaScript and zoom with built-in
        // controls are on.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        String stringExtra = getIntent().getStringExtra("anchor");
        if (stringExtra != null) {
            // Example: content FAQ with anchor x loads the help page URL ending in #x.
            url += "#" + stringExtra;
        }
        webView.loadUrl(url);
        if (openInBrowser) {
            openExternalUrl(url);
            openInBrowser = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back closes the screen directly rather than stepping back through pages loaded in the
        // view.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Once finishing, menu items are not handled at all.
        if (isFinishing()) {
            return false;
        }
        if (menuItem.getItemId() == android.R.id.home) {
            // After finishing on the home item, the event still goes on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen name is Setting/ plus the page key, or Setting/Null if page was never set.
        Analytics.trackScreen("Setting/" + (page == null ? "Null" : page));
    }

    public void openExternalUrl(String str) {
        // mailto links open the in-app feedback dialog tagged with the help page instead of a mail
        // app.
        if (str != null && str.startsWith("mailto")) {
            DlgUtils.showFeedbackFromPage(this, "help_page");
            return;
        }
        Uri data = Uri.parse(str);
        Intent intent = new Intent("android.intent.action.VIEW");
        // The VIEW intent carries a fixed subject extra and starts in a new task.
        intent.putExtra("android.intent.extra.SUBJECT", "XCast feedback");
        // A missing handler or any other failure to start is ignored, so the tap does nothing.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(data);
        try {
            startActivity(intent);
        } catch (Exception unused) {
        }
    }
}
