/*
 * Exposes a hide method callable from the web layer: it asks the hosting MainActivity to remove
 * its launch overlay, then resolves the call.
 */
package com.landevex.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppLaunch")
public class AppLaunchPlugin extends Plugin {
    @PluginMethod
    public void hide(PluginCall call) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).finishLaunch();
        }
        call.resolve();
    }
}
