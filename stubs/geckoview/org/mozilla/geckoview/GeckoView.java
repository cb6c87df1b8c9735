// Plain stand-in for GeckoView's GeckoView (not the engine): an empty FrameLayout that holds the
// session it shows; it draws no page.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(final Context context) {
        super(context);
    }

    public void setSession(final GeckoSession session) {
        this.session = session;
    }

    public GeckoSession releaseSession() {
        final GeckoSession released = session;
        session = null;
        return released;
    }
}
