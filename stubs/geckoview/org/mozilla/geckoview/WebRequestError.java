// Plain stand-in for GeckoView's WebRequestError (not the engine): a code and a category.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public static final int ERROR_CATEGORY_UNKNOWN = 0x1;
    public static final int ERROR_CATEGORY_NETWORK = 0x3;

    public static final int ERROR_UNKNOWN = 0x11;
    public static final int ERROR_CONNECTION_REFUSED = 0x23;
    public static final int ERROR_UNKNOWN_HOST = 0x37;

    public final int code;
    public final int category;

    public WebRequestError(final int code, final int category) {
        super(String.format("Request failed: error 0x%x category 0x%x", code, category));
        this.code = code;
        this.category = category;
    }
}
