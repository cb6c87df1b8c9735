// Plain stand-in for GeckoView's WebExtensionController (not the engine): ensureBuiltIn answers an
// extension when the app's assets hold its manifest.json.
//
// Host helper: getExtension(id) gives the extension ensureBuiltIn installed under that id, or null.
package org.mozilla.geckoview;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";

    private final Context context;
    private final Map<String, WebExtension> installed = new HashMap<>();

    WebExtensionController(final Context context) {
        this.context = context;
    }

    public GeckoResult<WebExtension> ensureBuiltIn(final String uri, final String id) {
        final GeckoResult<WebExtension> result = new GeckoResult<>();
        if (!uri.startsWith(ASSETS)) {
            result.completeExceptionally(new IllegalArgumentException("not a built-in extension: " + uri));
            return result;
        }
        String folder = uri.substring(ASSETS.length());
        if (!folder.isEmpty() && !folder.endsWith("/")) folder += "/";
        try (InputStream manifest = context.getAssets().open(folder + "manifest.json")) {
            WebExtension extension;
            synchronized (installed) {
                extension = installed.get(id);
                if (extension == null) {
                    extension = new WebExtension(id);
                    installed.put(id, extension);
                }
            }
            result.complete(extension);
        } catch (IOException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    /** Host helper: the extension installed under id, or null. */
    public WebExtension getExtension(final String id) {
        synchronized (installed) {
            return installed.get(id);
        }
    }
}
