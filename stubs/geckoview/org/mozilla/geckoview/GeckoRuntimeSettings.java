// Plain stand-in for GeckoView's GeckoRuntimeSettings (not the engine): only the builder calls the
// app makes; the values are kept but nothing reads them.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static final int ALLOW_ALL = 0;
    public static final int HTTPS_ONLY_PRIVATE = 1;
    public static final int HTTPS_ONLY = 2;

    final String configFilePath;
    final int insecureConnections;

    GeckoRuntimeSettings(final Builder builder) {
        configFilePath = builder.configFilePath;
        insecureConnections = builder.insecureConnections;
    }

    public static final class Builder {
        private String configFilePath;
        private int insecureConnections = ALLOW_ALL;

        public Builder() {
        }

        public Builder configFilePath(final String path) {
            configFilePath = path;
            return this;
        }

        public Builder allowInsecureConnections(final int level) {
            insecureConnections = level;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings(this);
        }
    }
}
