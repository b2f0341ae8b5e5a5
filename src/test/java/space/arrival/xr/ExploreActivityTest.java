/*
 * Robolectric tests drive ExploreActivity through its launch intent, through the WebView it places
 * as the first child of the content view, and through the Java object that view exposes to page
 * scripts as "ArrivalPanel". Helpers launch with a "space" extra, fetch the WebView and panel, and
 * feed built link requests to the view's client. History saved by one launch is expected to reach
 * the next one, so test order within a method matters.
 */
package space.arrival.xr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExploreActivityTest {
    private static final String EXPLORE = "https://explore.example.com";

    /**
     * setup() runs create, start and resume, so the first page load has already happened when a
     * test reads the last loaded URL.
     */
    private static ExploreActivity launch(String space) {
        return Robolectric.buildActivity(ExploreActivity.class, new Intent().putExtra("space", space)).setup().get();
    }

    /**
     * Relies on the WebView being the first child of the content frame; a wrapping layout would
     * break this cast.
     */
    private static WebView web(ExploreActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ExploreActivity.Panel panel(ExploreActivity activity) {
        return (ExploreActivity.Panel) shadowOf(web(activity)).getJavascriptInterface("ArrivalPanel");
    }

    @Test
    public void launcherStartsTheExplorePageWithTheBridge() throws Exception {
        var start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("space.arrival.xr");
        assertEquals(ExploreActivity.class.getName(), start.getComponent().getClassName());
        var activity = Robolectric.buildActivity(ExploreActivity.class, start).setup().get();
        var web = shadowOf(web(activity));
        assertEquals(EXPLORE + "/", web.getLastLoadedUrl());
        assertNotNull(panel(activity));
        var assets = activity.getAssets();
        // Rebuilds the expected script exactly: the asset's __CONFIG__ placeholder is replaced
        // with config.json reserialized through JSONObject, so it must match the activity's output
        // character for character.
        var bridge = new String(assets.open("explore-bridge.js").readAllBytes()).replace("__CONFIG__",
                new JSONObject(new String(assets.open("app/config.json").readAllBytes())).toString());
        assertTrue(bridge.contains("{\"explore\":"));
        // A page start on another site must inject nothing, while the explore origin gets the
        // bridge both when the page starts and when it finishes.
        web.getWebViewClient().onPageStarted(web(activity), "https://other.org/", null);
        assertNull(web.getLastEvaluatedJavascript());
        web.getWebViewClient().onPageStarted(web(activity), EXPLORE + "/", null);
        assertEquals(bridge, web.getLastEvaluatedJavascript());
        web.getWebViewClient().onPageFinished(web(activity), EXPLORE + "/");
        assertEquals(bridge, web.getLastEvaluatedJavascript());
    }

    @Test
    public void aNamedSpaceLoadsItsPageAndAnEmptyOneTheRoot() {
        // The space name is percent-encoded as one path segment, so "a b" becomes /space/a%20b,
        // and an empty name falls back to the root page.
        assertEquals(EXPLORE + "/space/a%20b", shadowOf(web(launch("a b"))).getLastLoadedUrl());
        assertEquals(EXPLORE + "/", shadowOf(web(launch(""))).getLastLoadedUrl());
    }

    @Test
    public void theNextLaunchNamingASpaceRestoresTheSavedHistoryOnce() {
        var first = launch(null);
        shadowOf(web(first)).pushEntryToHistory(EXPLORE + "/");
        shadowOf(web(first)).pushEntryToHistory(EXPLORE + "/space/s");
        // Opening a space stores the current history; the next launch restores it with back
        // available and /space/s loaded, and the launch after that finds nothing left.
        panel(first).openSpace("s", null);
        var back = web(launch(""));
        assertTrue(back.canGoBack());
        assertEquals(EXPLORE + "/space/s", shadowOf(back).getLastLoadedUrl());
        assertFalse(web(launch("")).canGoBack());
    }

    @Test
    public void openSpaceStartsTheNativeActivityInANewTaskAndLeaves() {
        var activity = launch(null);
        panel(activity).openSpace("s", "42");
        var started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.app.NativeActivity", activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        assertEquals(activity.getPackageName(), started.getComponent().getPackageName());
        // Masking checks only that NEW_TASK is present, leaving any other flags free.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("s", started.getStringExtra("space"));
        assertEquals("42", started.getStringExtra("code"));
        assertTrue(activity.isFinishing());
        // Once the view is on another site, openSpace must start nothing.
        web(activity).loadUrl("https://other.org/");
        panel(activity).openSpace("s", "42");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds a minimal GET request; true means the client handled the URL itself and the WebView
     * will not load it.
     */
    private static boolean opens(ExploreActivity activity, String url, boolean gesture, boolean mainFrame) {
        return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void onlyGesturedMainFrameLinksToOtherSitesOpenInTheBrowser() {
        var activity = launch(null);
        assertTrue(opens(activity, "https://other.org/x", true, true));
        var view = shadowOf(activity).getNextStartedActivity();
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.org/x")).toUri(0), view.toUri(0));
        // A sibling host under the same domain stays inside the WebView.
        assertFalse(opens(activity, "https://m.example.com/x", true, true));
        assertFalse(opens(activity, "https://other.org/x", false, true));
        assertFalse(opens(activity, "https://other.org/x", true, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With this check on, starting an activity that nothing resolves throws; the link is still
        // reported as handled, so the error does not escape the client.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(opens(activity, "https://other.org/x", true, true));
    }

    @Test
    public void backGoesThroughTheHistoryThenLeaves() {
        var activity = launch(null);
        shadowOf(web(activity)).pushEntryToHistory(EXPLORE + "/");
        shadowOf(web(activity)).pushEntryToHistory(EXPLORE + "/space/s");
        // With two history entries, the first back press steps back once instead of finishing; the
        // second, with nothing behind it, finishes.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
