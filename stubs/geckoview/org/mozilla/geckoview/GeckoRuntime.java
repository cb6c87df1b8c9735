// Plain stand-in for GeckoView's GeckoRuntime (not the engine): holds the app context for the
// built-in extension lookup.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final WebExtensionController webExtensionController;

    private GeckoRuntime(final Context context) {
        webExtensionController = new WebExtensionController(context);
    }

    public static GeckoRuntime create(final Context context, final GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
