package space.arrival.xr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the explore page, configured in `app/config.json`, in a WebView with the
 * `explore-bridge.js` script injected. Opening a space from the page hands off to the
 * `NativeActivity` in a new task; gestured links to other sites open in the browser.
 */
public class ExploreActivity extends Activity {
    private WebView web;
    private Uri explore;
    private String bridge;

    /// The WebView state saved when a space is opened, restored once by the next launch.
    private static Bundle history;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            var config = new JSONObject(asset("app/config.json"));
            explore = Uri.parse(config.getString("explore"));
            // Every `__CONFIG__` in the script is replaced with the whole config, re-serialized as
            // JSON.
            bridge = asset("explore-bridge.js").replace("__CONFIG__", config.toString());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("the app's assets", e);
        }
        // This is a static switch, so it applies to every WebView in the app, and only in
        // debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web = new WebView(this);
        var settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.addJavascriptInterface(new Panel(), "ArrivalPanel");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Runs at both the start and the finish of every explore-site page load, so the
                // script can run twice on one page.
                if (sameSite(Uri.parse(url))) {
                    view.evaluateJavascript(bridge, null);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (sameSite(Uri.parse(url))) {
                    view.evaluateJavascript(bridge, null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only a gestured main-frame navigation to another site leaves for the browser;
                // everything else loads in place.
                var url = request.getUrl();
                if (!request.hasGesture() || !request.isForMainFrame()) {
                    return false;
                }
                if (sameSite(url)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (ActivityNotFoundException e) {
                    // No app opens it: the link is dropped.
                }
                return true;
            }
        });
        setContentView(web);
        // The saved state is used at most once, and only when a space is named in the intent.
        var open = getIntent().getStringExtra("space");
        var prior = ExploreActivity.history;
        ExploreActivity.history = null;
        // The state is cleared before this check, so a failed restore (null) is not retried and
        // falls through to a fresh load. An empty space id still restores saved state.
        if (prior != null && open != null && web.restoreState(prior) != null) {
            return;
        }
        // Otherwise load the named space's page, or the explore root.
        web.loadUrl(open != null && !open.isEmpty()
                ? explore + "/space/" + Uri.encode(open)
                : explore + "/");
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    /** The last two labels of a host, or the host itself when it has fewer; empty for null. */
    private static String site(String host) {
        if (host == null) {
            return "";
        }
        var labels = host.split("\\.");
        // For example, "m.example.com" gives "example.com", and "localhost" stays "localhost".
        return labels.length < 2 ? host : labels[labels.length - 2] + "." + labels[labels.length - 1];
    }

    private boolean sameSite(Uri url) {
        return site(url.getHost()).equals(site(explore.getHost()));
    }

    private String asset(String path) throws IOException {
        try (var in = getAssets().open(path)) {
            var out = new ByteArrayOutputStream();
            var chunk = new byte[16 * 1024];
            int read;
            // `read` returns -1 at the end of the stream.
            while ((read = in.read(chunk)) > 0) {
                out.write(chunk, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Called by the page to open a space: saves the WebView state, starts the NativeActivity
     * in a new task with the space and code, and removes this task. */
    final class Panel {
        @JavascriptInterface
        public void openSpace(String id, String code) {
            // Bridge calls arrive off the UI thread, but the WebView and the activity calls must
            // run on it.
            runOnUiThread(() -> {
                if (!sameSite(Uri.parse(web.getUrl()))) {
                    return;
                }
                var launch = new Intent(Intent.ACTION_MAIN);
                launch.setClassName(getPackageName(), "android.app.NativeActivity");
                launch.putExtra("space", id);
                launch.putExtra("code", code);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This is held in a static field, so it lasts only as long as the process.
                ExploreActivity.history = new Bundle();
                web.saveState(ExploreActivity.history);
                startActivity(launch);
                // Removing the task means leaving the space does not return to this page.
                finishAndRemoveTask();
            });
        }
    }
}
