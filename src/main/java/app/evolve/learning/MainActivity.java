/*
 * Registers the update plugin before the Capacitor bridge starts, and only when the build defines
 * a non-empty feed URL.
 */
package app.evolve.learning;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!BuildConfig.APK_UPDATE_MANIFEST_URL.isEmpty()) {
            registerPlugin(ApkUpdatePlugin.class);
        }
        super.onCreate(savedInstanceState);
    }
}
