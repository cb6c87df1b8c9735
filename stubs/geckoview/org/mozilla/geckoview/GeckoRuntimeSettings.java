// Plain stand-in for GeckoView's GeckoRuntimeSettings (not the engine): only the builder calls the
// app makes; nothing reads the values.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static final int ALLOW_ALL = 0;

    public static final class Builder {
        public Builder() {
        }

        public Builder configFilePath(final String path) {
            return this;
        }

        public Builder allowInsecureConnections(final int level) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
