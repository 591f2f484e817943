/*
 * Checks that MainActivity places a Capacitor WebView in a CoordinatorLayout and registers the
 * AyurPartage plugin, and that a bridge call reaches the plugin and resolves.
 */
package app.torririo.ayurhermes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.getcapacitor.CapacitorWebView;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    @Test
    public void demarreLePontAvecLePluginQuiRepond() throws Exception {
        assertTrue(webView instanceof CapacitorWebView);
        assertTrue(webView.getParent() instanceof CoordinatorLayout);
        assertNotNull(activity.getBridge().getPlugin("AyurPartage"));
        assertFalse(appeler("appliSoeur", new JSONObject()).getBoolean("installee"));
    }
}
