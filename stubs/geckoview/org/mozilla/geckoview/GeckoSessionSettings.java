// Plain stand-in for GeckoView's GeckoSessionSettings (not the engine): only the builder calls the
// app makes; the value is kept but nothing reads it.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    final boolean privateMode;

    GeckoSessionSettings(final Builder builder) {
        privateMode = builder.privateMode;
    }

    public static final class Builder {
        private boolean privateMode;

        public Builder() {
        }

        public Builder usePrivateMode(final boolean flag) {
            privateMode = flag;
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings(this);
        }
    }
}
