/*
 * Hosts the Capacitor web app with AyurPartagePlugin available.
 */
package app.torririo.ayurhermes;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which builds the bridge from the plugins registered so
        // far.
        registerPlugin(AyurPartagePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
