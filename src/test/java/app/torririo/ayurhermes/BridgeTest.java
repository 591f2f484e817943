/*
 * Base for the Robolectric tests. Before each test it reports an installed WebView package, builds
 * MainActivity through its lifecycle and keeps the bridge's WebView. appeler then acts as the web
 * layer: it posts a call to the AyurPartage plugin through the "androidBridge" interface and waits
 * for the script the bridge evaluates in reply.
 */
package app.torririo.ayurhermes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as a launcher does, and calls the plugin as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    MainActivity activity;
    WebView webView;
    private int appels;

    @Before
    public void demarrer() {
        PackageInfo webViewInstallee = new PackageInfo();
        webViewInstallee.packageName = "com.google.android.webview";
        webViewInstallee.versionName = "120.0.6099.230";
        // Set before the activity is built so a WebView package is in place while the bridge
        // starts.
        ShadowWebView.setCurrentWebViewPackage(webViewInstallee);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts the call to "androidBridge"; returns the data it resolves with, or null when rejected. */
    JSONObject appeler(String methode, JSONObject options) throws Exception {
        // The counter gives each call its own callbackId, so a reply left from an earlier call is
        // never taken for this one.
        String id = "appel" + ++appels;
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "AyurPartage").put("methodName", methode).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        long limite = System.currentTimeMillis() + 10_000;
        String js;
        // Polls for up to 10 seconds, draining the main looper between checks, until the last
        // evaluated script quotes this call's id.
        while ((js = shadowOf(webView).getLastEvaluatedJavascript()) == null || !js.contains('"' + id + '"')) {
            assertTrue("pas de réponse à " + methode, System.currentTimeMillis() < limite);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The reply script wraps a JSON object in parentheses; the text between the first '(' and
        // the last ')' is parsed, and success picks data or null.
        JSONObject reponse = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return reponse.getBoolean("success") ? reponse.getJSONObject("data") : null;
    }
}
