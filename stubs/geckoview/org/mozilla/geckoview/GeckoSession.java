// Plain stand-in for GeckoView's GeckoSession (not the engine): loadUri/reload/goBack keep a simple
// history and fetch the address with a plain HTTP GET off the main thread, then report on the main
// looper: onPageStart, then onProgressChange(100) and onPageStop(true) for a 2xx/3xx answer, or
// onLoadError and onPageStop(false). about:blank loads without a fetch. A newer load silences the
// reports of an older one. Nothing is rendered; no scroll is reported by itself.
//
// Host helpers:
//   hostRuntime(): the runtime the session was opened with.
//   getCurrentUri(): the history entry last loaded (null before any load); getHistory(): all entries.
//   isLoading(): a load is under way (its outcome not yet reported on the main looper).
//   new PromptDelegate.ChoicePrompt(title, message, type, choices) and new ChoicePrompt.Choice(...):
//       hand one to getPromptDelegate().onChoicePrompt(session, prompt); the returned GeckoResult
//       answers the app's PromptResponse (response.ids: the confirmed ids, null when dismissed).
//   prompt.getDelegate().onPromptDismiss(prompt) / onPromptUpdate(prompt): the page closes/changes it.
//   new ScrollPositionUpdate(scrollY) to hand to getCompositorScrollDelegate().onScrollChanged.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private static final int TIMEOUT_MS = 20_000;

    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private CompositorScrollDelegate compositorScrollDelegate;
    private PromptDelegate promptDelegate;
    private SelectionActionDelegate selectionActionDelegate;
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
    private GeckoRuntime runtime;

    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private volatile int loads;
    private volatile boolean loading;

    public GeckoSession() {
    }

    public GeckoSession(final GeckoSessionSettings settings) {
    }

    public void open(final GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public void loadUri(final String uri) {
        synchronized (history) {
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(uri);
            index = history.size() - 1;
        }
        load(uri);
    }

    public void reload() {
        final String uri = getCurrentUri();
        if (uri != null) load(uri);
    }

    public void goBack() {
        final String uri;
        synchronized (history) {
            if (index <= 0) return;
            index--;
            uri = history.get(index);
        }
        load(uri);
    }

    private void load(final String uri) {
        final int load = ++loads;
        loading = true;
        final boolean canGoBack;
        synchronized (history) {
            canGoBack = index > 0;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (load != loads) return;
            if (navigationDelegate != null) navigationDelegate.onCanGoBack(this, canGoBack);
            if (progressDelegate != null) progressDelegate.onPageStart(this, uri);
        });
        if ("about:blank".equals(uri)) {
            main.post(() -> finish(load, uri, null));
            return;
        }
        new Thread(() -> {
            final WebRequestError error = fetch(uri);
            main.post(() -> finish(load, uri, error));
        }, "GeckoSession load").start();
    }

    private void finish(final int load, final String uri, final WebRequestError error) {
        if (load != loads) return;
        loading = false;
        if (error == null) {
            if (progressDelegate != null) progressDelegate.onProgressChange(this, 100);
            if (progressDelegate != null) progressDelegate.onPageStop(this, true);
        } else {
            if (navigationDelegate != null) navigationDelegate.onLoadError(this, uri, error);
            if (progressDelegate != null) progressDelegate.onPageStop(this, false);
        }
    }

    /** A plain GET: null for a 2xx/3xx answer, else the error. */
    private static WebRequestError fetch(final String uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int status = connection.getResponseCode();
            if (status >= 200 && status < 400) return null;
            return new WebRequestError(WebRequestError.ERROR_UNKNOWN, WebRequestError.ERROR_CATEGORY_UNKNOWN);
        } catch (UnknownHostException e) {
            return new WebRequestError(WebRequestError.ERROR_UNKNOWN_HOST, WebRequestError.ERROR_CATEGORY_NETWORK);
        } catch (ConnectException e) {
            return new WebRequestError(WebRequestError.ERROR_CONNECTION_REFUSED, WebRequestError.ERROR_CATEGORY_NETWORK);
        } catch (Exception e) {
            return new WebRequestError(WebRequestError.ERROR_UNKNOWN, WebRequestError.ERROR_CATEGORY_UNKNOWN);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Host helper: true from a load's start until its outcome is reported. */
    public boolean isLoading() {
        return loading;
    }

    /** Host helper: the runtime the session was opened with. */
    public GeckoRuntime hostRuntime() {
        return runtime;
    }

    /** Host helper: the history entry last loaded, or null before any load. */
    public String getCurrentUri() {
        synchronized (history) {
            return index >= 0 ? history.get(index) : null;
        }
    }

    /** Host helper: a copy of the history, oldest first. */
    public List<String> getHistory() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setNavigationDelegate(final NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(final ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public CompositorScrollDelegate getCompositorScrollDelegate() {
        return compositorScrollDelegate;
    }

    public void setCompositorScrollDelegate(final CompositorScrollDelegate delegate) {
        compositorScrollDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setPromptDelegate(final PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public void setSelectionActionDelegate(final SelectionActionDelegate delegate) {
        selectionActionDelegate = delegate;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public interface NavigationDelegate {
        default void onCanGoBack(final GeckoSession session, final boolean canGoBack) {
        }

        default GeckoResult<String> onLoadError(
                final GeckoSession session, final String uri, final WebRequestError error) {
            return null;
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(final GeckoSession session, final String url) {
        }

        default void onPageStop(final GeckoSession session, final boolean success) {
        }

        default void onProgressChange(final GeckoSession session, final int progress) {
        }
    }

    public interface CompositorScrollDelegate {
        default void onScrollChanged(final GeckoSession session, final ScrollPositionUpdate update) {
        }
    }

    public static class ScrollPositionUpdate {
        public float scrollY;

        /** Host helper: an update to hand to CompositorScrollDelegate.onScrollChanged. */
        public ScrollPositionUpdate(final float scrollY) {
            this.scrollY = scrollY;
        }
    }

    public interface SelectionActionDelegate {
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onChoicePrompt(
                final GeckoSession session, final ChoicePrompt prompt) {
            return null;
        }

        interface PromptInstanceDelegate {
            default void onPromptDismiss(final BasePrompt prompt) {
            }

            default void onPromptUpdate(final BasePrompt prompt) {
            }
        }

        /** The answer to a prompt; ids (host helper) are the confirmed ids, null when dismissed. */
        final class PromptResponse {
            public final BasePrompt prompt;
            public final String[] ids;

            PromptResponse(final BasePrompt prompt, final String[] ids) {
                this.prompt = prompt;
                this.ids = ids;
            }
        }

        class BasePrompt {
            public final String title;
            private boolean complete;
            private PromptInstanceDelegate delegate;

            protected BasePrompt(final String title) {
                this.title = title;
            }

            public boolean isComplete() {
                return complete;
            }

            public PromptResponse dismiss() {
                return answer(null);
            }

            PromptResponse answer(final String[] ids) {
                complete = true;
                return new PromptResponse(this, ids);
            }

            public void setDelegate(final PromptInstanceDelegate delegate) {
                this.delegate = delegate;
            }

            public PromptInstanceDelegate getDelegate() {
                return delegate;
            }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Type {
                public static final int SINGLE = 2;
                public static final int MULTIPLE = 3;
            }

            public final String message;
            public final int type;
            public final Choice[] choices;

            /** Host helper: a prompt as the page's select would raise it. */
            public ChoicePrompt(final String title, final String message, final int type,
                                final Choice[] choices) {
                super(title);
                this.message = message;
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(final String selectedId) {
                return answer(new String[] {selectedId});
            }

            public PromptResponse confirm(final String[] selectedIds) {
                return answer(selectedIds);
            }

            public static class Choice {
                public final String id;
                public final String label;
                public final boolean disabled;
                public final boolean selected;
                public final boolean separator;
                public final Choice[] items;

                /** Host helper: one option, group (items) or separator. */
                public Choice(final String id, final String label, final boolean disabled,
                              final boolean selected, final boolean separator, final Choice[] items) {
                    this.id = id;
                    this.label = label;
                    this.disabled = disabled;
                    this.selected = selected;
                    this.separator = separator;
                    this.items = items;
                }
            }
        }
    }
}
